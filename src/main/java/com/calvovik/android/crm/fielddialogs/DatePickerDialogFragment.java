/*
 * Shows a date picker for a field whose value is a millisecond timestamp held as a decimal string,
 * and reports a picked date back to the target fragment. onCreate parses the starting value from
 * the arguments set by newInstance. onCreateDialog opens the picker at that date. onDateSet writes
 * the picked day into a working copy and calls back only when it differs from the start. An
 * optional dismiss listener is forwarded from onDismiss.
 */
package com.calvovik.android.crm.fielddialogs;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import com.calvovik.android.data.model.Field;
import com.calvovik.dto.client.FieldDTO;

import java.util.Calendar;

public class DatePickerDialogFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    private FieldChangedInterface mCallback;
    private FieldDTO mField;
    /**
     * Working copy of the date; it is set in onCreate only when arguments exist, and
     * onCreateDialog reads it.
     */
    private Calendar mSelectedValue;
    private Calendar mInitialValue;

    private DialogInterface.OnDismissListener onDismissListener;

    public static DatePickerDialogFragment newInstance(Field field, String currentValue) {
        DatePickerDialogFragment fragment = new DatePickerDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable("field", field);
        args.putString("initial_value", currentValue);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if(getArguments() != null) {
            String initialTime = getArguments().getString("initial_value");

            if(!TextUtils.isEmpty(initialTime)) {
                this.mInitialValue = Calendar.getInstance();
                // The string must be a plain base-10 long; anything else makes parseLong throw
                // NumberFormatException.
                this.mInitialValue.setTimeInMillis(Long.parseLong(initialTime));
            }

            if (this.mInitialValue == null) {
                this.mSelectedValue = Calendar.getInstance();
            } else {
                // Cloned so that onDateSet's changes to year, month and day leave mInitialValue
                // intact for the comparison there; the time of day carries over from the initial
                // value.
                this.mSelectedValue = (Calendar) this.mInitialValue.clone();
            }

            this.mField = getArguments().getParcelable("field");
            // A target fragment that does not implement FieldChangedInterface makes this cast
            // throw ClassCastException; with no target the callback is null, which onDateSet
            // checks.
            this.mCallback = (FieldChangedInterface) getTargetFragment();
        }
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

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Calendar.MONTH and the picker both count months from 0, so the values pass through
        // unchanged.
        DatePickerDialog dialog = new DatePickerDialog(getActivity(), this, this.mSelectedValue.get(Calendar.YEAR), this.mSelectedValue.get(Calendar.MONTH), this.mSelectedValue.get(Calendar.DAY_OF_MONTH));
        dialog.show();
        return dialog;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        this.mSelectedValue.set(Calendar.YEAR, year);
        this.mSelectedValue.set(Calendar.MONTH, month);
        this.mSelectedValue.set(Calendar.DAY_OF_MONTH, day);

        // With no initial value, equals(null) is false, so any picked date is reported. Example:
        // if the initial date is 1 March and 1 March is picked again, the same fields are set, the
        // clone compares equal and nothing is sent.
        if (!this.mSelectedValue.equals(this.mInitialValue) && mCallback != null) {
            mCallback.onFieldChanged(mField, Long.toString(this.mSelectedValue.getTimeInMillis()));
        }
    }
}
