/*
 * Shows each address of a conversation as a row with a display name, an email and a circular
 * avatar. The adapter keeps the address list, two optional contact lookup sources and a click
 * listener, and each setter redraws every row. onBindViewHolder hands all of these to the holder's
 * bind, which picks the avatar in turn: an image URL from the ContactIQ source loaded by Picasso,
 * else a contact photo framed in a circle, else a letter tile. A click reports the row's shown
 * name and email with the CRM id and org flag saved by the last bind.
 */
package com.android.mail.browse;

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

import com.android.emailcommon.mail.Address;
import com.android.mail.RIQContactInfo;
import com.android.mail.ui.ContactIQLoaderCallbacks;
import com.android.mail.ui.RIQContactLoaderCallbacks;
import com.calvovik.android.R;
import com.calvovik.android.data.network.NetworkUtil;
import com.calvovik.android.ui.CircleWithRingsTransform;
import com.calvovik.android.utils.ImageUtil;
import com.squareup.picasso.Picasso;

import java.util.Collections;
import java.util.List;

/**
 * Recycler view adapter for Conversation View in mobile. This is used for
 * displaying the participants of the particular conversation. It currently
 * contains the following display elements:
 * <ol>
 * <li>Sender avatar image;</li>
 * <li>Sender name;</li>
 * <li>Sender email address;</li>
 * </ol>
 *
 * @see com.android.mail.browse.RIQConversationPeopleInThreadView
 */
public class RIQConversationPeopleInThreadRecyclerAdapter
        extends RecyclerView.Adapter<RIQConversationPeopleInThreadRecyclerAdapter.PeopleInThreadViewHolder> {

    private Context mContext;
    /**
     * Starts empty so getItemCount returns 0 before setAddressList runs; the setter stores the
     * caller's list itself rather than a copy.
     */
    private List<Address> mAddressList = Collections.emptyList();
    private ContactIQLoaderCallbacks mContactIQLoaderCallbacks;
    private RIQContactLoaderCallbacks mContactLoaderCallbacks;
    private Listener mListener;

    RIQConversationPeopleInThreadRecyclerAdapter(Context context) {
        mContext = context;
    }

    /**
     * Each setter calls notifyDataSetChanged so rows already on screen rebind with the new value;
     * setting all four in a row redraws four times.
     */
    void setContactIQImageSource(ContactIQLoaderCallbacks contactIQLoaderCallbacks) {
        mContactIQLoaderCallbacks = contactIQLoaderCallbacks;
        notifyDataSetChanged();
    }

    void setContactLoaderSource(RIQContactLoaderCallbacks contactLoaderCallbacks) {
        mContactLoaderCallbacks = contactLoaderCallbacks;
        notifyDataSetChanged();
    }

    void setAddressList(List<Address> addressList) {
        mAddressList = addressList;
        notifyDataSetChanged();
    }

    void setListener(Listener listener) {
        mListener = listener;
        notifyDataSetChanged();
    }

    @Override
    public PeopleInThreadViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View root = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.people_in_thread_list_item, parent, false);
        // The adapter's context, not the parent's, reaches the holder, which uses it for
        // resources, the letter tile and Picasso.
        return new PeopleInThreadViewHolder(mContext, root);
    }

    @Override
    public void onBindViewHolder(PeopleInThreadViewHolder holder, int position) {
        Address address = mAddressList.get(position);
        holder.bind(address, mContactIQLoaderCallbacks, mContactLoaderCallbacks, mListener);
    }

    @Override
    public int getItemCount() {
        return mAddressList.size();
    }

    static class PeopleInThreadViewHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener {

        private ImageView mAvatarImage;
        private TextView mName;
        private TextView mEmail;
        private Listener mListener;
        /**
         * Reset on each bind so a recycled holder never reports the CRM id of the row it showed
         * before.
         */
        private String mRIQCrmPersonId;
        /**
         * Static and shared by all holders; 0 means the dimension has not yet been read, so the
         * first bind loads it once.
         */
        private static int sAvatarPhotoSize;
        /**
         * Turned true when a bind sees a ContactIQ source and never set back to false for this
         * holder.
         */
        private boolean mIsSalesforceOrg;
        private Context mContext;
        /**
         * Built lazily on the first URL load and then reused by every holder.
         */
        private static CircleWithRingsTransform sCircleTransform;

        PeopleInThreadViewHolder(Context context, View view) {
            super(view);
            mAvatarImage = (ImageView) view.findViewById(R.id.avatar_image);
            mName = (TextView) view.findViewById(R.id.name);
            mEmail = (TextView) view.findViewById(R.id.email);
            // The holder handles its own row clicks, but forwards them only once bind has stored a
            // listener.
            view.setOnClickListener(this);
            mContext = context;
            mIsSalesforceOrg = false;
        }

        public void bind(Address address, ContactIQLoaderCallbacks contactIQLoaderCallbacks,
                RIQContactLoaderCallbacks contactLoaderCallbacks, Listener listener) {

            // set name and email
            String name = address.getPersonal();
            String email = address.getAddress();
            // Falls back to the email when the personal name is null or empty, so an address with
            // no display name shows its email on both lines.
            mName.setText(TextUtils.isEmpty(name) ? email : name);
            mEmail.setText(email);

            // set image
            if (sAvatarPhotoSize == 0) {
                sAvatarPhotoSize = mContext.getResources().getDimensionPixelSize(
                        R.dimen.contact_image_width);
            }
            Bitmap image = null;
            String imageUrl = null;
            if (contactIQLoaderCallbacks != null) {
                imageUrl = contactIQLoaderCallbacks.getContactIQImageUrl(email);
                mIsSalesforceOrg = true;
            }
            mRIQCrmPersonId = null;
            if (contactLoaderCallbacks != null) {
                RIQContactInfo contactInfo = contactLoaderCallbacks.getContactInfo(email);
                if (contactInfo != null) {
                    image = contactInfo.photo;
                    // Only set when contact info is found. Otherwise it stays null from the
                    // reset above.
                    mRIQCrmPersonId = contactInfo.getCrmId();
                }
            }
            // The letter tile is always built because it is needed both as Picasso's error image
            // and as the last fallback.
            final Bitmap letterTile = ImageUtil.getLetterAvatarBitmap(mContext, name, email,
                    sAvatarPhotoSize, sAvatarPhotoSize, R.dimen.tile_letter_font_size,
                    R.dimen.avatar_border_width, R.color.contact_drawable_border_color,
                    0, 0);
            BitmapDrawable letterDrawable = new BitmapDrawable(mContext.getResources(), letterTile);
            if (imageUrl != null) {
                if (sCircleTransform == null) {
                    float borderSize = mContext.getResources().getDimensionPixelSize(
                            R.dimen.avatar_border_width);
                    int borderColor = ContextCompat.getColor(mContext,
                            R.color.contact_drawable_border_color);
                    sCircleTransform = new CircleWithRingsTransform(borderSize, borderColor,
                            0f, 0);
                }
                // Makes sure the path starts with a slash before it is joined to the web base,
                // e.g. "img/a.png" becomes "/img/a.png".
                if (!imageUrl.startsWith("/")) {
                    imageUrl = "/" + imageUrl;
                }
                String contactImageUrl = NetworkUtil.getWebUrl(imageUrl);
                Picasso.with(mContext)
                        .load(contactImageUrl)
                        .fit()
                        .centerInside()
                        .transform(sCircleTransform)
                        .error(letterDrawable)
                        .noFade()
                        .into(mAvatarImage);
            }else if (contactIQLoaderCallbacks == null && image != null) {
                // A contact photo is used only when no ContactIQ source is set; with a source that
                // returns no URL, the letter tile wins even if a photo exists.
                final Bitmap rounded = ImageUtil.frameBitmapInCircle(mContext, image,
                        R.dimen.avatar_border_width, R.color.contact_drawable_border_color,
                        0, 0);
                mAvatarImage.setImageBitmap(rounded);
            } else {
                // Neither a URL nor a usable photo was found, so the plain letter tile is shown.
                mAvatarImage.setImageBitmap(letterTile);
            }

            // Stored last; a click before any bind does nothing because mListener is still null.
            mListener = listener;
        }

        @Override
        public void onClick(View v) {
            if (mListener != null) {
                // Sends the displayed text, so the name passed is the email whenever the personal
                // name was empty.
                mListener.onPeopleInThreadItemClick(mName.getText().toString(),
                        mEmail.getText().toString(), mRIQCrmPersonId, mIsSalesforceOrg);
            }
        }
    }

    /**
     * Receives row clicks; crmId is null when no contact info matched the email.
     */
    public interface Listener {
        void onPeopleInThreadItemClick(String name, String email, String crmId,
                boolean isSalesforceOrg);
    }
}
