/*
 * Builds a dialog with one free-text edit box for a field and, on OK, reports the trimmed text
 * through FieldChangedInterface when it differs from the starting value. The flow matches the
 * numeric builder except for the input type, which is left at its default here.
 */
package com.calvovik.android.crm.fielddialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;

import com.calvovik.android.R;
import com.calvovik.dto.client.FieldDTO;

public class TextFieldDialogBuilder extends AlertDialog.Builder {

    private FieldChangedInterface mCallback;
    private FieldDTO mField;
    private AppCompatEditText mInput;
    private String mInitialValue;

    public TextFieldDialogBuilder(FieldChangedInterface callback, FieldDTO field, String currentValue, Context context) {
        super(context);

        this.mCallback = callback;
        this.mField = field;
        this.mInitialValue = currentValue;

        setTitle(getContext().getResources().getString(R.string.set_field, this.mField.getName()));

        this.mInput = new AppCompatEditText(context);
        // Prefills the box so that OK without edits matches mInitialValue and sends nothing,
        // unless trimming changes the text. Example: an initial " a" becomes "a", which differs
        // and is reported.
        this.mInput.setText(currentValue);

        int margin = context.getResources().getDimensionPixelOffset(R.dimen.margin_large);
        setView(mInput, margin, 0, margin, 0);

        setPositiveButton(R.string.ok, new PositiveButtonListener());
    }

    class PositiveButtonListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            String value = TextFieldDialogBuilder.this.mInput.getText().toString();
            // trim drops leading and trailing whitespace, so "  x " is compared and sent as "x".
            if (!TextUtils.isEmpty(value)) {
                value = value.trim();
            }

            // If the initial value and the new value are different, perform callback
            if (!value.equals(TextFieldDialogBuilder.this.mInitialValue)) {
                TextFieldDialogBuilder.this.mCallback.onFieldChanged(TextFieldDialogBuilder.this.mField, value);
            }
        }
    }
}
