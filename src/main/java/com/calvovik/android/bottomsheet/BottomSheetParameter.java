package com.calvovik.android.bottomsheet;

import androidx.annotation.StringDef;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Parameter annotation should be used to know which parameters can be passed from
 * BottomSheetDialogFragmentPicker to listener.
 *
 * {@link #value()} is from pre-defined values which BottomSheetDialogFragmentPicker populates.
 */
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface BottomSheetParameter {

    /**
     * Strings checked by the picker's switch when it fills callback arguments.
     */
    String PICKER_ID = "picker_id";
    String POSITION = "position";
    String LIST_ITEM = "list_item";
    String PARAMETERS = "parameters";

    /**
     * Values outside the constants below are ignored, and that parameter gets no argument.
     */
    String value();

    @Retention(RetentionPolicy.SOURCE)
    @StringDef({PICKER_ID, POSITION, LIST_ITEM, PARAMETERS})
    @interface BottomSheetParameterValue {}

}
