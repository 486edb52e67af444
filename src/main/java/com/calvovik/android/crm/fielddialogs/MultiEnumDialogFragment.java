/*
 * Shows a multi-choice dialog for a field and, on OK, reports the checked values joined with "||"
 * when the result differs from the starting value. Each newInstance precomputes the stored values
 * and the initial checked flags into the arguments bundle. onCreateDialog reads them back and
 * labels the rows from the field's list. The click listener flips flags in that shared array, and
 * the OK listener reads them. An optional dismiss listener is forwarded from onDismiss.
 */
package com.calvovik.android.crm.fielddialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.calvovik.android.R;
import com.calvovik.android.data.model.Field;
import com.calvovik.dto.client.FieldDTO;
import com.calvovik.dto.client.UserPickerViewDTO;
import com.calvovik.dto.client.utils.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class MultiEnumDialogFragment extends DialogFragment {

    private FieldChangedInterface mCallback;

    private Field mField;
    private String mInitialValue;
    /**
     * Flags in row order; the click listener and the OK listener share this array.
     */
    private boolean[] mSelectedValues;
    /**
     * Stored value for each row, read by index when OK builds the result.
     */
    private List<String> mValues;

    private DialogInterface.OnDismissListener onDismissListener;

    public static MultiEnumDialogFragment newInstance(Field field, String currentValue) {
        Bundle args = new Bundle(4);
        args.putParcelable("field", field);
        args.putString("current_value", currentValue);
        args.putStringArrayList("values", new ArrayList<>(field.getList()));

        boolean[] selectedValues = new boolean[field.getList().size()];

        if(!TextUtils.isEmpty(currentValue)) {
            // The current value is split on the literal "||" separator, with the pipes escaped for
            // the regex. Example: "A||C" against the list [A,B,C] gives the flags
            // [true,false,true].
            for(String value : currentValue.split("\\|\\|")) {
                int index = 0;

                for (String enumValue : field.getList()) {
                    // Empty pieces, such as the one from "A||||C", match nothing.
                    if (!TextUtils.isEmpty(value) && value.equals(enumValue)) {
                        selectedValues[index] = true;
                    }

                    index++;
                }
            }
        }

        args.putBooleanArray("selected_values", selectedValues);

        MultiEnumDialogFragment fragment = new MultiEnumDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public static MultiEnumDialogFragment newInstance(Field field, String currentValue, Collection<UserPickerViewDTO> allUsers) {
        Bundle args = new Bundle(4);
        args.putParcelable("field", field);
        args.putString("current_value", currentValue);

        ArrayList<String> values = new ArrayList<>();
        for (UserPickerViewDTO value : allUsers) {
            // Stored values here are user-profile record strings built from each profile id.
            values.add(FieldDTO.FieldRecordType.UserProfile.getRecordForId(value.getProfileId()));
        }
        args.putStringArrayList("values", values);

        // Flags match the current value against the user record strings stored for each user.
        boolean[] selectedValues = new boolean[field.getList().size()];

        if(!TextUtils.isEmpty(currentValue)) {
            for(String value : currentValue.split("\\|\\|")) {
                int index = 0;

                for (String enumValue : values) {
                    // The index check keeps writes within the flags array, which is sized from the
                    // field's list rather than from the user count.
                    if (index < selectedValues.length && !TextUtils.isEmpty(value) && value.equals(enumValue)) {
                        selectedValues[index] = true;
                    }

                    index++;
                }
            }
        }

        args.putBooleanArray("selected_values", selectedValues);

        MultiEnumDialogFragment fragment = new MultiEnumDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A null target leaves mCallback null, which the OK listener checks; a target that does
        // not implement FieldChangedInterface throws ClassCastException here.
        this.mCallback = (FieldChangedInterface) getTargetFragment();

        if(getArguments() == null) {
            throw new AssertionError("Required arguments missing");
        }

        this.mInitialValue = getArguments().getString("current_value");
        this.mField = getArguments().getParcelable("field");
        this.mValues = getArguments().getStringArrayList("values");
        // All four values come from the arguments written by newInstance; savedInstanceState is
        // not read.
        this.mSelectedValues = getArguments().getBooleanArray("selected_values");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        String[] items = new String[this.mField.getList().size()];
        int index = 0;

        for (String enumValue : mField.getList()) {
            items[index] = enumValue;
            index++;
        }

        builder.setTitle(getActivity().getResources().getString(R.string.set_field, mField.getName()));
        // Passing mSelectedValues as the check state starts the dialog with the flags computed in
        // newInstance.
        builder.setMultiChoiceItems(items, mSelectedValues, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                mSelectedValues[which] = isChecked;
            }
        });

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                List<String> newValues = new ArrayList<String>();

                // Unchecked rows are skipped, so checking nothing yields an empty list.
                for(int i = 0; i < mSelectedValues.length; i++) {
                    if(mSelectedValues[i] == true) {
                        newValues.add(mValues.get(i));
                    }
                }

                // Values keep row order, not click order. Example: checking C and then A gives
                // "A||C".
                String newValue = StringUtil.implodeArray(newValues.toArray(new String[newValues.size()]), "||");

                // The comparison is by exact string, so the same set written in a different order
                // in the initial value still counts as a change, and a null initial value makes
                // every result count as a change.
                if(!newValue.equals(mInitialValue) && mCallback != null) {
                    mCallback.onFieldChanged(mField, newValue);
                }
            }
        });

        Dialog dialog =  builder.create();
        dialog.show();
        return dialog;
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        if (this.onDismissListener != null) {
            this.onDismissListener.onDismiss(dialog);
        }
    }
}
