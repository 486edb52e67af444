/*
 * A footer row that shows a label and, when tapped, logs a tracking click and calls one of two
 * adapter listener callbacks, chosen by the view type stored at bind time.
 */
package com.calvovik.android.contactiq.adapter;

import android.view.View;
import android.widget.TextView;

import com.calvovik.android.R;
import com.calvovik.android.contactiq.ContactIQAdapterItem;
import com.calvovik.android.contactiq.ContactIQPropertyListAdapter;
import com.calvovik.android.contactiq.ContactIQPropertyListItem;
import com.calvovik.tracking.TrackingClient;

public class ContactIQFooterItemViewHolder extends AbstractContactIQPropertyViewHolder implements View.OnClickListener {

    private TextView mFooterLabel;
    private ContactIQPropertyListAdapter.Listener mListener;
    /**
     * Set from the adapter item on each bind; only 2 and 3 lead to an action.
     */
    private int mType;

    public ContactIQFooterItemViewHolder(View view, ContactIQPropertyListAdapter.Listener listener) {
        super(view);
        mFooterLabel = (TextView) view.findViewById(R.id.contact_iq_footer_item_label);

        mListener = listener;
        // The whole row is the tap target, not just the label.
        view.setOnClickListener(this);
    }

    @Override
    public void bind(ContactIQAdapterItem adapterItem, boolean isLast) {
        ContactIQPropertyListItem item = adapterItem.getContactIQPropertyListItem();
        mFooterLabel.setText(item.getFooterLabel());
        mType = adapterItem.getViewType();
    }

    @Override
    public void onClick(View v) {
        if (mListener != null) {
            // Before the first bind mType is 0, and any type other than 2 or 3 matches no case, so
            // the tap does nothing.
            switch(mType) {
                case 2: // view all data sources footer
                    TrackingClient.logClick("ContactIQFragment", "btn_all_sources");
                    mListener.onViewAllDataSourcesClicked();
                    break;
                case 3: // view more closest connections footer
                    TrackingClient.logClick("ContactIQFragment", "btn_view_more_closest_connections");
                    mListener.onViewMoreClosestConnectionsClicked();
                    break;
            }
        }
    }

}
