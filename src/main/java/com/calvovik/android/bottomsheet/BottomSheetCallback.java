package com.calvovik.android.bottomsheet;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation for bottom sheet items from {@link BottomSheetDialogFragmentPicker}.
 * <p/>
 * {@link #value()} is matched against the item's callback value and {@link #name()} against its callback name.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface BottomSheetCallback {

    /**
     * With DEFAULT_VALUE, an annotation left at both defaults acts as the catch-all callback.
     */
    String EMPTY = "";
    int DEFAULT_VALUE = 0;

    /**
     * Compared with the item's mCallbackValue; 0 is also the item's "no value" marker, so 0 cannot
     * select a specific method.
     */
    int value() default DEFAULT_VALUE;

    String name() default EMPTY;

}
