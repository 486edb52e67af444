/*
 * Binds one row of the non-checkable attendee list: an attendee with an avatar, a group header, or
 * the fixed top label. The constructor looks up only the views its view type uses, so
 * bindAdapterItem must receive an item of that same type or it touches null views. bindAdapterItem
 * keeps the item, and onClick later reads its name and email to report taps through Listener.
 */
package com.android.calendar.event;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.calendar.event.model.EventAttendeeAdapterItem;
import com.calvovik.android.R;
import com.calvovik.android.ui.CircleWithRingsTransform;
import com.calvovik.android.ui.PicassoHelper;
import com.calvovik.android.utils.ImageUtil;

public class EventAttendeeViewHolder extends AbstractEventAttendeesViewHolder implements View.OnClickListener {

    private ImageView mIcon;
    private TextView mNameLabel;
    private TextView mEmailLabel;
    private TextView mHeaderTitleLabel;
    private TextView mEmailGuestsLabel;
    private View mOrganizerPill;
    private Context mContext;
    private Listener mListener;
    /**
     * Starts as an empty item so onClick has an object to read even before the first bind.
     */
    private EventAttendeeAdapterItem mAdapterItem = new EventAttendeeAdapterItem();

    private int mContactImageWidth;
    private int mContactImageHeight;
    private CircleWithRingsTransform mCircleWithRingsTransform;

    EventAttendeeViewHolder(Context context, Listener listener, View view, int viewType) {
        super(view);
        mContext = context;
        mListener = listener;

        switch (viewType) {
            case 0: // attendee item
                mIcon = (ImageView) view.findViewById(R.id.event_attendee_icon);
                mNameLabel = (TextView) view.findViewById(R.id.event_attendee_name);
                mEmailLabel = (TextView) view.findViewById(R.id.event_attendee_secondary_info);
                mOrganizerPill = view.findViewById(R.id.event_attendee_organizer_pill);

                // Only attendee rows listen on the whole row. The fixed top label listens on its
                // container, and headers take no taps.
                view.setOnClickListener(this);

                // Both sizes feed the letter avatar and the image load in setImageWithUrl.
                mContactImageWidth = mContext.getResources().getDimensionPixelSize(R.dimen.contact_image_width);
                mContactImageHeight = mContext.getResources().getDimensionPixelSize(R.dimen.contact_image_height);

                // Built once per holder and reused for every image this holder loads.
                mCircleWithRingsTransform = new CircleWithRingsTransform(0, 0, mContext.getResources().getDimensionPixelSize(R.dimen.event_attendee_image_outer_ring_width), ContextCompat.getColor(mContext, R.color.cadet_blue));
                break;
            case 1: // header item
                mHeaderTitleLabel = (TextView) view.findViewById(R.id.event_attendee_header_label);
                break;
            case 2: // fixed top label item
                mEmailGuestsLabel = (TextView) view.findViewById(R.id.event_attendees_fixed_top_label);
                View labelContainer = view.findViewById(R.id.event_attendees_fixed_top_label_container);
                labelContainer.setOnClickListener(this);
                break;
        }
    }

    @Override
    public void bindAdapterItem(EventAttendeeAdapterItem adapterItem) {
        mAdapterItem = adapterItem;

        switch (adapterItem.mViewType) {
            case 0: // attendee item
                mNameLabel.setText(mAdapterItem.mAttendeeName);
                mEmailLabel.setText(mAdapterItem.mAttendeeEmail);
                // GONE rather than INVISIBLE, so the pill takes up no space for non-organizers.
                mOrganizerPill.setVisibility(mAdapterItem.mIsOrganizer ? View.VISIBLE : View.GONE);
                // The email address also serves as the image URL handed to the loader.
                String attendeeEmailUrl = mAdapterItem.mAttendeeEmail;
                setImageWithUrl(attendeeEmailUrl, mAdapterItem.mAttendeeName, attendeeEmailUrl);
                break;
            case 1: // header item
                // mHeaderTitle must be non-null here; the adapter supplies an empty string for
                // unknown statuses.
                mHeaderTitleLabel.setText(mAdapterItem.mHeaderTitle.toUpperCase());
                break;
            case 2: // fixed top label item
                mEmailGuestsLabel.setText(mAdapterItem.mFixedTopLabel);
                break;
        }
    }

    private void setImageWithUrl(String email, String name, String url) {
        // A letter avatar drawn from the name and email is built first and passed as the
        // placeholder drawable for the load.
        Bitmap letterAvatarBitmap = ImageUtil.getLetterAvatarBitmap(mContext,
                name, email, mContactImageWidth, mContactImageHeight, R.dimen.contacts_image_default_letter_text_size,
                R.dimen.event_attendee_image_outer_ring_width, R.color.cadet_blue, 0, 0);
        BitmapDrawable bitmapDrawable = new BitmapDrawable(mContext.getResources(), letterAvatarBitmap);
        // An empty URL is passed on as null; either way, the same placeholder, size and transform
        // are used.
        if (!TextUtils.isEmpty(url)) {
            PicassoHelper.loadCircleWithRings(mContext, url, bitmapDrawable, mIcon, mContactImageWidth, mContactImageHeight, mCircleWithRingsTransform);
        } else {
            PicassoHelper.loadCircleWithRings(mContext, null, bitmapDrawable, mIcon, mContactImageWidth, mContactImageHeight, mCircleWithRingsTransform);
        }
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        // Dispatches on the clicked view's id, matching the row and container wired in the
        // constructor. mListener may be null, because the adapter passes in whatever listener it
        // was given.
        switch (viewId) {
            case R.id.event_attendee_item:
                if (mListener != null) {
                    mListener.onAttendeeClicked(mAdapterItem.mAttendeeName, mAdapterItem.mAttendeeEmail);
                }
                break;
            case R.id.event_attendees_fixed_top_label_container:
                if (mListener != null) {
                    mListener.onEmailGuestsClicked();
                }
                break;
        }
    }

    /**
     * Callbacks for taps on the top label and on attendee rows; a row tap reports the attendee's
     * displayed name and email.
     */
    interface Listener {
        void onEmailGuestsClicked();

        void onAttendeeClicked(String attendeeNameStr, String attendeeEmailStr);
    }
}
