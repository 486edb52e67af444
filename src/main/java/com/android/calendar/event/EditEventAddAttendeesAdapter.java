/*
 * Feeds a RecyclerView with one row per attendee email, showing a name, the email and an avatar,
 * with an optional remove button. Order comes from an email list kept alongside an
 * email-to-attendee map; rows are appended through setAttendeeItems and dropped through
 * removeAttendeeItem with matching insert and remove notifications. Each bound holder is
 * remembered per email, so a later image-URL update refreshes only rows on screen that gained a
 * URL. The holder reports row clicks and remove clicks to a listener, and shows the remove button
 * to the organizer or for attendees not in the saved set.
 */
package com.android.calendar.event;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.android.calendar.CalendarEventModel;
import com.calvovik.android.R;
import com.calvovik.android.data.network.NetworkUtil;
import com.calvovik.android.ui.CircleWithRingsTransform;
import com.calvovik.android.ui.PicassoHelper;
import com.calvovik.android.utils.ImageUtil;
import com.calvovik.android.utils.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EditEventAddAttendeesAdapter extends RecyclerView.Adapter<EditEventAddAttendeesAdapter.AttendeesViewHolder> {

    /**
     * Image path per email; replaced as a whole by setAttendeesImageUrlMap and read on every bind.
     */
    private Map<String, String> mAttendeesImageUrlMap = new HashMap<>();
    /**
     * Holder currently bound for each email, filled on bind and cleared on recycle or removal;
     * used to find rows to refresh and to gate removal.
     */
    private Map<String, AttendeesViewHolder> mViewHolderMap = new HashMap<>();
    private Map<String, CalendarEventModel.Attendee> mAttendeesMap = new LinkedHashMap<>();
    /**
     * Row order: position N shows the email at index N, looked up in mAttendeesMap for its name.
     */
    private List<String> mAttendeeEmailList = new ArrayList<>();
    /**
     * Emails already saved on the event; the same set instance is shared with every holder to
     * decide remove-button visibility.
     */
    private Set<String> mSavedAttendees = new HashSet<>();
    private Context mContext;
    private AttendeesViewHolder.Listener mListener;
    private boolean mIsOrganizer;

    /**
     * Copies the given map and saved set, so later changes to the caller's collections do not
     * reach the adapter. Rows start in the iteration order of the given map's keys.
     */
    EditEventAddAttendeesAdapter(Context context, AttendeesViewHolder.Listener listener,
        Map<String, CalendarEventModel.Attendee> attendeesMap, Set<String> savedAttendees, boolean isOrganizer) {
        mContext = context;
        mListener = listener;
        mAttendeesMap.putAll(attendeesMap);
        mAttendeeEmailList.addAll(attendeesMap.keySet());
        mSavedAttendees.addAll(savedAttendees);
        mIsOrganizer = isOrganizer;
    }

    @Override
    public AttendeesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(
            R.layout.insert_availability_attendee_item, parent, false);
        return new AttendeesViewHolder(view, mContext, mListener, mSavedAttendees, mIsOrganizer);
    }

    @Override
    public void onBindViewHolder(AttendeesViewHolder holder, int position) {
        String email = mAttendeeEmailList.get(position);
        CalendarEventModel.Attendee attendee = mAttendeesMap.get(email);
        // Records this holder under the email so image updates and removals can find the row while
        // it is bound.
        mViewHolderMap.put(email, holder);
        holder.bindAttendeeView(email, attendee.mName, mAttendeesImageUrlMap.get(email));
    }

    @Override
    public void onViewRecycled(AttendeesViewHolder holder) {
        // A recycled holder is forgotten for its email when it is still the one mapped there, so
        // the email no longer points at a holder that may be rebound to another row.
        if (mViewHolderMap.get(holder.mAttendeeEmail) == holder) {
            mViewHolderMap.remove(holder.mAttendeeEmail);
        }
        super.onViewRecycled(holder);
    }

    @Override
    public int getItemCount() {
        return mAttendeeEmailList.size();
    }

    /**
     * Appends only emails that are non-empty and not already present, each at the end with its own
     * insert notice. For example, with 3 rows and 2 new emails, they land at positions 3 and 4.
     */
    void setAttendeeItems(Map<String, CalendarEventModel.Attendee> attendeesMap) {
        for (String email : attendeesMap.keySet()) {
            if (!TextUtils.isEmpty(email) && !mAttendeesMap.containsKey(email)) {
                mAttendeesMap.put(email, attendeesMap.get(email));
                mAttendeeEmailList.add(email);
                notifyItemInserted(mAttendeeEmailList.size() - 1);
            }
        }
    }

    /**
     * Only acts for an email whose row currently has a bound holder; for other emails the attendee
     * stays in the lists.
     */
    void removeAttendeeItem(String email) {
        if (mViewHolderMap.containsKey(email)) {
            int position = mAttendeeEmailList.indexOf(email);
            mViewHolderMap.remove(email);
            mAttendeesMap.remove(email);
            mAttendeeEmailList.remove(email);
            // The position is read from the email list before the lists were updated.
            notifyItemRemoved(position);
        }
    }

    void setAttendeesImageUrlMap(Map<String, String> attendeesImageUrlMap) {
        // The previous URLs are cleared first, so an email missing from the new map binds with no
        // URL and gets the letter avatar.
        mAttendeesImageUrlMap.clear();
        mAttendeesImageUrlMap.putAll(attendeesImageUrlMap);
        notifyAttendeeImageViewHolders();
    }

    private void notifyAttendeeImageViewHolders() {
        // Only emails with a bound holder and an entry in the new map are refreshed; all other
        // rows pick up the new URL when they are next bound.
        for (String email : mViewHolderMap.keySet()) {
            if (mAttendeesImageUrlMap.containsKey(email)) {
                AttendeesViewHolder holder = mViewHolderMap.get(email);
                notifyItemChanged(holder.getAdapterPosition());
            }
        }
    }

    /**
     * Binds one attendee row and remembers its email and name so clicks can report them to the
     * listener.
     */
    static class AttendeesViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private Context mContext;
        private ImageView mAttendeeAvatar;
        private TextView mAttendeeNameView;
        private TextView mAttendeeSecondaryInfo;
        private String mAttendeeEmail;
        private String mAttendeeName;
        private Listener mListener;
        private View mAttendeeRemoveButton;
        private Set<String> mSavedAttendees;
        private boolean mIsOrganizer;
        private int mAvatarImageWidth;
        private int mAvatarImageHeight;
        private CircleWithRingsTransform mCircleWithRingsTransform;

        public interface Listener {
            void onAttendeeItemClicked(String email, String name);

            void onAttendeeItemRemoved(String email);
        }

        AttendeesViewHolder(View itemView, Context context, Listener listener,
            Set<String> savedAttendees, boolean isOrganizer) {
            super(itemView);
            mContext = context;
            mListener = listener;
            mAttendeeAvatar = itemView.findViewById(R.id.insert_availability_attendee_item_avatar);
            mAttendeeNameView = itemView.findViewById(R.id.insert_availability_attendee_item_name);
            mAttendeeSecondaryInfo = itemView.findViewById(R.id.insert_availability_attendee_item_secondary_info);
            // The meeting-owner change label in the shared row layout is always hidden for this
            // list.
            itemView.findViewById(R.id.insert_availability_attendee_meeting_owner_change_label)
                .setVisibility(View.GONE);
            mAttendeeRemoveButton = itemView.findViewById(R.id.insert_availability_attendee_item_button_container);
            mSavedAttendees = savedAttendees;
            mIsOrganizer = isOrganizer;
            itemView.setOnClickListener(this);
            mAvatarImageWidth = mContext.getResources().getDimensionPixelSize(R.dimen.contact_image_width);
            mAvatarImageHeight = mContext.getResources().getDimensionPixelSize(R.dimen.contact_image_height);
            // Transparent circle with an outer ring sized from dimens and coloured cadet blue,
            // applied to loaded avatar images.
            mCircleWithRingsTransform = new CircleWithRingsTransform(0.0f, Color.TRANSPARENT,
                mContext.getResources().getDimensionPixelSize(R.dimen.event_attendee_image_outer_ring_width),
                ContextCompat.getColor(mContext, R.color.cadet_blue));
        }

        // Handles clicks on the attendee card and on its remove button
        @Override
        public void onClick(View v) {
            // Without a listener, clicks do nothing; bindAttendeeView also leaves the remove
            // button untouched in that case.
            if (mListener == null) {
                return;
            }
            int id = v.getId();
            if (id == R.id.insert_availability_attendee_item) {
                mListener.onAttendeeItemClicked(mAttendeeEmail, mAttendeeName);
            } else if (id == R.id.insert_availability_attendee_item_button_container) {
                mListener.onAttendeeItemRemoved(mAttendeeEmail);
            }
        }

        void bindAttendeeView(String email, String attendeeName, String imageUrl) {
            mAttendeeEmail = email;
            mAttendeeName = attendeeName;
            mAttendeeNameView.setText(StringUtil.firstNonEmpty(attendeeName, email));
            mAttendeeSecondaryInfo.setText(email);
            setImageWithUrl(imageUrl, attendeeName, email);
            if (mListener != null) {
                // The organizer may remove anyone, while others may only remove attendees not yet
                // saved. For example, a non-organizer sees the button for a newly added email but
                // not for one in the saved set.
                if (mIsOrganizer || !mSavedAttendees.contains(mAttendeeEmail)) {
                    mAttendeeRemoveButton.setVisibility(View.VISIBLE);
                    mAttendeeRemoveButton.setOnClickListener(this);
                } else {
                    mAttendeeRemoveButton.setVisibility(View.GONE);
                }
            }
        }

        private void setImageWithUrl(String imageUrl, String attendeeName, String attendeeEmail) {
          // A letter avatar built from the name and email is used as the placeholder, so a row
          // shows something before or without a loaded image.
          Bitmap letterAvatar = ImageUtil.getLetterAvatarBitmap(mContext, attendeeName, attendeeEmail, mAvatarImageWidth,
              mAvatarImageHeight, R.dimen.contacts_image_default_letter_text_size,
              R.dimen.event_attendee_image_outer_ring_width, R.color.cadet_blue, Color.TRANSPARENT,
              Color.TRANSPARENT);
          BitmapDrawable placeholder = new BitmapDrawable(mContext.getResources(), letterAvatar);
          if (!TextUtils.isEmpty(imageUrl)) {
            // A leading slash is added when missing, so "img/a.png" becomes "/img/a.png" before
            // the web URL is built from it.
            String webUrl = NetworkUtil.getWebUrl(imageUrl.startsWith("/") ? imageUrl : "/" + imageUrl);
            PicassoHelper.loadCircleWithRings(mContext, webUrl, placeholder, mAttendeeAvatar,
                mAvatarImageWidth, mAvatarImageHeight, mCircleWithRingsTransform);
          } else {
            // With no image path, the loader is still called with a null URL and the letter
            // placeholder, using the same size and ring transform.
            PicassoHelper.loadCircleWithRings(mContext, null, placeholder, mAttendeeAvatar,
                mAvatarImageWidth, mAvatarImageHeight, mCircleWithRingsTransform);
          }
        }
    }
}
