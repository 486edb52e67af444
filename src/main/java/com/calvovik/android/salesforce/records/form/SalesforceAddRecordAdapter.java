package com.calvovik.android.salesforce.records.form;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.android.calendar.day.recyclers.ViewRecycler;
import com.calvovik.android.R;
import com.calvovik.android.salesforce.StickyHeaderDecoration;
import com.calvovik.android.salesforce.records.SalesforceAddRecordItem;

import java.util.List;

/**
 * An adapter for the Add New Sales Force record form. It can show header views and fields.
 * It is responsible for creating the correct views and binding the correct data to those views.
 */
public class SalesforceAddRecordAdapter extends RecyclerView.Adapter<SalesforceCreateRecordViewHolder>
        implements StickyHeaderDecoration.StickyHeaderAdapter<SalesforceCreateRecordHeaderViewHolder>,
        ViewRecycler.Manager<SalesforcePillView>{

    /**
     * A set of callback methods that the adapter fires when the user interacts with one of the views.
     */
    public interface Listener {

        /**
         * Called when the user clicks the pick list button on a row.
         * @param item the item associated with the row.
         * @param position the position of the row to display the pick list for.
         */
        void onPicklistFieldClicked(SalesforceAddRecordItem item, int position);

        /**
         * Called when the checkbox on a row is checked or unchecked.
         * @param item the item associated with the row.
         */
        void onCheckboxFieldChanged(SalesforceAddRecordItem item);

        /**
         * Called when the user clicks a suggested person field.
         * @param item the item associated with the row.
         */
        void onSuggestedPersonFieldClicked(SalesforceAddRecordItem item);

        /**
         * Called when the user clicks a row that selects a date.
         * @param item the item associated with the row.
         * @param position the current position of the row.
         */
        void onDateFieldClicked(SalesforceAddRecordItem item, int position);

        /**
         * Called when the user clicks a row that selects a date time.
         * @param item the item associated with the row.
         * @param position the current position of the row.
         */
        void onDateTimeFieldClicked(SalesforceAddRecordItem item, int position);

        /**
         * Called when the additional fields to show text view's message is clicked.
         */
        void onShowAllFields();

        /**
         * Returns a pill view from the pool of reusable pill views.
         * @return the first recycled view on the pool or creates a new one if there isn't a view on the
         * recycled pool.
         */
        SalesforcePillView getPillView();

        /**
         * Stores for future use a view that was removed from the RecyclerView and not being used.
         * @param view the view to store.
         */
        void recyclePillView(SalesforcePillView view);

        /**
         * Called when the user clicks the multi pick list button on a row.
         * @param item the item associated with the row.
         * @param position the position of the row to display the multi pick list for.
         */
        void onMultiPickListFieldClicked(SalesforceAddRecordItem item, int position);

        /**
         * Called when an already picked multi picklist item is un-picked.
         * @param row the position of the row to display the pick list for.
         * @param position the position of the picked item for the row.
         */
        public void removePickedItem(int row, int position);

        /**
         * Called when the user clicks the reference button on a row.
         * @param item the item associated with the row.
         * @param position the position of the row to display the reference dialog for.
         * @param hasValue if this row has a reference value selected.
         */
        void onReferenceFieldClicked(SalesforceAddRecordItem item, int position, boolean hasValue);
    }

    /**
     * The context is also used to build new pill views when the pool is empty.
     */
    private Context mContext;
    private LayoutInflater mInflater;
    private Listener mListener;
    private List<SalesforceAddRecordItem> mItems;
    private ViewRecycler<SalesforcePillView> mPillViewRecycler;

    /**
     * Creates a new adapter to display the add record form.
     * @param context the current context.
     * @param listener the listener that fires the callback events that this adapter expects.
     */
    public SalesforceAddRecordAdapter(Context context, Listener listener) {
        mContext = context;
        mListener = listener;
        mInflater = LayoutInflater.from(context);
        // Pill views are pooled through this adapter as the manager; the pool is created with a
        // size argument of 12.
        mPillViewRecycler = new ViewRecycler<>(this, 12);
    }

    /**
     * Sets the items for this adapter and notifies the {@link RecyclerView} to scroll and update the views.
     * @param listUpdateData the list update data containing the instructions to update the views.
     * @param items the items or rows to display.
     */
    public void setData(SalesforceCreateAdapterData.ListUpdateData listUpdateData, List<SalesforceAddRecordItem> items) {
        // With no previous list, no new list or no update instructions there is nothing to diff
        // against, so every row is redrawn.
        if (mItems == null || items == null || listUpdateData == null) {
            mItems = items;
            notifyDataSetChanged();
            return;
        }

        // The new list must be in place before any notify call, because RecyclerView rebinds from
        // mItems right away.
        mItems = items;

        // Only the listed rows are refreshed; a reset or a missing index list falls back to
        // redrawing everything.
        if (!listUpdateData.isReset() && listUpdateData.getIndicesToUpdate() != null) {
            List<Integer> indicesToUpdate = listUpdateData.getIndicesToUpdate();
            for (int i=0; i<indicesToUpdate.size(); i++) {
                notifyItemChanged(indicesToUpdate.get(i));
            }
        } else {
            notifyDataSetChanged();
        }
    }

    @Override
    public SalesforceCreateRecordViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Types 1 and 2 share one header layout; the header view holder styles them differently
        // when bound.
        switch (viewType) {
            case 1:
            case 2:
                return new SalesforceCreateRecordHeaderViewHolder(mInflater.inflate(R.layout.sfdc_create_record_header_layout, parent, false));

            case 3:
                return new SalesforceFieldTextFieldViewHolder(mInflater.inflate(R.layout.sfdc_field_layout, parent, false));

            case 4:
                return new SalesforceFieldPillFieldViewHolder(mInflater.inflate(R.layout.sfdc_pill_field_layout, parent, false));

            case 5:
                return new SalesforceFieldCheckboxViewHolder(mInflater.inflate(R.layout.sfdc_field_checkbox_layout, parent, false));

            case 6:
                return new SalesforceAdditionalFieldsViewHolder(mInflater.inflate(R.layout.sfdc_additional_fields_message, parent, false));
        }

        // Any view type outside 1 to 6 means an item was built with a type this adapter cannot
        // draw.
        throw new RuntimeException("Unexpected view type");
    }

    @Override
    public void onBindViewHolder(SalesforceCreateRecordViewHolder holder, int position) {
        // Bound types match those created above, so an item of another type is left unbound.
        switch (getItemViewType(position)) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                holder.onBind(mItems.get(position), mListener);
                break;
        }
    }

    @Override
    public void onViewRecycled(SalesforceCreateRecordViewHolder holder) {
        // Lets each holder drop its listeners so a recycled row does not write into the item it
        // showed before.
        holder.onUnbind();
    }

    @Override
    public int getItemCount() {
        // A null list shows as an empty form rather than failing.
        return mItems == null ? 0 : mItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Requires mItems to be set; RecyclerView only asks for positions below getItemCount,
        // which is 0 when the list is null.
        return mItems.get(position).mViewType;
    }

    @Override
    public int getHeaderPositionForItem(int itemPosition) {
        // Traverses the list of items, with current item as a starting position, traversing backwards.
        // When it finds a group header item (view type 2) it returns the position for
        // that item, and we've found the header position for our current item.
        for (int position = itemPosition; position >= 0; position--) {
            if (getItemViewType(position) == 2) {
                return position;
            }
        }

        // Rows above the first group header have no sticky header.
        return RecyclerView.NO_POSITION;
    }

    @Override
    public SalesforceCreateRecordHeaderViewHolder createHeaderViewHolder(ViewGroup parent) {
        return new SalesforceCreateRecordHeaderViewHolder(mInflater.inflate(R.layout.sfdc_create_record_header_layout, parent, false));
    }

    @Override
    public void bindHeaderData(SalesforceCreateRecordHeaderViewHolder holder, int headerPosition) {
        // The header row is bound with the same data as its row in the list, so the sticky copy
        // matches it.
        holder.onBind(mItems.get(headerPosition), mListener);
    }

    @Override
    public boolean isHeader(int itemPosition) {
        // View type 2 is the group header.
        return getItemViewType(itemPosition) == 2;
    }

    @Override
    public SalesforcePillView createNewView() {
        // Called by the pool when it has no recycled pill view left to hand out.
        return new SalesforcePillView(mContext);
    }

    /**
     * Rows should take pill views from here and hand them back through recyclePillView so they can
     * be reused.
     */
    public SalesforcePillView getPillView() {
        return mPillViewRecycler.getView();
    }

    public void recyclePillView(SalesforcePillView view) {
        mPillViewRecycler.recycleView(view);
    }
}
