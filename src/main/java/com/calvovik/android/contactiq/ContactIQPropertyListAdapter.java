/*
 * Renders the flat item list built by the properties fragment, creating one holder type per
 * integer view type: 0 header, 1 value, 2 and 3 footer, 4 closest connection. Each connection row
 * that is bound is recorded in a map keyed by its email. When avatar URLs arrive through
 * setContactIQImageMap, only those recorded rows are redrawn, and binding copies the current URL
 * onto the item. highlightClosestConnections finds the connections header and fades its background
 * color, redrawing that row on every animation frame. Clicks go to the Listener passed in by the
 * fragment.
 */
package com.calvovik.android.contactiq;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.calvovik.android.R;
import com.calvovik.android.contactiq.adapter.AbstractContactIQPropertyViewHolder;
import com.calvovik.android.contactiq.adapter.ClosestConnectionsItemListener;
import com.calvovik.android.contactiq.adapter.ClosestConnectionsItemViewHolder;
import com.calvovik.android.contactiq.adapter.ContactIQFooterItemViewHolder;
import com.calvovik.android.contactiq.adapter.ContactIQHeaderItemViewHolder;
import com.calvovik.android.contactiq.adapter.ContactIQPropertyItemViewHolder;
import com.calvovik.dto.client.ContactIQPropertyDTO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactIQPropertyListAdapter
        extends RecyclerView.Adapter<AbstractContactIQPropertyViewHolder> {

    /**
     * Extends the connection-row callbacks with callbacks for property rows and footer rows. The
     * properties fragment implements it.
     */
    public interface Listener extends ClosestConnectionsItemListener {
        void onPropertyClicked(ContactIQPropertyDTO property);
        void onPropertyLongClicked(ContactIQPropertyDTO property);
        void onViewAllDataSourcesClicked();
        void onViewMoreClosestConnectionsClicked();
    }

    private Context mContext;
    private Listener mListener;
    private List<ContactIQAdapterItem> mItems;
    // Map of email to view holder.
    private Map<String, AbstractContactIQPropertyViewHolder> mViewHolderMap = new HashMap<>();
    /**
     * The adapter keeps its own copy of the map: setContactIQImageMap replaces the contents, not
     * the reference.
     */
    private Map<String, String> mContactIQImageUrlMap = new HashMap<>();

    ContactIQPropertyListAdapter(Context context, Listener listener) {
        mItems = new ArrayList<>();
        mContext = context;
        mListener = listener;
    }

    @Override
    public AbstractContactIQPropertyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case 1: { // value
                View view = inflater.inflate(R.layout.contact_iq_value, parent, false);
                return new ContactIQPropertyItemViewHolder(view, mContext, mListener);
            }
            case 0: { // header
                View view = inflater.inflate(R.layout.contact_iq_title, parent, false);
                return new ContactIQHeaderItemViewHolder(view);
            }
            // General footers and view-more footers share the same layout and holder class.
            case 2: // footer
            case 3: { // view more closest connections
                View view = inflater.inflate(R.layout.contact_iq_footer, parent, false);
                return new ContactIQFooterItemViewHolder(view, mListener);
            }
            case 4: { // closest connection
                View view = inflater.inflate(R.layout.closest_connection_person_item, parent, false);
                return new ClosestConnectionsItemViewHolder(view, mContext, mListener, false);
            }
            default:
                throw new IllegalArgumentException("Unknown view type " + viewType);
        }
    }

    @Override
    public void onBindViewHolder(AbstractContactIQPropertyViewHolder holder, int position) {
        ContactIQAdapterItem item = mItems.get(position);
        // Connection rows get their image URL from the map just before binding; it is null until
        // the URL is known. The holder is recorded under the row's email so a later URL update can
        // redraw it.
        if (item.getViewType() == 4) {
            String email = item.getClosestConnectionsItem().getEmail();
            item.getClosestConnectionsItem().setImageUrl(mContactIQImageUrlMap.get(email));
            mViewHolderMap.put(email, holder);
        }
        holder.bind(item, isLastSectionItem(position));
    }

    @Override
    public void onViewRecycled(AbstractContactIQPropertyViewHolder holder) {
        // Removes a recycled connection holder from the map so that later URL updates do not
        // notify a holder no longer showing that email.
        if(holder instanceof ClosestConnectionsItemViewHolder) {
            ClosestConnectionsItemViewHolder closestConnectionsItemViewHolder =
                    (ClosestConnectionsItemViewHolder) holder;
            mViewHolderMap.remove(closestConnectionsItemViewHolder.getEmail());
        }

        super.onViewRecycled(holder);
    }

    @Override
    public int getItemViewType(int position) {
        return mItems.get(position).getViewType();
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    void setItems(List<ContactIQAdapterItem> items) {
        // Takes the caller's list by reference and redraws everything, with no diffing.
        mItems = items;
        notifyDataSetChanged();
    }

    void setContactIQImageMap(Map<String, String> contactIQImageMap) {
        mContactIQImageUrlMap.clear();
        mContactIQImageUrlMap.putAll(contactIQImageMap);
        notifyContactIQViewHolders();
    }

    /**
     * Update view holders that are stored to have the new url. Will use the view holder's adapter
     * position to determine which position to notify, that way no need to check
     * if it exists in the list.
     */
    private void notifyContactIQViewHolders() {
        for (String email : mViewHolderMap.keySet()) {
            if (mContactIQImageUrlMap.containsKey(email)) {
                notifyItemChanged(mViewHolderMap.get(email).getAdapterPosition());
            }
        }
    }

    int getClosestConnectionHeaderPosition() {
        // The search runs only when the last item, or the one before it, is a connection row,
        // meaning the list ends with connections, optionally followed by a view-more footer. It
        // then walks backward to the nearest header. For example, in header, value, footer,
        // header, conn, conn, conn, more (size 8), item 6 is type 4, so the walk from index 7
        // returns 3. Index 0 is never returned.
        if (mItems.size() > 0 && mItems.get(mItems.size() - 1).getViewType()
                == 4 ||
                mItems.size() > 2 && mItems.get(mItems.size() - 2).getViewType()
                        == 4) {
            for (int i = mItems.size() - 1; i > 0; i--) {
                if (mItems.get(i).getViewType() ==
                        0) {
                    return i;
                }
            }
        }
        return -1;
    }

    private boolean isLastSectionItem(int position) {
        // True when the next row is a header or this is the final row. For example, the sources
        // footer just before the connections header counts as last in its section.
        return (mItems.size() > position + 1 &&
                mItems.get(position + 1).getViewType() ==
                        0) ||
                (mItems.size() == position + 1);
    }

    public void highlightClosestConnections() {
        final int closestConnectionsHeaderIndex = getClosestConnectionHeaderPosition();
        if (closestConnectionsHeaderIndex != -1) {
            ContactIQAdapterItem item = mItems.get(closestConnectionsHeaderIndex);
            int semiTransparentColor = ContextCompat.getColor(mContext,
                    R.color.tangerine_semi_transparent);
            int fullTransparentColor = ContextCompat.getColor(mContext,
                    R.color.tangerine_full_transparent);

            // Set the header item to have an orange background to start.
            item.setColor(semiTransparentColor);
            notifyItemChanged(closestConnectionsHeaderIndex);

            // Then apply an animation that fades from orange to transparent.
            ValueAnimator anim = ObjectAnimator.ofInt(item, "color",
                    semiTransparentColor, fullTransparentColor);
            anim.setEvaluator(new ArgbEvaluator());
            anim.setDuration(1000);
            // The header stays orange for 3 seconds, then fades over 1 second.
            anim.setStartDelay(3000);
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // The header row is redrawn on every frame so its holder picks up the item's
                    // current color.
                    notifyItemChanged(closestConnectionsHeaderIndex);
                }
            });
            anim.start();
        }
    }
}
