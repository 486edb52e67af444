/*
 * Binds one closest-connection row: name, email, a short rationale, a strength-rating image and a
 * ringed circular avatar. Dimensions and the ring transform are read once in the constructor and
 * reused on every bind. The carousel index and email from the latest bind are kept, so clicks and
 * getEmail refer to the item currently shown. Taps on the avatar and on the horizontal container
 * both reach onClick, which tells them apart by view id and forwards the stored index to the
 * listener.
 */
package com.calvovik.android.contactiq.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.calvovik.android.R;
import com.calvovik.android.contactiq.ContactIQAdapterItem;
import com.calvovik.android.contactiq.closestconnections.ClosestConnectionsItem;
import com.calvovik.android.contactiq.closestconnections.ClosestConnectionsUtils;
import com.calvovik.android.data.network.NetworkUtil;
import com.calvovik.android.ui.CircleWithRingsTransform;
import com.calvovik.android.ui.PicassoHelper;
import com.calvovik.android.utils.ImageUtil;

public class ClosestConnectionsItemViewHolder extends AbstractContactIQPropertyViewHolder implements View.OnClickListener {

    private ImageView mIcon;
    private ImageView mStrengthRating;
    private TextView mNameLabel;
    private TextView mEmailLabel;
    private TextView mShortRationalLabel;
    
    private Context mContext;
    private ClosestConnectionsItemListener mListener;
    
    /**
     * Pixel sizes used both for drawing the letter avatar and as the target size passed to
     * PicassoHelper.
     */
    private int mContactImageWidth;
    private int mContactImageHeight;
    /**
     * Built once and shared by every bind of this holder; its ring width and color match those
     * given to the letter avatar.
     */
    private CircleWithRingsTransform mCircleWithRingsTransform;
    
    /**
     * Taken from the item rather than from the adapter position, and passed to the listener
     * unchanged.
     */
    private int mCarouselIndex;
    private String mEmail;

    public ClosestConnectionsItemViewHolder(View view, Context context, ClosestConnectionsItemListener listener, boolean showBottomDivider) {
        super(view);
        mContext = context;
        mListener = listener;
        mIcon = (ImageView) view.findViewById(R.id.closest_connection_item_avatar);
        mStrengthRating = (ImageView) view.findViewById(R.id.closest_connection_item_strength_rating);
        mNameLabel = (TextView) view.findViewById(R.id.closest_connection_item_name);
        mEmailLabel = (TextView) view.findViewById(R.id.closest_connection_item_email);
        mShortRationalLabel = (TextView) view.findViewById(R.id.closest_connection_item_short_rationale);

        // Both clickable views share this holder as their listener, so onClick must check the view
        // id.
        mIcon.setOnClickListener(this);
        view.findViewById(R.id.closest_connection_horizontal_container).setOnClickListener(this);
        // Divider visibility is fixed when the holder is created and does not change on later
        // binds.
        view.findViewById(R.id.closest_connection_item_bottom_divider)
                .setVisibility(showBottomDivider ? View.VISIBLE : View.GONE);

        mContactImageWidth = mContext.getResources().getDimensionPixelSize(R.dimen.contact_image_width);
        mContactImageHeight = mContext.getResources().getDimensionPixelSize(R.dimen.contact_image_height);
        mCircleWithRingsTransform = new CircleWithRingsTransform(0,
                0,
                mContext.getResources().getDimensionPixelSize(R.dimen.event_attendee_image_outer_ring_width),
                ContextCompat.getColor(mContext, R.color.cadet_blue));
    }

    @Override
    public void bind(ContactIQAdapterItem adapterItem, boolean isLast) {
        ClosestConnectionsItem item = adapterItem.getClosestConnectionsItem();
        mEmail = item.getEmail();
        mCarouselIndex = item.getCarouselIndex();

        mNameLabel.setText(item.getName());
        mEmailLabel.setText(mEmail);
        String shortRational = item.getNormalizedConnectionDTO().getShortRationale();

        // Example: ": works with you" loses every ": " occurrence, is trimmed, and becomes "Works
        // with you"; rationales without the leading ": " are shown as they are.
        if (!TextUtils.isEmpty(shortRational) && shortRational.startsWith(": ")) {
            shortRational = shortRational.replace(": ", "").trim();
            if (!TextUtils.isEmpty(shortRational)) {
                // The first character is uppercased with the default locale's rules.
                shortRational = shortRational.substring(0, 1).toUpperCase() + shortRational.substring(1);
            }
        }

        mShortRationalLabel.setText(shortRational);
        setImageWithUrl(item.getImageUrl(), item.getName(), mEmail);
        // The rating image is driven by the normalized score of the same connection DTO that
        // supplies the rationale.
        ClosestConnectionsUtils.setClosestConnectionStrength(mContext, mStrengthRating, item.getNormalizedConnectionDTO().getNormalizedScore());

        // If last item, use rounded bottom corners
        itemView.setBackground(ContextCompat.getDrawable(mContext, isLast ?
                R.drawable.selector_shape_bordered_rounded_bottom_corners_rect_white_background :
                R.drawable.selector_shape_bordered_left_right_rect_white_background));
    }

    @Override
    public void onClick(View v) {
        // Without a listener, taps on both views are ignored.
        if (mListener == null) {
            return;
        }

        int id = v.getId();
        if (id == R.id.closest_connection_horizontal_container) {
            mListener.onViewConnectionClicked(mCarouselIndex);
        } else if (id == R.id.closest_connection_item_avatar) {
            mListener.onClosestConnectionContactPhotoClicked(mCarouselIndex);
        }
    }

    /**
     * The letter avatar is built on every call and handed to PicassoHelper in both branches; only
     * the URL argument differs.
     */
    private void setImageWithUrl(String imageUrl, String name, String email) {
        Bitmap letterAvatarBitmap = ImageUtil.getLetterAvatarBitmap(mContext,
                name,
                email,
                mContactImageWidth,
                mContactImageHeight,
                R.dimen.contacts_image_default_letter_text_size,
                R.dimen.event_attendee_image_outer_ring_width,
                R.color.cadet_blue,
                0,
                0);
        BitmapDrawable letterAvatar = new BitmapDrawable(mContext.getResources(), letterAvatarBitmap);

        if (!TextUtils.isEmpty(imageUrl)) {
            // Ensure relative url begins with "/".
            if (!imageUrl.startsWith("/")) {
                imageUrl = "/" + imageUrl;
            }
            String contactImageUrl = NetworkUtil.getWebUrl(imageUrl);
            PicassoHelper.loadCircleWithRings(mContext,
                    contactImageUrl,
                    letterAvatar,
                    mIcon,
                    mContactImageWidth,
                    mContactImageHeight,
                    mCircleWithRingsTransform);
        } else {
            // An empty or null URL is passed as null together with the same letter avatar.
            PicassoHelper.loadCircleWithRings(mContext,
                    null,
                    letterAvatar,
                    mIcon,
                    mContactImageWidth,
                    mContactImageHeight,
                    mCircleWithRingsTransform);
        }
    }

    /**
     * Email from the latest bind; null before the first bind.
     */
    public String getEmail() {
        return mEmail;
    }
}
