/*
 * Shows one feed email-tracking item as a card: a subject line with the recipient name styled, the
 * time of the first view, a view count and a rounded avatar. bind stores the item, and
 * getCurrentlyBoundData and getCurrentMainRecipientEmail later read it back for the image
 * controller. The static helpers count recipients and choose a main one from the to, cc and bcc
 * sets. A click opens a contact screen by email or a person fragment by id, chosen by the
 * organization preference.
 */
package com.calvovik.android.crm.feed;

import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calvovik.android.R;
import com.calvovik.android.contactiq.ContactIQActivity;
import com.calvovik.android.crm.MainActivity;
import com.calvovik.android.crm.entity.PersonFragment;
import com.calvovik.android.crm.prefs.RIQDefaultSharedPreferences;
import com.calvovik.android.ui.PicassoHelper;
import com.calvovik.dto.client.EmailTrackingDTO.MessagePixelDTO;
import com.calvovik.dto.client.feed.FeedEmailTrackingDTO;
import com.calvovik.dto.client.utils.DateTimeUtil;
import com.calvovik.tracking.TrackingClient;

import java.util.Collection;
import java.util.Set;

class EmailTrackingViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

  private final TextView mSubject;
  private final TextView mAgo;
  private final TextView mViewedTimes;
  private final ImageView mRecipientImage;
  /**
   * Pixel size of the avatar_size_small dimension, used as both the width and the height of the
   * avatar.
   */
  private final int mRecipientImageSize;

  private final MainActivity mContext;

  /**
   * Stays null until the first bind; getCurrentMainRecipientEmail and showContact read it.
   */
  private FeedEmailTrackingDTO mCurrentlyBoundData;

  EmailTrackingViewHolder(MainActivity context, View itemView) {
    super(itemView);
    // Logged once per holder created, not once per bind.
    TrackingClient.logEvent("email_tracking_card_created", "Feed");
    mContext = context;
    mSubject = (TextView) itemView.findViewById(R.id.tracking_subject);
    mAgo = (TextView) itemView.findViewById(R.id.tracking_ago);
    mViewedTimes = (TextView) itemView.findViewById(R.id.tracking_viewed);
    mRecipientImage = (ImageView) itemView.findViewById(R.id.activity_recipient_image);
    mRecipientImageSize = context.getResources().getDimensionPixelSize(R.dimen.avatar_size_small);
  }

  public void setSubject(CharSequence subject) {
    mSubject.setText(subject);
  }

  public void setTime(long timestampMsec) {
    mAgo.setVisibility(View.VISIBLE);
    mAgo.setText(mContext.getString(R.string.email_tracking_ago_time_label,
        DateTimeUtil.getPrettyAgo(timestampMsec)));
  }

  private void hideTime() {
    mAgo.setVisibility(View.GONE);
  }

  private void setViewedTimes(int viewedTimes) {
    // bind passes -1 when the view-times list is null, so the count text is cleared instead of
    // showing zero.
    if (viewedTimes == -1) {
      mViewedTimes.setText("");
    } else {
      // The count is passed twice: once to pick the plural form and once as the format argument.
      mViewedTimes.setText(mContext.getResources().getQuantityString(
          R.plurals.n_times, viewedTimes, viewedTimes));
    }
  }

  /** @param recipientImageUrl passing null will cause the "no image" icon to be shown again */
  void setRecipientImage(String recipientImageUrl) {
    PicassoHelper.loadRoundedCorner(mContext, recipientImageUrl,
        R.drawable.ic_contact_picture, mRecipientImage,
        mRecipientImageSize, mRecipientImageSize);
  }

  public void bind(final FeedEmailTrackingDTO data) {
    // Stored before anything else, so the lookups and clicks that follow see this item even when
    // its pixel is null.
    mCurrentlyBoundData = data;

    // The listener is only set here, after the data is stored, so showContact can read
    // mCurrentlyBoundData without a null check.
    itemView.setOnClickListener(this);
    final MessagePixelDTO pixel = data.getPixel();
    if (pixel != null) {
      String subject = pixel.getSubject();
      if (subject == null) {subject = mContext.getString(R.string.no_subject);}
      setSubject(subject);

      if (pixel.getViewTimes() != null && !pixel.getViewTimes().isEmpty()) {
        // Index 0 of the view times is the one shown as the time label.
        setTime(pixel.getViewTimes().get(0));
      } else {
        hideTime();
      }

      // Replaced only when there is at most one recipient. With zero recipients and no single
      // name, getOneName falls back to this multiple-recipients label.
      String recipient = mContext.getString(R.string.multiple_recipients);
      if (getRecipientCount(pixel) <= 1) {
        if (!TextUtils.isEmpty(data.getSingleRecipientName())) {
          recipient = data.getSingleRecipientName();
        } else {
          // Only the to set is searched, so a lone cc or bcc recipient also keeps the default
          // label.
          recipient = getOneName(pixel.getTos(), recipient);
        }
      }

      String titleText = mContext.getString(R.string.person_viewed_your_email_subject, recipient, subject);
      SpannableString newText = new SpannableString(titleText);
      int start = 0;
      int end = recipient.length();
      // Styles characters 0 to recipient.length() of the formatted title; for example, a
      // five-character name styles the first five characters.
      newText.setSpan(new TextAppearanceSpan(mContext, R.style.FeedAuthorAppearance), start, end, 0);
      // Overwrites the plain subject set earlier with the styled title.
      setSubject(newText);

      if (pixel.getViewTimes() != null) {
        setViewedTimes(pixel.getViewTimes().size());
      } else {
        setViewedTimes(-1);
      }
    } else {
      // Without a pixel, the item shows a generic viewed label and the time is hidden.
      setSubject(mContext.getString(R.string.feed_email_viewed));
      hideTime();
    }
  }

  /**
   * Returns the first name in the set's iteration order, or defaultValue when the set is null or
   * empty.
   */
  private String getOneName(Set<String> names, String defaultValue) {
    if (names == null) {return defaultValue;}
    for (String name : names) {
      return name;
    }
    return defaultValue;
  }

  /** @return the main recipient email for the last call to bind, or null, if bind was never called */
  String getCurrentMainRecipientEmail() {
    return mCurrentlyBoundData == null ?
            null : getMainRecipient(mCurrentlyBoundData.getPixel());
  }

  static int getRecipientCount(MessagePixelDTO pixel) {
    if (pixel == null) {return 0;}
    // Null sets count as 0; for example, one to and two ccs give 3. An address found in several
    // sets is counted once per set.
    return size(pixel.getTos()) + size(pixel.getCcs()) + size(pixel.getBccs());
  }

  public static int size(Collection<?> collection) {
    return collection == null ? 0 : collection.size();
  }

  static String getMainRecipient(MessagePixelDTO pixel) {
    if (pixel == null) {return null;}
    // Priority is to, then cc, then bcc, taking the first element in each set's iteration order;
    // returns null when all are empty.
    if (size(pixel.getTos()) > 0) {
      return pixel.getTos().iterator().next();
    } else if (size(pixel.getCcs()) > 0) {
      return pixel.getCcs().iterator().next();
    } else if (size(pixel.getBccs()) > 0) {
      return pixel.getBccs().iterator().next();
    } else {
      return null;
    }
  }

  /**
   * @return the data that is currently bound to this view.  It is OK to call this method at any
   * time it is not guaranteed to be synchronized with any external data source.
   */
  FeedEmailTrackingDTO getCurrentlyBoundData() {
    return mCurrentlyBoundData;
  }

  /**
   * Resets the recipient image to the default contact picture.
   */
  void clearRecipientImage() {
    PicassoHelper.loadRoundedCorner(mContext, null,
        R.drawable.ic_contact_picture, mRecipientImage,
        mRecipientImageSize, mRecipientImageSize);
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.email_tracking_card_item:
        TrackingClient.logClick("email_tracking_contact", "Feed");
        showContact();
        break;
    }
  }

  private void showContact() {
    RIQDefaultSharedPreferences mRIQDefaultSharedPreferences =
            RIQDefaultSharedPreferences.getInstance(mContext);

    // Salesforce organizations open ContactIQActivity by email and do nothing for an empty email.
    // Other organizations open a PersonFragment for the first person id, or do nothing when there
    // are no ids.
    if (mRIQDefaultSharedPreferences.isSalesforceOrganization()) {
      String email = getCurrentMainRecipientEmail();
      if (!TextUtils.isEmpty(email)) {
        ContactIQActivity.start(mContext, email, null);
      }
    } else if (mCurrentlyBoundData.getPersonIds() != null
        && !mCurrentlyBoundData.getPersonIds().isEmpty()) {
      String personId = mCurrentlyBoundData.getPersonIds().iterator().next();
      PersonFragment fragment = PersonFragment.newInstance(personId);

      mContext.showContentFragment(fragment, true);
    }
  }
}
