/*
 * Builds a dialog with one numeric edit box for a field and, on OK, reports the trimmed text
 * through FieldChangedInterface when it differs from the starting value. The text is passed on as
 * typed, with no number parsing here.
 */
package com.calvovik.android.crm.fielddialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;

import com.calvovik.android.R;
import com.calvovik.dto.client.FieldDTO;

public class NumericFieldDialogBuilder extends AlertDialog.Builder {

    private FieldChangedInterface mCallback;
    private FieldDTO mField;
    private AppCompatEditText mInput;
    private String mInitialValue;

    public NumericFieldDialogBuilder(FieldChangedInterface callback, FieldDTO field, String currentValue, Context context) {
        super(context);

        this.mCallback = callback;
        this.mField = field;
        this.mInitialValue = currentValue;

        setTitle(getContext().getResources().getString(R.string.set_field, this.mField.getName()));

        this.mInput = new AppCompatEditText(context);
        this.mInput.setText(currentValue);
        // The keyboard allows a sign and a decimal point; the input type guides entry, but the
        // listener does not validate the text.
        this.mInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        int margin = context.getResources().getDimensionPixelOffset(R.dimen.margin_large);
        // Uses horizontal margins only, taken from the large-margin dimension, to inset the box
        // inside the dialog.
        setView(mInput, margin, 0, margin, 0);

        setPositiveButton(R.string.ok, new PositiveButtonListener());
    }

    class PositiveButtonListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // A null starting value never equals the text, so pressing OK on an empty box reports
            // an empty string.
            String value = mInput.getText().toString();
            if (!TextUtils.isEmpty(value)) {
                value = value.trim();
            }

            // If the initial value and the new value are different, perform callback
            if (!value.equals(mInitialValue)) {
                mCallback.onFieldChanged(mField, value);
            }
        }
    }
}
