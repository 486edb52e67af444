/*
 * Renders one carousel card for a single closest connection, pairing the app user's avatar and
 * first name with the connection's avatar, first name, strength bucket and long rationale text.
 * newInstance stores five values as arguments and onCreate reads them back. getViewsToBeAdded
 * inflates the card, wires the clicks, reads image sizes and builds the ring transform, and only
 * then calls updateUI to fill the views. onClick dispatches on view id: it opens the connection's
 * profile, dismisses the hosting dialog, or starts an email compose.
 */
package com.calvovik.android.contactiq.closestconnections;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.android.mail.compose.RIQComposeActivity;
import com.calvovik.android.R;
import com.calvovik.android.carousel.CarouselFragment;
import com.calvovik.android.contactiq.ContactIQActivity;
import com.calvovik.android.data.model.NormalizedConnectionDTO;
import com.calvovik.android.data.network.NetworkUtil;
import com.calvovik.android.ui.CircleWithRingsTransform;
import com.calvovik.android.ui.PicassoHelper;
import com.calvovik.android.utils.ImageUtil;
import com.calvovik.tracking.TrackingClient;

import java.util.ArrayList;
import java.util.List;

public class ClosestConnectionsCarouselFragment extends CarouselFragment implements View.OnClickListener {

    /**
     * View references set in getViewsToBeAdded and filled by updateUI; they stay null until the
     * card is inflated.
     */
    private ImageView mContactIQAvatar;
    private TextView mContactIQNameLabel;
    private ImageView mClosestConnectionAvatar;
    private ImageView mClosestConnectionStrengthBar;
    private TextView mClosestConnectionNameLabel;
    private TextView mClosestConnectionStrengthLabel;
    private TextView mClosestConnectionLongRationale;

    /**
     * Read from the arguments in onCreate. Either image URL may be null or empty.
     */
    private String mContactIQEmail;
    private String mContactIQName;
    private String mContactIQImageUrl;
    private String mClosestConnectionImageUrl;

    /**
     * Pixel sizes from dimension resources. They set the letter-avatar bitmap size and are also
     * the target size when loading remote images.
     */
    private int mContactImageWidth;
    private int mContactImageHeight;
    /**
     * A single ring transform shared by every avatar load on this card.
     */
    private CircleWithRingsTransform mCircleWithRingsTransform;
    private NormalizedConnectionDTO mClosestConnection;

    /**
     * Create an instance of {@link ClosestConnectionsCarouselFragment}.
     *
     * @param contactIQEmail         {@link String} EmailQuery of THE ContactIQ user
     * @param contactIQName          {@link String} Name of THE ContactIQ user
     * @param contactIQImageUrl      {@link String} ImageUrl of THE ContactIQ user
     * @param closestConnection      {@link NormalizedConnectionDTO} for which we
     *                               need to show {@link ClosestConnectionsCarouselFragment}
     * @param closestConnectionImage {@link String} ImageUrl of closestConnection
     * @return ClosestConnectionsCarouselFragment.
     */
    public static ClosestConnectionsCarouselFragment newInstance(String contactIQEmail, String contactIQName,
                                                                 String contactIQImageUrl,
                                                                 NormalizedConnectionDTO closestConnection,
                                                                 String closestConnectionImage) {
        ClosestConnectionsCarouselFragment fragment = new ClosestConnectionsCarouselFragment();
        Bundle args = new Bundle(5);
        // These keys are private to this class and only need to match onCreate. The single
        // connection is stored under closest_connections_list and its image URL under
        // contact_iq_image_urls, although each key holds one value.
        args.putString("contact_iq_email", contactIQEmail);
        args.putString("contact_iq_name", contactIQName);
        args.putString("contact_iq_image_url", contactIQImageUrl);
        args.putParcelable("closest_connections_list", closestConnection);
        args.putString("contact_iq_image_urls", closestConnectionImage);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // updateUI reads mClosestConnection without a null check, so this fragment needs the
        // arguments that newInstance sets.
        if (args != null) {
            mContactIQEmail = args.getString("contact_iq_email");
            mContactIQName = args.getString("contact_iq_name");
            mContactIQImageUrl = args.getString("contact_iq_image_url");
            mClosestConnection = args.getParcelable("closest_connections_list");
            mClosestConnectionImageUrl = args.getString("contact_iq_image_urls");
        }
    }

    @Override
    public List<View> getViewsToBeAdded(LayoutInflater inflater, ViewGroup container) {
        // Capacity 1, since this carousel item is a single card view.
        List<View> viewList = new ArrayList<>(1);
        //inflates the view ,which to be shown as carousel item.
        View closestConnectionView = inflater.inflate(R.layout.fragment_closest_connection_card, container, false);

        // Every clickable child routes to onClick, which tells them apart by view id.
        mContactIQAvatar = closestConnectionView.findViewById(R.id.closest_connection_contact_iq_user_avatar);
        mContactIQNameLabel = closestConnectionView.findViewById(R.id.closest_connection_contact_name);
        mContactIQAvatar.setOnClickListener(this);
        mContactIQNameLabel.setOnClickListener(this);

        mClosestConnectionAvatar = closestConnectionView.findViewById(R.id.closest_connection_person_avatar);
        mClosestConnectionStrengthBar = closestConnectionView.findViewById(R.id.closest_connection_strength_bar);
        mClosestConnectionNameLabel = closestConnectionView.findViewById(R.id.closest_connection_connection_name);
        mClosestConnectionStrengthLabel = closestConnectionView.findViewById(R.id.closest_connection_strength_label);
        mClosestConnectionLongRationale = closestConnectionView.findViewById(R.id.closest_connection_long_rationale);

        // The view-profile and email labels are not kept in fields; they are only wired for
        // clicks.
        View closestConnectionViewProfileTextView = closestConnectionView
                .findViewById(R.id.closest_connection_view_profile_label);
        View closestConnectionEMailTextView = closestConnectionView
                .findViewById(R.id.closest_connection_email_label);

        closestConnectionViewProfileTextView.setOnClickListener(this);
        closestConnectionEMailTextView.setOnClickListener(this);
        mContactIQAvatar.setOnClickListener(this);
        mContactIQNameLabel.setOnClickListener(this);
        mClosestConnectionAvatar.setOnClickListener(this);
        mClosestConnectionNameLabel.setOnClickListener(this);

        // add the view to a viewList.
        viewList.add(closestConnectionView);
        // getContext() is used without a null check, so this runs only while the fragment is
        // attached.
        final Context context = getContext();
        // The sizes and the transform are set before updateUI because setImageWithUrl reads all
        // three.
        mContactImageWidth = context.getResources()
                .getDimensionPixelSize(R.dimen.closest_connection_card_contact_image_width);
        mContactImageHeight = context.getResources()
                .getDimensionPixelSize(R.dimen.closest_connection_card_contact_image_height);
        // Uses the same ring width dimension and cadet_blue colour resources that setImageWithUrl
        // passes when it builds the letter-avatar placeholder.
        mCircleWithRingsTransform = new CircleWithRingsTransform(0, 0, context.getResources()
                .getDimensionPixelSize(R.dimen.event_attendee_image_outer_ring_width),
                ContextCompat.getColor(context, R.color.cadet_blue));
        updateUI();
        return viewList;
    }

    /**
     * Only first names are shown. The connection's placeholder avatar is built from its name and
     * mailbox, and the user's from mContactIQName and mContactIQEmail.
     */
    private void updateUI() {
        mContactIQNameLabel.setText(getFirstName(mContactIQName));
        mClosestConnectionNameLabel.setText(getFirstName(mClosestConnection.getName()));
        mClosestConnectionLongRationale.setText(mClosestConnection.getLongRationale());
        setClosestConnectionStrength();
        setImageWithUrl(mClosestConnectionAvatar, mClosestConnectionImageUrl, mClosestConnection.getName(), mClosestConnection.getMailbox());
        setImageWithUrl(mContactIQAvatar, mContactIQImageUrl, mContactIQName, mContactIQEmail);
    }


    /**
     * Returns the text before the first space, so "Jo Ann" gives "Jo" and a single word comes back
     * whole. Null or empty input is returned unchanged so that split is never called on null.
     */
    private String getFirstName(String name) {
        if (TextUtils.isEmpty(name)) {
            return name;
        }
        String[] nameParts = name.split(" ");
        return nameParts[0];
    }

    /**
     * A letter-avatar bitmap built from name and mailbox is always created first and passed as the
     * placeholder, whether or not a URL exists.
     */
    private void setImageWithUrl(ImageView imageView, String imageUrl, String name, String mailbox) {
        final Context context = getContext();
        Bitmap bitmap = ImageUtil.getLetterAvatarBitmap(context, name, mailbox, mContactImageWidth,
                mContactImageHeight, R.dimen.contacts_image_default_letter_text_size,
                R.dimen.event_attendee_image_outer_ring_width, R.color.cadet_blue, 0, 0);
        BitmapDrawable defaultBitmapDrawable = new BitmapDrawable(context.getResources(), bitmap);

        if (!TextUtils.isEmpty(imageUrl)) {
            // Relative paths get a leading slash before NetworkUtil.getWebUrl turns them into a
            // web URL; for example "img/a.png" becomes "/img/a.png". A path that already starts
            // with "/" is left as is.
            if (!imageUrl.startsWith("/")) {
                imageUrl = "/" + imageUrl;
            }
            imageUrl = NetworkUtil.getWebUrl(imageUrl);

            PicassoHelper.loadCircleWithRings(context, imageUrl,
                    defaultBitmapDrawable, imageView, mContactImageWidth, mContactImageHeight,
                    mCircleWithRingsTransform);
        } else {
            // With no URL, the helper receives null together with the same letter-avatar
            // placeholder and the same size and transform.
            PicassoHelper.loadCircleWithRings(context, null,
                    defaultBitmapDrawable, imageView, mContactImageWidth, mContactImageHeight,
                    mCircleWithRingsTransform);
        }
    }

    private void setClosestConnectionStrength() {
        // Buckets come from ClosestConnectionsUtils: below 60 is 0, 60 to 89 is 1, and 90 or more
        // is 2. For example, a score of 75 gives 1, so the average label and bar are shown. This
        // card uses the visualization drawables, while the utility's own setter uses the
        // strength-indicator drawables for the same buckets.
        switch (ClosestConnectionsUtils.getConnectionStrengthFromNormalizedScore(mClosestConnection.getNormalizedScore())) {
            case 2:
                mClosestConnectionStrengthLabel
                        .setText(getString(R.string.closest_connection_strong_connection));
                mClosestConnectionStrengthBar.setImageDrawable(ContextCompat
                        .getDrawable(getContext(), R.drawable.ic_connections_visualization_strong));
                break;
            case 1:
                mClosestConnectionStrengthLabel
                        .setText(getString(R.string.closest_connection_average_connection));
                mClosestConnectionStrengthBar.setImageDrawable(ContextCompat
                        .getDrawable(getContext(), R.drawable.ic_connections_visualization_average));
                break;
            // Bucket 0 and any other value fall through to the weak label and bar.
            case 0:
            default:
                mClosestConnectionStrengthLabel
                        .setText(getString(R.string.closest_connection_weak_connection));
                mClosestConnectionStrengthBar.setImageDrawable(ContextCompat
                        .getDrawable(getContext(), R.drawable.ic_connections_visualization_weak));
        }
    }

    @Override
    public void onClick(View v) {
        // Three ids open the connection's profile, two close the hosting dialog, and the email
        // label starts a compose. Only the profile and email cases log a click with this page's
        // name.
        switch (v.getId()) {
            case R.id.closest_connection_view_profile_label:
            case R.id.closest_connection_person_avatar:
            case R.id.closest_connection_connection_name:
                //Logs analytics data
                TrackingClient.logClick("profile", getPageName());
                //Starts contactIQActivity for particular ClosestConnection
                ContactIQActivity.start(getActivity(), mClosestConnection.getMailbox(),
                        mClosestConnection.getName());
                break;
            case R.id.closest_connection_contact_iq_user_avatar:
            case R.id.closest_connection_contact_name:
                // The cast assumes the parent is a DialogFragment, as when this card is hosted by
                // the bottom sheet; any other parent type throws ClassCastException. The null and
                // visibility checks mean dismiss is called only on a dialog that is showing.
                DialogFragment parentFragments = (DialogFragment) getParentFragment();
                if (parentFragments != null && parentFragments.isVisible()) {
                    //If parent fragment is a {@link ClosestConnectionsBottomSheetDialogFragment} instance
                    //close it on click on contactIq avatar or name label.
                    parentFragments.dismiss();
                }
                break;
            case R.id.closest_connection_email_label:
                TrackingClient.logClick("email", getPageName());
                //compose mail
                RIQComposeActivity.compose(getContext(), null, mClosestConnection.getMailbox(), false);
                break;
        }
    }

    /**
     * A constant page name, passed to TrackingClient.logClick in onClick.
     */
    @Override
    public String getPageName() {
        return "ClosestConnectionsCarousel";
    }
}
