/*
 * Lists closest connections in a RecyclerView. Each bound row gets a ClosestConnectionsItem
 * carrying its connection, its image URL from the email-keyed map and its position, wrapped as
 * view type 4 in a ContactIQAdapterItem. Bound holders are tracked by email so that an image map
 * arriving after binding refreshes only the rows that now have a URL. Recycled holders leave that
 * map.
 */
package com.calvovik.android.contactiq.closestconnections;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.calvovik.android.R;
import com.calvovik.android.contactiq.ContactIQAdapterItem;
import com.calvovik.android.contactiq.adapter.ClosestConnectionsItemListener;
import com.calvovik.android.contactiq.adapter.ClosestConnectionsItemViewHolder;
import com.calvovik.android.data.model.NormalizedConnectionDTO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ClosestConnectionsRecyclerViewAdapter extends
        RecyclerView.Adapter<ClosestConnectionsItemViewHolder> {

    private ClosestConnectionsItemListener mListener;
    /**
     * Holders currently bound, keyed by connection email. If two rows share an email, only the
     * holder bound last is kept.
     */
    private Map<String, ClosestConnectionsItemViewHolder> mViewHolderMap = new HashMap<>();
    /**
     * Maps email to image URL and is read at bind time. Rows bound before the map arrives show no
     * URL until notifyContactIQViewHolders rebinds them.
     */
    private Map<String, String> mContactIQImageUrlMap = new HashMap<>();
    private ArrayList<NormalizedConnectionDTO> mClosestConnectionsList = new ArrayList<>();
    private Context mContext;

    /**
     * Creates a new {@link ClosestConnectionsRecyclerViewAdapter}.
     */
    ClosestConnectionsRecyclerViewAdapter(Context iContext, ClosestConnectionsItemListener listener) {
        mListener = listener;
        mContext = iContext;
    }

    @Override
    public ClosestConnectionsItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.closest_connection_person_item, parent, false);
        return new ClosestConnectionsItemViewHolder(v, mContext, mListener, true);
    }

    @Override
    public void onBindViewHolder(ClosestConnectionsItemViewHolder holder, int position) {
        NormalizedConnectionDTO closestConnection = mClosestConnectionsList.get(position);
        String email = closestConnection.getMailbox();
        // The row position is stored as the item's carousel index.
        ClosestConnectionsItem closestConnectionsItem = new ClosestConnectionsItem(closestConnection,
                mContactIQImageUrlMap.get(email), position);
        // 4 is the closest connections item view type
        ContactIQAdapterItem listItem = new ContactIQAdapterItem(closestConnectionsItem, 4);
        //bind individual viewHolder.
        holder.bind(listItem, false);
        // Registered after binding so that notifyContactIQViewHolders can find this row by email.
        mViewHolderMap.put(email, holder);
    }

    @Override
    public void onViewRecycled(ClosestConnectionsItemViewHolder holder) {
        // Removing recycled holders keeps the map limited to rows that are still bound.
        mViewHolderMap.remove(holder.getEmail());
        super.onViewRecycled(holder);
    }

    @Override
    public int getItemCount() {
        return mClosestConnectionsList.size();
    }

    /**
     * insert all closestConnections as individual items.
     */
    void setClosestConnectionsList(ArrayList<NormalizedConnectionDTO> iClosestConnectionsList) {
        // Copies into the adapter's own list, so later changes to the caller's list are not seen.
        // No change notification is sent here.
        mClosestConnectionsList.clear();
        mClosestConnectionsList.addAll(iClosestConnectionsList);
    }

    /**
     * Replaces the image url map and refreshes the bound items that have an image url.
     */
    void setContactIQImageMap(Map<String, String> map) {
        mContactIQImageUrlMap.clear();
        mContactIQImageUrlMap.putAll(map);

        notifyContactIQViewHolders();
    }

    /**
     * If ContactIQ profile Image is found, update it in the view.
     */
    private void notifyContactIQViewHolders() {
        Set<String> contactIQImageKeysSet = mViewHolderMap.keySet();
        ClosestConnectionsItemViewHolder viewHolder;
        for (String key : contactIQImageKeysSet) {
            if (mContactIQImageUrlMap.containsKey(key)) {
                viewHolder = mViewHolderMap.get(key);
                // notifyItemChanged makes onBindViewHolder run again and read the new URL from
                // mContactIQImageUrlMap. Rows without a URL entry are not refreshed.
                notifyItemChanged(viewHolder.getAdapterPosition());
            }
        }
    }
}
