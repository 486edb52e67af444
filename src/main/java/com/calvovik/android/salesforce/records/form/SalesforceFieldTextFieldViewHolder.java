/*
 * Shows person, date, datetime and picklist fields as a text input whose setup and state live in a
 * shared helper, and sends clicks to the listener according to the field type. The holder passes
 * itself to the helper as the click listener. onClick then reads the item that the helper stored
 * during onBind, so onBind must come before any click.
 */
package com.calvovik.android.salesforce.records.form;

import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.calvovik.android.R;
import com.calvovik.android.salesforce.records.SalesforceAddRecordItem;
import com.calvovik.android.ui.KeyboardUtil;

public class SalesforceFieldTextFieldViewHolder extends SalesforceCreateRecordViewHolder
        implements View.OnClickListener {

    SalesforceAddRecordAdapter.Listener mListener;
    SalesforceCreateRecordTextFieldHelper mTextFieldHelper;

    public SalesforceFieldTextFieldViewHolder(View itemView) {
        super(itemView);
        TextInputLayout textInputLayout =
                itemView.findViewById(R.id.edit_text_layout);
        TextInputEditText textInputEditText =
                itemView.findViewById(R.id.edit_text);
        TextView floatingHint = itemView.findViewById(R.id.hint);
        ImageView icon = itemView.findViewById(R.id.sfdc_field_type_icon);
        // The helper is created once per holder and bound again with each item, so the views are
        // looked up only here.
        mTextFieldHelper = new SalesforceCreateRecordTextFieldHelper(
                textInputLayout, textInputEditText, floatingHint, icon);
    }

    public void onBind(SalesforceAddRecordItem item,
                       SalesforceAddRecordAdapter.Listener listener) {
        mListener = listener;
        mTextFieldHelper.onBind(item, this);
    }

    @Override
    public void onUnbind() {
        mTextFieldHelper.onUnbind();
    }

    @Override
    public void onClick(View v) {
        // The keyboard is closed for every click, before any picker opens.
        KeyboardUtil.dismissKeyboard(v.getContext(), v);
        SalesforceAddRecordItem item = mTextFieldHelper.mItem;

        switch (item.mEntityField.getType()) {
            // Person fields are passed to the listener without an adapter position, unlike the
            // other types.
            case "person":
                mListener.onSuggestedPersonFieldClicked(item);
                break;
            case "date":
                mListener.onDateFieldClicked(item, getAdapterPosition());
                break;
            case "picklist":
                mListener.onPicklistFieldClicked(item, getAdapterPosition());
                break;
            case "datetime":
                mListener.onDateTimeFieldClicked(item, getAdapterPosition());
                break;
            // Any other type only logs an error, and nothing opens.
            default:
                Log.e("SfdcCreateRecordFieldVH", "Unsupported item " + item.mEntityField.getType());
                break;
        }
    }
}
