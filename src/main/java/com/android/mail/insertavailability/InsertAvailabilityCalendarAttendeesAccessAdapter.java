/*
 * Lays out a RecyclerView list of meeting people in fixed sections. These are a meeting-owner
 * header and the owner row, a header and rows for attendees with calendar access, a header and
 * rows for those without, and a warning label as the final row. Positions are never stored:
 * getItemCount, getItemViewType and onBindViewHolder each rebuild this layout from the two
 * attendee lists and getAdditionalHeaderCount, so those three must stay in agreement. Bound
 * attendee rows are tracked by email, so removals and new image URLs can notify single positions
 * instead of the whole list. Row clicks go through the nested view holder to a caller-supplied
 * Listener.
 */
package com.android.mail.insertavailability;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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

/**
 * This adapter is responsible for displaying the list of read-only attendees with an 'X' icon next to each to signify
 * that they will be removed from a calendar event when it is sent.
 */
class InsertAvailabilityCalendarAttendeesAccessAdapter extends RecyclerView.Adapter<InsertAvailabilityCalendarAttendeesAccessAdapter.AttendeesCalendarAccessViewHolder> {

    /**
     * View types returned by getItemViewType. They are switched on in onCreateViewHolder,
     * onBindViewHolder and the view holder constructor.
     */
    private final static int HEADER_VIEW_TYPE = 0;
    private final static int ITEM_VIEW_TYPE = 1;
    private final static int WARNING_LABEL_VIEW_TYPE = 2;

    /*
        An array that contains the emails of all the attendees with Calendar access.
    */
    private List<String> mAttendeesWithAccess = new ArrayList<>();

    /*
        An array that contains the emails of all the attendees without Calendar access.
     */
    private List<String> mAttendeesWithoutAccess = new ArrayList<>();

    /*
        A map that contains the image URLs of the attendees, using the email as the key.
    */
    private Map<String, String> mAttendeesImageUrlMap = new HashMap<>();

    /*
        This map will keep references to ViewHolders that have been bound and currently shown on the screen so that we
        can update their values if necessary -- as opposed to the entire list on each data change.
    */
    private Map<String, AttendeesCalendarAccessViewHolder> mViewHolderMap = new HashMap<>();

    // This map will keep references to all the attendees' names, using the email as the key.
    private Map<String, String> mAttendeeNamesMap = new HashMap<>();

    private Context mContext;

    /**
     * Shown in the fixed owner row at position 1, rather than being taken from the attendee lists
     * or the names map.
     */
    private String mAccountOwnerEmail;

    private String mAccountOwnerName;

    /**
     * Given only to attendee-row holders. Header and warning holders get null and register no
     * click handling.
     */
    private AttendeesCalendarAccessViewHolder.Listener mListener;

    InsertAvailabilityCalendarAttendeesAccessAdapter(Context context, AttendeesCalendarAccessViewHolder.Listener listener,
                                                     String accountOwnerEmail, String accountOwnerName,
                                                     List<String> attendeesWithAccess, List<String> attendeesWithoutAccess,
                                                     Map<String, String> attendeeNamesMap, Map<String, String> attendeeImageUrlMap) {
        mContext = context;
        mListener = listener;
        mAccountOwnerEmail = accountOwnerEmail;
        mAccountOwnerName= accountOwnerName;
        // The incoming lists and maps are copied into the adapter's own collections. Later changes
        // go through setAttendeeItems, removeAttendeeItem or setAttendeesImageUrlMap.
        mAttendeesWithAccess.addAll(attendeesWithAccess);
        mAttendeesWithoutAccess.addAll(attendeesWithoutAccess);
        mAttendeeNamesMap.putAll(attendeeNamesMap);
        mAttendeesImageUrlMap.putAll(attendeeImageUrlMap);
    }


    @Override
    public AttendeesCalendarAccessViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        final View view;
        AttendeesCalendarAccessViewHolder holder;
        // Unknown types throw. getItemViewType only produces the three handled types.
        switch (viewType) {
            case HEADER_VIEW_TYPE:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.insert_availability_attendee_header,
                        parent, false);
                holder = new AttendeesCalendarAccessViewHolder(view, mContext, null /* listener */, viewType);
                return holder;
            case ITEM_VIEW_TYPE:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.insert_availability_attendee_item,
                        parent, false);
                holder = new AttendeesCalendarAccessViewHolder(view, mContext, mListener, viewType);
                return holder;
            case WARNING_LABEL_VIEW_TYPE:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.insert_availability_add_remove_warning_label,
                        parent, false);
                holder = new AttendeesCalendarAccessViewHolder(view, mContext, null /* listener */, viewType);
                return holder;
            default:
                throw new IllegalArgumentException("Cannot create view holder for unknown type");
        }
    }

    @Override
    public void onBindViewHolder(final AttendeesCalendarAccessViewHolder holder, int position) {

        int type = getItemViewType(position);
        switch (type) {
            case HEADER_VIEW_TYPE:
                // The label depends on the position and on whether the with-access group exists;
                // see bindHeaderView.
                holder.bindHeaderView(position, mAttendeesWithAccess.isEmpty());
                break;
            case ITEM_VIEW_TYPE:
                String attendeeEmail;
                String attendeeDisplayName;
                // Position 1 is always the owner row. It is not added to mViewHolderMap, so
                // removeAttendeeItem and image updates never reach it.
                if (position == 1) {
                    attendeeEmail = mAccountOwnerEmail;
                    attendeeDisplayName = mAccountOwnerName;
                } else {
                    // Skip the meeting owner header and item.
                    int attendeeIndex = position - 2;
                    // attendeeIndex counts from the first group header, so that header is index 0
                    // and the first attendee is index 1. Example with 2 with-access and 1
                    // without-access attendee: positions 3 and 4 give indices 1 and 2, which read
                    // with-access entries 0 and 1. Position 5 is the second header. Position 6
                    // gives index 4, and 4 - 2 - 2 = 0 selects the first without-access entry.
                    int additionalHeaderCount = getAdditionalHeaderCount();
                    switch (additionalHeaderCount) {
                        case 0:
                            // This case is technically impossible, but will be left here for good measure.
                            attendeeEmail = null;
                            break;
                        case 1:
                            // With one group, only its header comes before the rows, so index 1
                            // maps to entry 0 of whichever list is non-empty.
                            List<String> attendeesList = !mAttendeesWithAccess.isEmpty() ? mAttendeesWithAccess
                                    : mAttendeesWithoutAccess;
                            attendeeEmail = attendeesList.get(attendeeIndex - 1);
                            break;
                        case 2:
                            // Indices up to the with-access size fall in the first group. The
                            // without-access index also subtracts that size, the first header and
                            // the second header.
                            if (attendeeIndex < mAttendeesWithAccess.size() + 1) {
                                attendeeEmail = mAttendeesWithAccess.get(attendeeIndex - 1);
                            } else {
                                int attendeesWithoutAccessIdx = attendeeIndex - mAttendeesWithAccess.size() - 2;
                                attendeeEmail = mAttendeesWithoutAccess.get(attendeesWithoutAccessIdx);
                            }
                            break;
                        default:
                            attendeeEmail = null;
                    }
                    attendeeDisplayName = mAttendeeNamesMap.get(attendeeEmail);
                    // Records which holder currently shows this email. removeAttendeeItem and
                    // image updates find a row's position only through this map.
                    mViewHolderMap.put(attendeeEmail, holder);
                }
                // The URL may be null when none is known. setImageWithUrl then shows only the
                // letter avatar.
                String attendeeImageUrl = mAttendeesImageUrlMap.get(attendeeEmail);
                holder.bindAttendeeView(attendeeEmail, attendeeDisplayName, attendeeImageUrl, position);
                break;
        }
    }

    @Override
    public void onViewRecycled(AttendeesCalendarAccessViewHolder holder) {
        // A newer holder bound to the same attendee keeps its entry.
        if (mViewHolderMap.get(holder.mAttendeeEmail) == holder) {
            mViewHolderMap.remove(holder.mAttendeeEmail);
        }
        super.onViewRecycled(holder);
    }

    @Override
    public int getItemCount() {
        // The meeting owner header and the meeting owner item are always shown.
        int itemCount = 2;
        // Example: 2 with-access and 1 without-access attendee give 2 + 3 + 1 + 2 = 8 rows, with
        // the warning label last at position 7.
        itemCount += mAttendeesWithAccess.size() + mAttendeesWithoutAccess.size();
        // Add the warning label, plus a header for each non-empty group of attendees.
        itemCount += 1 + getAdditionalHeaderCount();
        return itemCount;
    }

    private int getAdditionalHeaderCount() {
        boolean hasAttendeesWithAccess = !mAttendeesWithAccess.isEmpty();
        boolean hasAttendeesWithoutAccess = !mAttendeesWithoutAccess.isEmpty();
        // Returns 0, 1 or 2. With both lists empty, only the owner header, owner row and warning
        // label remain.
        return (hasAttendeesWithAccess ? 1 : 0) + (hasAttendeesWithoutAccess ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // The last item is always the warning label.
        if (position == getItemCount() - 1) {
            return WARNING_LABEL_VIEW_TYPE;
        }
        // Position 2 is the header of the first non-empty group.
        if (position == 0 || position == 2) {
            return HEADER_VIEW_TYPE;
        }
        // When both groups are present, the header for attendees without access follows the attendees with access.
        if (!mAttendeesWithAccess.isEmpty() && !mAttendeesWithoutAccess.isEmpty()
                && position == mAttendeesWithAccess.size() + 2 + 1) {
            return HEADER_VIEW_TYPE;
        }
        return ITEM_VIEW_TYPE;
    }

    /**
     * Replaces the names and both lists, then redraws every row. The image URL map is kept, and
     * mViewHolderMap gains entries again as rows rebind.
     */
    void setAttendeeItems(Map<String, String> attendeesNameMap, List<String> attendeesWithAccess, List<String> attendeesWithoutAccess) {
        mAttendeeNamesMap.clear();
        mAttendeesWithAccess.clear();
        mAttendeesWithoutAccess.clear();

        mAttendeeNamesMap.putAll(attendeesNameMap);
        mAttendeesWithAccess.addAll(attendeesWithAccess);
        mAttendeesWithoutAccess.addAll(attendeesWithoutAccess);
        notifyDataSetChanged();
    }

    void removeAttendeeItem(String attendeeEmail) {
        if (!mViewHolderMap.containsKey(attendeeEmail)) {
            // mViewHolderMap is only populated with ViewHolders that have been bound.
            return;
        }
        // When the email's row has never been bound, the method returns early and the lists and
        // names map keep the email.
        boolean isDataListEmpty = false;
        // The holder is kept so its adapter position can be read after the data has changed.
        AttendeesCalendarAccessViewHolder holder = mViewHolderMap.get(attendeeEmail);
        mViewHolderMap.remove(attendeeEmail);
        mAttendeeNamesMap.remove(attendeeEmail);
        // List.remove(Object) drops only the first matching email.
        if (mAttendeesWithAccess.contains(attendeeEmail)) {
            mAttendeesWithAccess.remove(attendeeEmail);
            isDataListEmpty = mAttendeesWithAccess.isEmpty();
        } else if (mAttendeesWithoutAccess.contains(attendeeEmail)) {
            mAttendeesWithoutAccess.remove(attendeeEmail);
            isDataListEmpty = mAttendeesWithoutAccess.isEmpty();
        }
        // Check to see if the removed attendee is the only item in its group, so its header goes too
        if (isDataListEmpty) {
            // A lone row always sits directly below its group header, so starting one position
            // earlier removes the header and the row together. Example: the only without-access
            // row at position 6 removes positions 5 and 6.
            notifyItemRangeRemoved(holder.getAdapterPosition() - 1, 2);
        } else {
            notifyItemRemoved(holder.getAdapterPosition());
        }
    }

    void setAttendeesImageUrlMap(Map<String, String> attendeesImageUrlMap) {
        mAttendeesImageUrlMap.clear();
        mAttendeesImageUrlMap.putAll(attendeesImageUrlMap);
        // Only rows already bound are notified here. Rows bound later read the new map in
        // onBindViewHolder.
        notifyAttendeeImageViewHolders();
    }

    private void notifyAttendeeImageViewHolders() {
        for (String attendee : mViewHolderMap.keySet()) {
            // Bound rows whose email has no entry in the new map are not rebound.
            if (mAttendeesImageUrlMap.containsKey(attendee)) {
                AttendeesCalendarAccessViewHolder holder = mViewHolderMap.get(attendee);
                notifyItemChanged(holder.getAdapterPosition());
            }
        }
    }

    /**
     * Serves all three view types. Only the views of its own type are looked up, so the other view
     * fields stay null and only the matching bind method may be called on it.
     */
    static class AttendeesCalendarAccessViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private Context mContext;
        private int mAvatarImageWidth;
        private int mAvatarImageHeight;
        /**
         * Built once per holder from the ring width and colour resources, then reused for every
         * image load.
         */
        private CircleWithRingsTransform mCircleWithRingsTransform;

        // Key Views
        private ImageView mAttendeeAvatar;
        private TextView mAttendeeNameView;
        private TextView mAttendeeSecondaryInfo;
        private ImageView mAttendeeItemCloseButton;
        private TextView mAttendeeItemChangeButton;
        private TextView mAttendeeHeaderTitle;
        private TextView mAttendeeHeaderSecondaryTitle;


        /**
         * Set by bindAttendeeView. It is read by onClick and by the adapter's onViewRecycled to
         * find this holder's map entry.
         */
        private String mAttendeeEmail;
        private String mAttendeeName;
        private boolean mIsMeetingOwner;
        private Listener mListener;

        AttendeesCalendarAccessViewHolder(View itemView, Context context, Listener listener, int viewType) {
            super(itemView);
            mContext = context;
            mListener = listener;
            switch (viewType) {
                case HEADER_VIEW_TYPE:
                    mAttendeeHeaderTitle = (TextView) itemView.findViewById(R.id.insert_availability_attendee_header_title);
                    mAttendeeHeaderSecondaryTitle = (TextView) itemView.findViewById(R.id.insert_availability_attendee_header_secondary_title);
                    break;
                case ITEM_VIEW_TYPE:
                    mAttendeeAvatar = (ImageView) itemView.findViewById(R.id.insert_availability_attendee_item_avatar);
                    mAttendeeNameView = (TextView) itemView.findViewById(R.id.insert_availability_attendee_item_name);
                    mAttendeeSecondaryInfo = (TextView) itemView.findViewById(R.id.insert_availability_attendee_item_secondary_info);
                    mAttendeeItemCloseButton = (ImageView) itemView.findViewById(R.id.insert_availability_attendee_item_close_button);
                    mAttendeeItemChangeButton = (TextView) itemView.findViewById(R.id.insert_availability_attendee_meeting_owner_change_label);
                    // Both the whole row and its button container go to onClick, which tells them
                    // apart by view id.
                    if (mListener != null) {
                        View buttonContainer = itemView.findViewById(R.id.insert_availability_attendee_item_button_container);
                        buttonContainer.setOnClickListener(this);
                        itemView.setOnClickListener(this);
                    }
                    break;
            }
            // Avatar sizes are read for every view type, including headers that show no avatar.
            mAvatarImageWidth = mContext.getResources().getDimensionPixelSize(R.dimen.contact_image_width);
            mAvatarImageHeight = mContext.getResources().getDimensionPixelSize(R.dimen.contact_image_height);
            mCircleWithRingsTransform = new CircleWithRingsTransform(0, 0, mContext.getResources().getDimensionPixelSize(
                    R.dimen.event_attendee_image_outer_ring_width), ContextCompat.getColor(mContext, R.color.cadet_blue));
        }

        @Override
        public void onClick(View v) {
            if (mListener == null) {
                return;
            }
            // A row click reports the email and name. A button click means change-owner on the
            // owner row and removal on any other row.
            switch(v.getId()) {
                case R.id.insert_availability_attendee_item:
                    mListener.onAttendeeItemClicked(mAttendeeEmail, mAttendeeName);
                    break;
                case R.id.insert_availability_attendee_item_button_container:
                    if (mIsMeetingOwner) {
                        mListener.onMeetingOwnerChangeClicked();
                    } else {
                        mListener.onAttendeeItemRemoved(mAttendeeEmail);
                    }
                    break;
            }
        }

        void bindHeaderView(int position, boolean hasNoAttendeesWithCalendarAccess) {
            // Position 0 is the owner section, and position 2 is the with-access header when that
            // group exists. Every other header gets the no-access label, including position 2 when
            // only the without-access group exists.
            if (position == 0) {
                mAttendeeHeaderTitle.setText(mContext.getString(R.string.insert_availability_attendees_meeting_owner_label).toUpperCase());
                mAttendeeHeaderSecondaryTitle.setText(mContext.getString(R.string.insert_availability_attendees_invitation_owner_label));
                mAttendeeHeaderSecondaryTitle.setVisibility(View.VISIBLE);
            } else if (position == 2 && !hasNoAttendeesWithCalendarAccess) {
                mAttendeeHeaderTitle.setText(mContext.getString(R.string.event_info_attendees_label).toUpperCase());
                mAttendeeHeaderSecondaryTitle.setVisibility(View.GONE);
            } else {
                mAttendeeHeaderTitle.setText(mContext.getString(R.string.insert_availability_attendee_no_calendar_access_label).toUpperCase());
                mAttendeeHeaderSecondaryTitle.setVisibility(View.GONE);
            }
        }

        void bindAttendeeView(String attendeeEmail, String attendeeName, String attendeeImageUrl, int position) {
            // If the position of the attendee view is (first-item +1), it means that that they are the meeting owner and
            // should have the 'change meeting owner' button.
            mAttendeeItemCloseButton.setVisibility(position == 1 ? View.GONE : View.VISIBLE);
            mAttendeeItemChangeButton.setVisibility(position == 1 ? View.VISIBLE : View.GONE);
            // Read by onClick to choose between the change-owner and removal callbacks.
            mIsMeetingOwner = (position == 1);

            mAttendeeEmail = attendeeEmail;
            mAttendeeName = attendeeName;
            // Falls back to the email when the name is null or empty.
            String displayName = TextUtils.isEmpty(attendeeName) ? attendeeEmail : attendeeName;
            mAttendeeNameView.setText(displayName);
            mAttendeeSecondaryInfo.setText(attendeeEmail);
            setImageWithUrl(attendeeImageUrl, attendeeName, attendeeEmail);
        }

        private void setImageWithUrl(String clearbitImageUrl, String displayName, String attendeeEmail) {
            // The letter avatar is built first and handed over as the drawable shown in place of
            // the remote image.
            Bitmap imageBitmap = ImageUtil.getLetterAvatarBitmap(mContext, displayName, attendeeEmail,
                    mAvatarImageWidth, mAvatarImageHeight, R.dimen.contacts_image_default_letter_text_size,
                    R.dimen.event_attendee_image_outer_ring_width, R.color.cadet_blue, 0, 0);
            BitmapDrawable bitmapDrawable = new BitmapDrawable(mContext.getResources(), imageBitmap);
            if (!TextUtils.isEmpty(clearbitImageUrl)) {
                // Example: "img/a.png" becomes "/img/a.png" before it is passed to
                // NetworkUtil.getWebUrl.
                String imageUrl = clearbitImageUrl.startsWith("/") ? clearbitImageUrl : "/" + clearbitImageUrl;
                imageUrl = NetworkUtil.getWebUrl(imageUrl);
                PicassoHelper.loadCircleWithRings(mContext, imageUrl, bitmapDrawable, mAttendeeAvatar, mAvatarImageWidth, mAvatarImageHeight,
                        mCircleWithRingsTransform);
            } else {
                // With no URL, null is passed together with the letter-avatar drawable.
                PicassoHelper.loadCircleWithRings(mContext, null, bitmapDrawable, mAttendeeAvatar, mAvatarImageWidth, mAvatarImageHeight,
                        mCircleWithRingsTransform);
            }
        }
        /**
         * Callbacks are only forwarded to the listener. Taking a row out of the list needs a
         * separate removeAttendeeItem call.
         */
        public interface Listener {
            void onAttendeeItemClicked(String attendeeEmail, String attendeeName);

            void onAttendeeItemRemoved(String attendeeEmail);

            void onMeetingOwnerChangeClicked();
        }
    }
}
