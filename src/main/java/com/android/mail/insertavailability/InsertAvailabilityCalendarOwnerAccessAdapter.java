/*
 * Shows calendar owners as rows with radio buttons in a RecyclerView so that one owner can be
 * picked for an availability insert. Outside search mode the owner rows sit between a header at
 * position 0 and a warning footer at the last position; in search mode only owner rows are shown.
 * The selected email is kept in a static field shared by every adapter instance. Each owner holder
 * registers itself by email in a map shared with all holders, so a click can uncheck the previous
 * row, rebind both rows and notify the listener. The owner list, names and image URLs can be
 * replaced later, and each change triggers a rebind.
 */
package com.android.mail.insertavailability;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.calvovik.android.R;
import com.calvovik.android.data.network.NetworkUtil;
import com.calvovik.android.ui.CircleWithRingsTransform;
import com.calvovik.android.ui.PicassoHelper;
import com.calvovik.android.utils.ImageUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

class InsertAvailabilityCalendarOwnerAccessAdapter extends RecyclerView.Adapter<InsertAvailabilityCalendarOwnerAccessAdapter.OwnerAccessViewHolder> {

    /**
     * getItemViewType picks the header and footer types only outside search mode, by position.
     */
    private static final int ITEM_VIEW_TYPE_HEADER = 0;

    private static final int ITEM_VIEW_TYPE_PRIMARY = 1;

    private static final int ITEM_VIEW_TYPE_FOOTER = 2;

    private Context mContext;

    /**
     * Maps an owner email to the display name read on bind; a missing entry gives a null name.
     */
    private Map<String, String> mCalendarOwnerNamesMap = new HashMap<>();

    /**
     * Ordered owner emails; outside search mode, row position minus one indexes this list because
     * of the header.
     */
    private List<String> mCalendarOwners = new ArrayList<>();

    /**
     * Maps an owner email to an image URL or path, which setImageWithUrl turns into a web URL.
     */
    private Map<String, String> mCalendarOwnerImageUrlMap = new HashMap<>();

    /**
     * Maps an owner email to the holder currently bound to it; filled in onBindViewHolder, pruned
     * in onViewRecycled, and read by onClick and notifyOwnerImageViewHolders.
     */
    private Map<String, OwnerAccessViewHolder> mViewHolderMap =  new HashMap<>();

    private OwnerAccessViewHolder.Listener mListener;

    /**
     * Being static, this selection is shared by all adapter instances, and each constructor
     * overwrites it.
     */
    static private String sLastCheckedEmail;

    private boolean mIsInSearchMode;

    /**
     * Entries are copied into the adapter's own collections, so later changes to the caller's map
     * or list objects do not alter the rows.
     */
    InsertAvailabilityCalendarOwnerAccessAdapter(Context context, Map<String, String> calendarOwnerNamesMap, Map<String, String> calendarOwnerImageUrlMap,
                                 List<String> calendarOwners, String selectedOwnerEmail,
                                 OwnerAccessViewHolder.Listener listener, boolean isInSearchMode) {
        mContext = context;
        mCalendarOwnerNamesMap.putAll(calendarOwnerNamesMap);
        mCalendarOwnerImageUrlMap.putAll(calendarOwnerImageUrlMap);
        mCalendarOwners.addAll(calendarOwners);
        mIsInSearchMode = isInSearchMode;
        mListener = listener;
        // Sets the shared selection, replacing any value an earlier adapter left behind.
        sLastCheckedEmail = selectedOwnerEmail;
    }

    @Override
    public OwnerAccessViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // All three types use the same holder class, which looks up only the views its layout has.
        switch (viewType) {
            case ITEM_VIEW_TYPE_HEADER:
                View headerItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.insert_availability_attendee_header, parent, false);
                return new OwnerAccessViewHolder(headerItem, mContext, viewType, mListener, mViewHolderMap, this);
            case ITEM_VIEW_TYPE_PRIMARY:
                View item = LayoutInflater.from(parent.getContext()).inflate(R.layout.insert_availability_meeting_owner_item, parent, false);
                return new OwnerAccessViewHolder(item, mContext, viewType, mListener, mViewHolderMap, this);
            case ITEM_VIEW_TYPE_FOOTER:
                View footerItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.insert_availability_request_access_warning_label, parent, false);
                return new OwnerAccessViewHolder(footerItem, mContext, viewType, mListener, mViewHolderMap, this);
            default:
                throw new IllegalArgumentException("Cannot create view holder for unknown type");
        }
    }

    @Override
    public void onBindViewHolder(OwnerAccessViewHolder holder, int position) {
        // The footer has no bind case, so it keeps the content of its inflated layout.
        int viewType = getItemViewType(position);
        switch (viewType) {
            case ITEM_VIEW_TYPE_HEADER:
                holder.bindHeaderView();
                break;
            case ITEM_VIEW_TYPE_PRIMARY:
                String email;
                String name;
                // Example outside search mode with owners [a, b]: position 0 is the header, 1 is
                // a, 2 is b, 3 is the footer, so position 2 reads index 1, which is b.
                if(mIsInSearchMode) {
                    email = mCalendarOwners.get(position);
                    name = mCalendarOwnerNamesMap.get(email);
                } else {
                    email = mCalendarOwners.get(position - 1);
                    name = mCalendarOwnerNamesMap.get(email);
                }
                // Registering before binding lets a later click on another row find and uncheck
                // this holder by email.
                mViewHolderMap.put(email, holder);
                // The radio state comes from the shared selection on every bind, so
                // notifyItemChanged after a click redraws the checks correctly.
                holder.setChecked(sLastCheckedEmail.equals(email));
                holder.bindOwnerView(email, name, mCalendarOwnerImageUrlMap.get(email));
                break;
        }
    }

    @Override
    public void onViewRecycled(OwnerAccessViewHolder holder) {
        // The holder is dropped from the map on recycle so that later clicks and image updates do
        // not touch a holder now bound to a different owner. A newer holder bound to the same
        // owner keeps its entry.
        if (mViewHolderMap.get(holder.mOwnerEmail) == holder) {
            mViewHolderMap.remove(holder.mOwnerEmail);
        }
        super.onViewRecycled(holder);
    }

    @Override
    public int getItemCount() {
        if(mIsInSearchMode) {
            return mCalendarOwners.size();
        } else {
            // Example: 3 owners give 5 items; an empty owner list still gives 2, the header and
            // footer.
            return 1/*Header*/ + mCalendarOwners.size() + /*Footer*/ 1;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Header is tested first, so with no owners outside search mode position 0 is the header
        // and position 1 the footer; in search mode every position is an owner row.
        if(position == 0 && !mIsInSearchMode) {
            return ITEM_VIEW_TYPE_HEADER;
        } else if (position == getItemCount() - 1 && !mIsInSearchMode) {
            return ITEM_VIEW_TYPE_FOOTER;
        } else {
            return ITEM_VIEW_TYPE_PRIMARY;
        }
    }

    /**
     * One holder class serves all three types; view fields that a type's layout lacks stay null.
     */
    static class OwnerAccessViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private Context mContext;

        private Listener mListener;

        private InsertAvailabilityCalendarOwnerAccessAdapter mAdapter;

        private TextView mOwnerHeaderTitle;

        private TextView mOwnerNameView;

        private TextView mOwnerSecondaryInfo;

        private ImageView mOwnerAvatar;

        private RadioButton mOwnerItemRadioButton;

        /**
         * Set only by bindOwnerView, and used as the key for mViewHolderMap and as the email
         * passed to the listener.
         */
        private String mOwnerEmail;

        private Map<String, OwnerAccessViewHolder> mViewHolderMap;

        /**
         * Avatar size in pixels from dimension resources, used for both the letter avatar and the
         * loaded image.
         */
        private int mAvatarImageWidth;

        private int mAvatarImageHeight;

        private CircleWithRingsTransform mCircleWithRingsTransform;

        public interface Listener {
            /**
             * Invoked when a calendar owner item is selected.
             */
            void onMeetingOwnerSelected(String calendarOwnerEmail, String calendarOwnerName);
        }

        /**
         * Both the row root and its radio button send clicks to onClick, so a tap anywhere on the
         * row selects the owner.
         */
        OwnerAccessViewHolder(View rootView,
                                     Context context,
                                     int viewType,
                                     Listener onItemClickListener,
                                     Map<String, OwnerAccessViewHolder> viewHolderMap,
                              InsertAvailabilityCalendarOwnerAccessAdapter adapter) {
            super(rootView);
            mContext = context;
            mListener = onItemClickListener;

            mViewHolderMap = viewHolderMap;
            mAdapter = adapter;

            switch (viewType) {
                case ITEM_VIEW_TYPE_HEADER:
                    mOwnerHeaderTitle = (TextView) rootView.findViewById(R.id.insert_availability_attendee_header_title);
                    break;
                case ITEM_VIEW_TYPE_PRIMARY:
                    mOwnerAvatar = (ImageView) rootView.findViewById(R.id.insert_availability_owner_item_avatar);
                    mOwnerNameView = (TextView) rootView.findViewById(R.id.insert_availability_owner_item_name);
                    mOwnerSecondaryInfo = (TextView) rootView.findViewById(R.id.insert_availability_owner_item_secondary_info);
                    mOwnerItemRadioButton = (RadioButton) rootView.findViewById(R.id.insert_availability_owner_radio_button);
                    mOwnerItemRadioButton.setOnClickListener(this);
                    rootView.setOnClickListener(this);
                    break;
            }

            // The avatar size and ring transform are computed for every holder type, including
            // header and footer.
            mAvatarImageWidth = mContext.getResources().getDimensionPixelSize(R.dimen.contact_image_width);
            mAvatarImageHeight = mContext.getResources().getDimensionPixelSize(R.dimen.contact_image_height);

            // The ring transform is built once per holder and reused for each image load.
            mCircleWithRingsTransform = new CircleWithRingsTransform(0.0f, 0,
                    mContext.getResources().getDimensionPixelSize(R.dimen.event_attendee_image_outer_ring_width),
                    ContextCompat.getColor(mContext, R.color.cadet_blue));
        }

        /**
         * Stores the email first so that onClick and onViewRecycled work with the owner now shown.
         */
        void bindOwnerView(String email, String name, String imageUrl) {
            mOwnerEmail = email;
            mOwnerNameView.setText(name);
            mOwnerSecondaryInfo.setText(email);

            setImageWithUrl(imageUrl, name, email);
        }

        void bindHeaderView() {
            // The header title is upper-cased each time it is bound.
            mOwnerHeaderTitle.setText(mContext.getString(R.string.insert_availability_contacts_with_permissions_access_label).toUpperCase());
        }

        /**
         * onBindViewHolder calls this only for owner rows, the only layout with a radio button.
         */
        public void setChecked(boolean checked) {
            mOwnerItemRadioButton.setChecked(checked);
        }

        @Override
        public void onClick(View view) {
            // The root of the owner layout must have the id insert_availability_owner_item for row
            // taps to count.
            int id = view.getId();
            if (id == R.id.insert_availability_owner_item || id == R.id.insert_availability_owner_radio_button) {
                // Clicking the already-selected owner does nothing, so the listener is not called
                // again. When sLastCheckedEmail is empty, nothing is selected yet, so any owner
                // can be picked.
                if(!TextUtils.equals(sLastCheckedEmail, mOwnerEmail)) {
                    // The previous holder can be absent when its row was recycled; that row picks
                    // up the unchecked state on its next bind, because the shared email changes
                    // below.
                    OwnerAccessViewHolder lastCheckedViewHolder = mViewHolderMap.get(sLastCheckedEmail);
                    if (lastCheckedViewHolder != null) {
                        mViewHolderMap.get(sLastCheckedEmail).setChecked(false);
                        // Rebinding the old row keeps its radio state in line with the shared
                        // selection.
                        mAdapter.notifyItemChanged(mViewHolderMap.get(sLastCheckedEmail).getAdapterPosition());
                    }
                    // The shared email is updated before this row is rebound, so the bind in
                    // onBindViewHolder leaves it checked.
                    sLastCheckedEmail = mOwnerEmail;
                    setChecked(true);

                    mAdapter.notifyItemChanged(getAdapterPosition());

                    // The name passed on is the text shown in the row, which bindOwnerView set
                    // from the names map.
                    if (mListener != null && !TextUtils.isEmpty(mOwnerEmail)) {
                        mListener.onMeetingOwnerSelected(mOwnerEmail, mOwnerNameView.getText().toString());
                    }
                }
            }
        }

        private void setImageWithUrl(String url, String name, String email) {
            // The letter avatar is built on every bind and used as the drawable passed with the
            // load, with or without a URL.
            Bitmap defaultLetterAvatarBitmap = ImageUtil.getLetterAvatarBitmap(mContext, name, email,
                    mAvatarImageWidth, mAvatarImageHeight, R.dimen.contacts_image_default_letter_text_size,
                    R.dimen.event_attendee_image_outer_ring_width, R.color.cadet_blue, Color.TRANSPARENT, Color.TRANSPARENT);

            BitmapDrawable drawable = new BitmapDrawable(mContext.getResources(), defaultLetterAvatarBitmap);

            if (!TextUtils.isEmpty(url)) {
                // A relative path gets a leading slash, e.g. "img/a.png" becomes "/img/a.png",
                // before it is passed to NetworkUtil.getWebUrl.
                if (!url.startsWith("/")) {
                    url = "/" + url;
                }

                String webUrl = NetworkUtil.getWebUrl(url);

                PicassoHelper.loadCircleWithRings(mContext, webUrl, drawable, mOwnerAvatar, mAvatarImageWidth, mAvatarImageHeight, mCircleWithRingsTransform);
            } else {
                // With no URL, the loader gets null and only the letter avatar drawable.
                PicassoHelper.loadCircleWithRings(mContext, null, drawable, mOwnerAvatar, mAvatarImageWidth, mAvatarImageHeight, mCircleWithRingsTransform);
            }
        }
    }

    /**
     * Update the calendar owner names map and the list of calendar owners, and refresh the
     * owner items.
     * @param calendarOwnerNamesMap The new calendar owner names map.
     * @param calendarOwners The new calendar owners list.
     */
    void updateMeetingOwners(Map<String, String> calendarOwnerNamesMap, List<String> calendarOwners) {
        // Clears and refills the names and owners; the image URL map is left as it was.
        mCalendarOwnerNamesMap.clear();
        mCalendarOwners.clear();
        mCalendarOwnerNamesMap.putAll(calendarOwnerNamesMap);
        mCalendarOwners.addAll(calendarOwners);

        // The whole list is rebound, since the new list may be longer or shorter than before and
        // the footer position moves with it.
        notifyDataSetChanged();
    }

    /**
     * Set the owner image map to display the image for each calendar owner.
     * @param ownerImageUrlMap The calendar owner email to image url map.
     */
    void setOwnerImageUrlMap(Map<String, String> ownerImageUrlMap) {
        // Replaces all entries, so owners missing from the new map lose their image URL on their
        // next bind.
        mCalendarOwnerImageUrlMap.clear();
        mCalendarOwnerImageUrlMap.putAll(ownerImageUrlMap);

        notifyOwnerImageViewHolders();
    }

    /**
     * Notify the bound view holders whose owner has an entry in the image url map.
     */
    private void notifyOwnerImageViewHolders() {
        // Only rows currently registered in the holder map are refreshed; other rows read the new
        // URL when they are next bound.
        Set<String> emails = mViewHolderMap.keySet();
        for (String email : emails) {
            if (mCalendarOwnerImageUrlMap.containsKey(email)) {
                notifyItemChanged(mViewHolderMap.get(email).getAdapterPosition());
            }
        }
    }

    /**
     * Update isInSearchMode status.
     * @param isInSearchMode The current search mode status.
     */
    void setIsInSearchMode(boolean isInSearchMode) {
        // No notification is sent here, although the flag changes getItemCount and
        // getItemViewType; the list shows the change after a later notify, such as the one in
        // updateMeetingOwners.
        mIsInSearchMode = isInSearchMode;
    }

    /**
     * Return isInSearchMode status.
     * @return isInSearchMode status.
     */
    boolean isInSearchMode() {
        return mIsInSearchMode;
    }

    /**
     * Clear the calendar owners list, names map and image url map.
     */
    public void clear() {
        // The holder map and the shared selection are left as they were; outside search mode the
        // list still shows the header and footer.
        mCalendarOwners.clear();
        mCalendarOwnerNamesMap.clear();
        mCalendarOwnerImageUrlMap.clear();
        notifyDataSetChanged();
    }
}
