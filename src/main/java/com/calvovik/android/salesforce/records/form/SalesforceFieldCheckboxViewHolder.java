/*
 * Binds a boolean form field to a labeled checkbox and writes each user toggle back into the bound
 * item, then tells the adapter listener. onBind must run before any user toggle, because the
 * change handler reads the item and listener it stores.
 */
package com.calvovik.android.salesforce.records.form;

import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.calvovik.android.R;
import com.calvovik.android.salesforce.records.SalesforceAddRecordItem;

public class SalesforceFieldCheckboxViewHolder extends SalesforceCreateRecordViewHolder
        implements CompoundButton.OnCheckedChangeListener {

    private TextView mTextView;
    private CheckBox mCheckbox;
    private SalesforceAddRecordItem mItem;
    /**
     * Set only while onBind calls setChecked, so restoring the stored state is not treated as a
     * user edit and does not reach the listener.
     */
    private boolean mIgnoreChange;
    private SalesforceAddRecordAdapter.Listener mListener;


    public SalesforceFieldCheckboxViewHolder(View itemView) {
        super(itemView);
        mTextView = (TextView) itemView.findViewById(R.id.sfdc_field_label);
        mCheckbox = (CheckBox) itemView.findViewById(R.id.sfdc_checkbox);
        mCheckbox.setOnCheckedChangeListener(this);
    }

    public void onBind(SalesforceAddRecordItem item,
                       SalesforceAddRecordAdapter.Listener listener) {
        mItem = item;
        mListener = listener;
        mIgnoreChange = true;
        mTextView.setText(mItem.mEntityField.getLabel());
        mCheckbox.setChecked(mItem.mFieldBoolean);
        mIgnoreChange = false;
    }

    @Override
    public void onUnbind() {

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (!mIgnoreChange) {
            mItem.mFieldBoolean = isChecked;
            mListener.onCheckboxFieldChanged(mItem);
        }
    }
}
