package com.calvovik.android.salesforce.records.form;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.calvovik.android.R;
import com.calvovik.android.salesforce.records.SalesforceAddRecordItem;

/**
 * A view holder that contains a section title text view.
 */
public class SalesforceCreateRecordHeaderViewHolder extends SalesforceCreateRecordViewHolder {

    TextView mSectionHeader;

    /**
     * Creates a new view holder for with the itemView provided.
     * @param itemView the view to display.
     */
    public SalesforceCreateRecordHeaderViewHolder(View itemView) {
        super(itemView);
        // The header layout root must be a TextView for this cast to hold.
        mSectionHeader = (TextView) itemView;
    }

    /**
     * Binds the data from the item to the corresponding views.
     * @param item the item that holds the data to display in the view.
     * @param listener the listener that could be used to display dialogs or perform actions for
     *                 every the views on the row that requires it.
     */
    @Override
    public void onBind(SalesforceAddRecordItem item, SalesforceAddRecordAdapter.Listener listener) {
        // Every branch sets size, text, background and colour, so a reused view keeps nothing from
        // a header of the other type.
        Context context = mSectionHeader.getContext();
        // View type 2 is the group header.
        if (item.mViewType == 2) {
            mSectionHeader.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
            mSectionHeader.setBackgroundColor(ContextCompat.getColor(context, R.color.catskill_white));
            mSectionHeader.setTextColor(ContextCompat.getColor(context, R.color.kasmir));
            // Group headers show their title in upper case on a tinted background.
            mSectionHeader.setText(item.mTitle.toUpperCase());
        } else {
            mSectionHeader.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
            mSectionHeader.setText(item.mTitle);
            mSectionHeader.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
            mSectionHeader.setTextColor(ContextCompat.getColor(context, R.color.biscay));
        }
    }

    /**
     * Called when the holder view is recycled. Nothing needs to be released here.
     */
    @Override
    public void onUnbind() {

    }
}
