package com.calvovik.android.salesforce.records.form;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.calvovik.android.salesforce.records.SalesforceAddRecordItem;

/**
 * A super class that needs to be implemented for every row view holder that can be
 * added to the add new sales force record form.
 *
 */
public abstract class SalesforceCreateRecordViewHolder extends RecyclerView.ViewHolder {

    /**
     * Creates a new view holder for with the itemView provided.
     * @param itemView the view to display.
     */
    public SalesforceCreateRecordViewHolder(View itemView) {
        // Subclasses bind in onBind and must undo everything in onUnbind.
        super(itemView);
    }
    /**
     * All children of this class should implement this method to bind the data for the item
     * to the corresponding views.
     * @param item the item that holds the data to display in the view.
     */
    public abstract void onBind(SalesforceAddRecordItem item, SalesforceAddRecordAdapter.Listener listener);

    /**
     * Called when the holder view is recycled.
     * All children of this class should make sure to remove listeners from views and clear
     * the reference for the listener and item.
     */
    public abstract void onUnbind();
}
