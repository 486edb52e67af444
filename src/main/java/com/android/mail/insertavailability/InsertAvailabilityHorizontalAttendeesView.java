/*
 * Renders one labelled horizontal row of round attendee avatars, each drawn as a letter
 * placeholder with a white outer ring and a coloured inner ring, then replaced by the remote photo
 * when a URL is known. Callers inflate the row, then set the title and divider, and then add
 * avatars one at a time or from a name map. Avatars added from a map are clickable, tagged with
 * the attendee email and dimmed when that email is in the hidden set. Ring colour comes from the
 * shared palette below, indexed by position, unless the avatar is the owner's or random colours
 * are off.
 */
package com.android.mail.insertavailability;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.calvovik.android.R;
import com.calvovik.android.data.network.NetworkUtil;
import com.calvovik.android.ui.CircleWithRingsTransform;
import com.calvovik.android.ui.PicassoHelper;
import com.calvovik.android.utils.ImageUtil;

import java.util.Map;
import java.util.Set;

/* Represents the attendee view for one section(eg: Attendee with calendar access or without access, PendingInvites,
** unvalidated emails.
*/

public class InsertAvailabilityHorizontalAttendeesView extends RelativeLayout {

    /**
     * Palette shared with InsertAvailabilityLoader so a position maps to the same colour resource
     * in both; positions wrap modulo its 11 entries, so position 11 reuses calendar_color_1.
     */
    protected static final int[] COLORS = new int[] {
            R.color.calendar_color_1,
            R.color.calendar_color_2,
            R.color.calendar_color_3,
            R.color.calendar_color_4,
            R.color.calendar_color_5,
            R.color.calendar_color_6,
            R.color.calendar_color_7,
            R.color.calendar_color_8,
            R.color.calendar_color_9,
            R.color.calendar_color_10,
            R.color.calendar_color_11,
    };

    private TextView mLabel;
    private Context mContext;
    private LinearLayout mHorizontalLayoutContainer;
    private int mPaddingSmall;
    private int mPaddingMedium;
    private View mDivider;
    private int mAvatarImageWidth;
    private int mAvatarImageHeight;

    /**
     * Only a code-built constructor exists, so init never receives XML attributes.
     */
    public InsertAvailabilityHorizontalAttendeesView(Context context) {
        super(context);
        init(context, null);
    }

    /**
     * Inflates the row layout into this view and caches its child views and pixel sizes; every
     * other instance method depends on these fields being set here first.
     */
    private void init(Context context, AttributeSet attrs) {
        inflate(context, R.layout.insert_availability_horizontal_attendees_item, this);
        mContext = context;

        mHorizontalLayoutContainer = (LinearLayout)
                findViewById(R.id.insert_availability_horizontal_attendee_item_linear_layout);
        mLabel = (TextView)
                findViewById(R.id.insert_availability_horizontal_attendee_item_label);
        mDivider = findViewById(R.id.insert_availability_horizontal_attendee_item_divider);
        mPaddingSmall = mContext.getResources().getDimensionPixelSize(R.dimen.padding_small);
        mPaddingMedium = mContext.getResources().getDimensionPixelSize(R.dimen.padding_medium);
        mAvatarImageWidth = mContext.getResources().getDimensionPixelSize(
                R.dimen.contact_image_width);
        mAvatarImageHeight = mContext.getResources().getDimensionPixelSize(
                R.dimen.contact_image_height);
    }

    public void setTitle(String title) {
        mLabel.setText(title);
    }

    // Whether there is going to be another horizontal list of attendee below the current list.
    public void setDividerVisible(boolean visibility) {
        // GONE rather than INVISIBLE, so a hidden divider takes no space under the last row.
        mDivider.setVisibility(visibility ? VISIBLE : GONE);
    }

    /**
     * Hidden attendees stay on screen at 40% opacity instead of being removed, so they can be
     * tapped again to show them.
     */
    public static void setAttendeeImageAlpha(View view,
                                             boolean attendeeVisibility) {
        if (attendeeVisibility) {
            view.setAlpha(1f);
        }
        else {
            view.setAlpha(0.4f);
        }
    }

    /**
     * Adds one avatar with no click listener, tag or id, so it cannot toggle visibility; isOwner
     * overrides the colour choice.
     */
    public void addAttendeeToView(String attendeeEmail, String attendeeName, String attendeeImage,
                                  int index, boolean isColorRandom, boolean isOwner) {

        ImageView imageView = new ImageView(mContext);
        imageView.setPaddingRelative(mPaddingMedium, 0, mPaddingMedium, mPaddingSmall);
        setImageWithUrl(attendeeEmail, attendeeName, attendeeImage, imageView,
                index, isColorRandom, isOwner);
        mHorizontalLayoutContainer.addView(imageView);
    }

    public void addAttendeesToView(Map<String, String> attendeeMap,
                                   Map<String, String> attendeesImageUrlMap,
                                   Set<String> invisibleCalendars,
                                   View.OnClickListener listener,
                                   int index, boolean isColorRandom) {
        // Avatars appear in the map's iteration order, and colours follow that same order.
        for (Map.Entry<String, String> attendeePair : attendeeMap.entrySet()) {
            String attendeeEmail = attendeePair.getKey();
            String attendeeName = attendeePair.getValue();
            String userImageUrl = attendeesImageUrlMap.get(attendeeEmail);
            ImageView imageView = new ImageView(mContext);
            imageView.setPaddingRelative(mPaddingMedium, 0, mPaddingMedium, mPaddingSmall);
            // The email tag and the shared toggle id let a single listener tell which attendee was
            // tapped.
            imageView.setOnClickListener(listener);
            imageView.setTag(attendeeEmail);
            imageView.setId(R.id.toggle_attendee_visibility);
            // An attendee is drawn at full opacity unless its email is in the hidden set.
            boolean isVisibleBefore = !invisibleCalendars.contains(attendeeEmail);
            InsertAvailabilityHorizontalAttendeesView.setAttendeeImageAlpha(imageView,
                    isVisibleBefore);
            setImageWithUrl(attendeeEmail, attendeeName, userImageUrl, imageView, index,
                    isColorRandom, false);
            mHorizontalLayoutContainer.addView(imageView);
            // Advances only this local copy, so each following avatar takes the next palette
            // colour; the caller's index is not changed.
            index ++;
        }
    }

    /**
     * Chooses a colour resource in priority order: owner colour, then the palette slot for index
     * (e.g. index 13 gives 13 % 11 = 2, calendar_color_3), then cadet blue. It builds a
     * letter-avatar placeholder and a ring transform in that colour and hands both to
     * PicassoHelper.
     */
    private void setImageWithUrl(String attendeeEmail, String attendeeName, String attendeeImage,
                                 ImageView imageView,
                                 int index, boolean isColorRandom, boolean isOwner) {
        String userImageUrl = attendeeImage;
        int color;
        if (isOwner) {
            color = R.color.insert_availability_color_owner;
        }
        else if (isColorRandom) {
                color = COLORS[index % COLORS.length];
            }
            else {
                color = R.color.cadet_blue;
            }
        // The letter avatar is built from name and email and serves as the placeholder while a
        // photo loads, or as the final image when there is no URL.
        Bitmap previewAvatarBitmap = ImageUtil.getLetterAvatarBitmap(mContext, attendeeName,
            attendeeEmail, mAvatarImageWidth, mAvatarImageHeight,
                R.dimen.contacts_image_default_letter_text_size,
                R.dimen.event_attendee_image_outer_ring_width_medium, color, 0, 0);
        BitmapDrawable previewAvatarDrawable = new BitmapDrawable(mContext.getResources(),
                previewAvatarBitmap);
        // Outer white ring and inner ring in the chosen colour; the colour resource id is resolved
        // here with ContextCompat.
        CircleWithRingsTransform newTransform = new CircleWithRingsTransform(
                mContext.getResources().getDimensionPixelSize(
                        R.dimen.event_attendee_image_outer_ring_width),
                Color.WHITE, mContext.getResources().getDimensionPixelSize(
                        R.dimen.event_attendee_image_outer_ring_width_medium),
                ContextCompat.getColor(mContext, color));

        // Null or empty URLs skip the network path and load null, which leaves only the
        // placeholder.
        if(!TextUtils.isEmpty(userImageUrl)) {

            // A relative path is given a leading slash before NetworkUtil.getWebUrl builds the
            // full URL, e.g. "img/a.png" becomes "/img/a.png".
            if (!userImageUrl.startsWith("/")) {
                userImageUrl = "/" + userImageUrl;
            }
            userImageUrl = NetworkUtil.getWebUrl(userImageUrl);
            PicassoHelper.loadCircleWithRings(mContext, userImageUrl,
                    previewAvatarDrawable, imageView, mAvatarImageWidth, mAvatarImageHeight,
                    newTransform
            );
        }
        else {
            PicassoHelper.loadCircleWithRings(mContext, null, previewAvatarDrawable,
                    imageView, mAvatarImageWidth, mAvatarImageHeight, newTransform
            );
        }
    }

}
