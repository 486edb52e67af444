/*
 * Binds one feed notification to a card view and handles that card's clicks. bind() reads the
 * notification and picks a layout by its reason: subject only, subject with body, or everything
 * plus like and comment buttons. It builds the styled action line from the author name and
 * subject, and it shows the list member's relationship details when all of them are present.
 * onClick reads the list id, member id and event key from the notification's maps to open
 * fragments in the MainActivity. The like button runs an AsyncTask and, on success, flips mLiked
 * and adjusts the cached likes and the shown counts. bind must run before any click, since the
 * handlers read mNotification.
 */
package com.calvovik.android.crm.feed;

import android.graphics.Typeface;
import android.os.AsyncTask;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.calvovik.android.R;
import com.calvovik.android.auth.RIQAccount;
import com.calvovik.android.crm.MainActivity;
import com.calvovik.android.crm.elmstream.EntityListMemberEventFragment;
import com.calvovik.android.crm.entitylist.EntityListMemberFragment;
import com.calvovik.android.data.network.EntityListsNetworkUtil;
import com.calvovik.android.data.network.NetworkUtil;
import com.calvovik.android.data.network.dto.PersonDTOUtil;
import com.calvovik.android.ui.AnimUtil;
import com.calvovik.android.ui.PicassoHelper;
import com.calvovik.android.utils.StringUtil;
import com.calvovik.dto.client.EntityListMemberDTO;
import com.calvovik.dto.client.EventStubDTO;
import com.calvovik.dto.client.NotificationDTO;
import com.calvovik.dto.client.PersonDTO;
import com.calvovik.dto.client.SocialActionDTO;
import com.calvovik.dto.client.UserNotificationDTO;
import com.calvovik.dto.client.feed.FeedUserNotificationDTO;
import com.calvovik.dto.client.utils.DateTimeUtil;
import com.calvovik.tracking.TrackingClient;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NotificationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

  private ViewGroup mMainContainer;
  private TextView mAction;
  private TextView mAgo;
  private FrameLayout mBodyWrapper;
  private TextView mBody;
  private ImageView mAuthorImage;
  private RelativeLayout mButtonsContainer;
  private View mButtonsDivider;
  private ImageView mLikeButton;
  private TextView mLikeCount;
  private ImageView mCommentButton;
  private TextView mCommentCount;

  // Relationship info
  private ImageView mCompanyImage;
  private TextView mEntityListItemInfo;
  private TextView mStatusInfo;
  private TextView mRevenueInfo;
  private View mRelationshipDivider;
  private ViewGroup mElmInfoContainer;

  /**
   * Set by bind through setNotification; every click handler and the like request read its string
   * map and refstrings.
   */
  private UserNotificationDTO mNotification;
  /**
   * Only showAll stores this, so only comment and activity cards set it; likeToggle compares it by
   * identity to spot a rebind, and updateCounts edits its likes list.
   */
  private FeedUserNotificationDTO mFeedData;
  private MainActivity mContext;
  /**
   * Whether the current user likes this card; bind resets it, showButtons may set it, and a
   * successful like request flips it.
   */
  private boolean mLiked = false;
  private String mAuthorName;
  private String mSubject;

  /**
   * Logs a tracking event for each holder created, looks up every child view, and makes this
   * holder the click listener for five views, which onClick tells apart by view id.
   */
  public NotificationViewHolder(MainActivity context, View v) {
    super(v);
    TrackingClient.logEvent("notification_card_created", "Feed");
    mContext = context;
    mMainContainer = (ViewGroup) v.findViewById(R.id.main_container);
    mAction = (TextView) v.findViewById(R.id.activity_action);
    mAgo = (TextView) v.findViewById(R.id.activity_ago);
    mBodyWrapper = (FrameLayout) v.findViewById(R.id.body_wrapper);
    mBody = (TextView) v.findViewById(R.id.activity_body);
    mAuthorImage = (ImageView) v.findViewById(R.id.activity_author_image);
    mButtonsContainer = (RelativeLayout) v.findViewById(R.id.buttons_container);
    mButtonsDivider = v.findViewById(R.id.buttons_divider);
    mLikeButton = (ImageView) v.findViewById(R.id.activity_like);
    mLikeCount = (TextView) v.findViewById(R.id.activity_like_count);
    mCommentButton = (ImageView) v.findViewById(R.id.activity_comment);
    mCommentCount = (TextView) v.findViewById(R.id.activity_comment_count);
    mCompanyImage = (ImageView) v.findViewById(R.id.company_image);
    mEntityListItemInfo = (TextView) v.findViewById(R.id.entity_list_item_info);
    mStatusInfo = (TextView) v.findViewById(R.id.status_info);
    mRevenueInfo = (TextView) v.findViewById(R.id.revenue_info);
    mRelationshipDivider = v.findViewById(R.id.relationship_divider);
    mElmInfoContainer = (ViewGroup) v.findViewById(R.id.elm_info_container);

    mElmInfoContainer.setOnClickListener(this);
    mButtonsContainer.setOnClickListener(this);
    mLikeButton.setOnClickListener(this);
    mCommentButton.setOnClickListener(this);
    mMainContainer.setOnClickListener(this);
  }

  // Updates the action text, which starts with the author name
  public void setAuthorName(String authorName) {
    // Null becomes empty so the span length in updateAction matches where the name sits in the
    // text.
    mAuthorName = StringUtil.nullToEmpty(authorName).trim();
    updateAction();
  }

  public void setAuthorName(int authorNameResId) {
    mAuthorName = StringUtil.nullToEmpty(mContext.getString(authorNameResId)).trim();
    updateAction();
  }

  // Updates the action text, which ends with the subject
  public void setSubject(String subject) {
    // Stored as given, unlike the author name, which is trimmed.
    mSubject = subject;
    updateAction();
  }

  private void updateAction() {
    // Example: author "Ann" and subject "liked your event" give "Ann liked your event", with the
    // FeedAuthorAppearance span on characters 0 to 3.
    SpannableString activityContentDescription = new SpannableString(mAuthorName + " " + mSubject);
    int nameLength = mAuthorName == null ? 0 : mAuthorName.length();
    TextAppearanceSpan ageTextAppearance = new TextAppearanceSpan(mContext,
        R.style.FeedAuthorAppearance);
    activityContentDescription.setSpan(ageTextAppearance, 0, nameLength, 0);
    mAction.setText(activityContentDescription);
  }

  public void setTime(long timeInMillis) {
    mAgo.setVisibility(View.VISIBLE);
    String pretty = DateTimeUtil.getPrettyAgo(timeInMillis);
    // The text is the getPrettyAgo result followed by " ago".
    mAgo.setText(pretty + " ago");
  }

  public void setAuthorImage(String image) {
    // bind passes null here when the notification has no source person.
    PicassoHelper.loadRoundedCorner(mContext, image, R.drawable.ic_contact_picture, mAuthorImage);
  }

  private void setBody(String body) {
    mBody.setText(body);
  }

  private void setBody(SpannableString body) {
    mBody.setText(body);
  }

  public void setNotification(UserNotificationDTO notification) {
    mNotification = notification;
  }

  public void showSubjectOnly() {
    mBodyWrapper.setVisibility(View.GONE);
    // With no body shown, the action line may wrap to any number of lines.
    mAction.setMaxLines(Integer.MAX_VALUE);
    hideButtons();
  }

  public void showSubjectWithBody() {
    mBodyWrapper.setVisibility(View.VISIBLE);
    // With a body below it, the action line is capped at two lines.
    mAction.setMaxLines(2);
    hideButtons();
  }

  public void showAll(FeedUserNotificationDTO userNotification) {
    mBodyWrapper.setVisibility(View.VISIBLE);
    mAction.setMaxLines(2);
    // The like flow needs mFeedData, and it is stored only in this mode.
    mFeedData = userNotification;
    showButtons(userNotification);
  }

  private void showButtons(FeedUserNotificationDTO userNotification) {
    // Remove the bottom margin while the buttons are shown
    FrameLayout.LayoutParams mainLayout =
        (FrameLayout.LayoutParams) mMainContainer.getLayoutParams();
    // The margin is zero while the buttons show; hideButtons sets it back to whitespace_x2. Both
    // reset it because a recycled holder can move between modes.
    mainLayout.bottomMargin = 0;
    mMainContainer.setLayoutParams(mainLayout);

    mButtonsContainer.setVisibility(View.VISIBLE);
    mButtonsDivider.setVisibility(View.VISIBLE);
    if (userNotification != null) {
      mLikeCount.setText(String.valueOf(userNotification.getLikes().size()));
      String myUserId = RIQAccount.getUserId(mContext);

      // Liked if the current user has a like among them
      for (SocialActionDTO like : userNotification.getLikes()) {
        // A match needs both type LIKE and the current user's id; the loop only ever sets true, so
        // the reset in bind decides the false case.
        if (like.getSocialActionType() == SocialActionDTO.SocialActionType.LIKE && myUserId
            .equals(like.getUserId())) {
          mLiked = true;
        }
      }
    }

    if (mLiked) {
      mLikeButton.setImageResource(R.drawable.ic_like_24_biscay);
    } else {
      mLikeButton.setImageResource(R.drawable.ic_like_24_geyser);
    }
    // The comment button and count are hidden when the total is zero.
    mCommentCount.setText(String.valueOf(userNotification.getTotalCommentCount()));
    setCommentVisibility(userNotification.getTotalCommentCount());
  }

  private void hideButtons() {
    // Restore the bottom margin while the buttons are hidden
    FrameLayout.LayoutParams mainLayout =
        (FrameLayout.LayoutParams) mMainContainer.getLayoutParams();
    mainLayout.bottomMargin = mContext.getResources().getDimensionPixelSize(R.dimen.whitespace_x2);
    mMainContainer.setLayoutParams(mainLayout);

    mButtonsContainer.setVisibility(View.GONE);
    mButtonsDivider.setVisibility(View.GONE);
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.main_container:
        // Show the event for comment and activity notifications; others have no details to show
        if (mNotification.getReason() == NotificationDTO.NotificationReason.Comment
            || mNotification.getReason() == NotificationDTO.NotificationReason.ActivityOnEvent) {
          String eventKey = (String) mNotification.getNotification().getRefstrings().get("ek");
          // Without an "ek" event key a toast is shown and nothing opens.
          if (TextUtils.isEmpty(eventKey)) {
            Toast.makeText(mContext, R.string.failed_to_load_event, Toast.LENGTH_SHORT).show();
            return;
          }
          Map<String, Map<String, String>> stringMap = mNotification.getNotification().getStringMap();
          // The "p" map's EntityList and the "r" map's MemberID give the list and member; this
          // call differs from the comment case only in its last argument, 0 here and 1 there.
          String elmEventFragmentTag = stringMap.get("p").get("EntityList");
          String elmId = stringMap.get("r").get("MemberID");
          EntityListMemberEventFragment elmEventFragment = EntityListMemberEventFragment
              .newInstanceWithEventKey(elmEventFragmentTag, elmId, eventKey, 0);
          mContext.showContentFragment(elmEventFragment);
        }

        break;
      case R.id.activity_comment:
        // Show the event for commenting
        TrackingClient.logClick("btn_comment", "Feed");

        Map<String, Map<String, String>> commentStringMap = mNotification.getNotification().getStringMap();
        String commentEventKey = (String) mNotification.getNotification().getRefstrings().get("ek");
        if (TextUtils.isEmpty(commentEventKey)) {
          Toast.makeText(mContext, R.string.failed_to_load_event, Toast.LENGTH_SHORT).show();
          return;
        }
        String commentFragmentTag = commentStringMap.get("p").get("EntityList");
        String commentMemberId = commentStringMap.get("r").get("MemberID");
        EntityListMemberEventFragment commentFragment = EntityListMemberEventFragment
            .newInstanceWithEventKey(commentFragmentTag, commentMemberId, commentEventKey, 1);
        mContext.showContentFragment(commentFragment);
        break;
      case R.id.activity_like:
        TrackingClient.logClick("btn_like", "Feed");
        likeToggle();
        break;
      case R.id.elm_info_container:
        // Show the ELM Fragment
        Map<String, Map<String, String>> elmStringMap = mNotification.getNotification().getStringMap();
        String fragmentTag = elmStringMap.get("p").get("EntityList");
        String memberId = elmStringMap.get("r").get("MemberID");
        // Falls through into default, which only breaks.
        EntityListMemberFragment eventFragment = EntityListMemberFragment.newInstance(fragmentTag, memberId);
        mContext.showContentFragment(eventFragment);
      default:
        break;
    }
  }

  private void likeToggle() {
    // Disabled until onPostExecute, so repeated taps cannot start overlapping requests.
    mLikeButton.setEnabled(false);
    AnimUtil.bounceView(mLikeButton);

    // The task captures this holder. If the view is recycled before the result arrives, the result
    // is not applied to the newly bound notification.
    final FeedUserNotificationDTO boundFeedData = mFeedData;
    new AsyncTask<Void, Void, EventStubDTO>() {
      @Override
      protected EventStubDTO doInBackground(Void... params) {
        // Reads mNotification when the task runs, not when it was started.
        Map<String, Map<String, String>> stringMap = mNotification.getNotification().getStringMap();
        EventStubDTO eventStub = new EventStubDTO();

        String listId  = stringMap.get("p").get("EntityList");
        eventStub.setListId(listId);

        String elmId = stringMap.get("r").get("MemberID");
        eventStub.setMemberId(elmId);

        // The "rek" key is used when present; otherwise the "ek" key is sent.
        String replyEventKey = (String) mNotification.getNotification().getRefstrings().get("rek");
        if (!TextUtils.isEmpty(replyEventKey)) {
          eventStub.setEventKey(replyEventKey);
        } else {
          String commentEventKey = (String) mNotification.getNotification().getRefstrings().get("ek");
          eventStub.setEventKey(commentEventKey);
        }

        // Type must be "comment"
        eventStub.setType("comment");

        // The current mLiked picks unlike or like; it is flipped only after a successful result.
        if (mLiked) {
          return EntityListsNetworkUtil
            .unlikeEvent(RIQAccount.getAuthToken(mContext), eventStub, mContext);
        } else {
          return EntityListsNetworkUtil
            .likeEvent(RIQAccount.getAuthToken(mContext), eventStub, mContext);
        }
      }

      @Override
      protected void onPostExecute(EventStubDTO event) {
        // Re-enabled whether the request succeeded or failed.
        if (mLikeButton != null) {
          mLikeButton.setEnabled(true);
        }
        // If the holder was rebound to another feed object, the result is dropped, so the new
        // card's icon and counts stay untouched.
        if (boundFeedData != mFeedData) {
          return;
        }
        // A non-null result counts as success; null shows a toast chosen from the unchanged
        // mLiked.
        if (event != null) {
          mLiked = !mLiked;
          if (mLiked) {
            mLikeButton.setImageResource(R.drawable.ic_like_24_biscay);
            updateCounts(1,0);
          } else {
            mLikeButton.setImageResource(R.drawable.ic_like_24_geyser);
            updateCounts(-1,0);
          }
        } else {
          int message = mLiked ? R.string.unlike_failed : R.string.like_failed;
          Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
        }
      }
    }.execute();
  }

  private void updateCounts(int likeCountDelta, int commentCountDelta) {
    // Keeps the cached likes list in step with the shown count, so rebinding the same feed object
    // shows the same like state.
    if (likeCountDelta == 1) {
      SocialActionDTO socialAction = new SocialActionDTO();
      socialAction.setUserId(RIQAccount.getUserId(mContext));
      socialAction.setSocialActionType(SocialActionDTO.SocialActionType.LIKE);
      socialAction.setTimestamp(System.currentTimeMillis());
      // An empty list is replaced by a new ArrayList; a non-empty one is appended to in place.
      if (mFeedData.getLikes().isEmpty()) {
        List<SocialActionDTO> likes = new ArrayList<SocialActionDTO>();
        likes.add(socialAction);
        mFeedData.setLikes(likes);
      } else {
        mFeedData.getLikes().add(socialAction);
      }
    } else if (likeCountDelta == -1) {
      List<SocialActionDTO> likes = mFeedData.getLikes();
      // Removes only the first LIKE by the current user, then stops.
      for (int i = 0; i < likes.size(); i++) {
        SocialActionDTO like = likes.get(i);
        if (TextUtils.equals(like.getUserId(), RIQAccount.getUserId(mContext))
            && like.getSocialActionType() ==
                SocialActionDTO.SocialActionType.LIKE) {
          mFeedData.getLikes().remove(i);
          break;
        }
      }
    }

    // Adds the delta to the number shown, which showButtons wrote; example: "3" with delta 1
    // becomes "4".
    if (!TextUtils.isEmpty(mLikeCount.getText())) {
      int prevCount = Integer.valueOf(mLikeCount.getText().toString());
      mLikeCount.setText(String.valueOf(prevCount + likeCountDelta));
    }

    if (!TextUtils.isEmpty(mCommentCount.getText())) {
      int prevCount = Integer.valueOf(mCommentCount.getText().toString());
      mCommentCount.setText(String.valueOf(prevCount + commentCountDelta));
      // Callers in this class pass a comment delta of 0, so this only re-applies the current
      // visibility.
      setCommentVisibility(prevCount + commentCountDelta);
    }
  }

  /**
   * Zero or a negative count hides both the count and the comment button.
   */
  private void setCommentVisibility(long commentCount) {
    if (commentCount > 0) {
      mCommentCount.setVisibility(View.VISIBLE);
      mCommentButton.setVisibility(View.VISIBLE);
    } else {
      mCommentCount.setVisibility(View.GONE);
      mCommentButton.setVisibility(View.GONE);
    }
  }

  public void bind(FeedUserNotificationDTO feedUserNotification) {
    UserNotificationDTO userNotification = feedUserNotification.getNotification();
    // Reset before showButtons, whose loop can only set it to true.
    mLiked = false;

    // Set subject and body
    PersonDTO refSourcePerson = userNotification.getRefSourcePerson();
    if (refSourcePerson != null) {
      String authorName = refSourcePerson.getPrettyDescription();
      setAuthorName(authorName);

      String imgUrl = PersonDTOUtil.getLargestImageUrl(refSourcePerson);
      // The image URL is passed through NetworkUtil.getWebUrl before loading.
      String authorImageUrlSuffix = NetworkUtil.getWebUrl(imgUrl);
      setAuthorImage(authorImageUrlSuffix);
    } else {
      // With no source person the author reads as the "someone" string and the image gets null.
      setAuthorName(R.string.someone);
      setAuthorImage(null);
    }

    setNotification(userNotification);
    long time = userNotification.getTime();
    setTime(time);

    // Each field becomes a trimmed, non-null string, so the formatting and substring calls below
    // get no null.
    String elmName = StringUtil.nullToEmpty(userNotification.getELMemberName()).trim();
    String listName = StringUtil.nullToEmpty(userNotification.getEntityListName()).trim();
    String people = StringUtil.nullToEmpty(userNotification.getPeople()).trim();
    String verb = StringUtil.nullToEmpty(userNotification.getVerb()).trim();
    String shortMessage = StringUtil.nullToEmpty(userNotification.getShortMessage()).trim();
    boolean showRelationshipInfo = true;

    // Generate subject and body based on notification type, possibly simplifying the view
    SpannableString bodySpan = null;
    switch (userNotification.getReason()) {
      case Changed:
      case DataSourceNeedsAttention:
      case StatusChange:
        // These reasons keep the notification's own verb as the subject and show nothing else.
        showSubjectOnly();
        showRelationshipInfo = false;
        break;

      // New shares and new adds both look the same
      case NewAdd:
      case NewShare:
        // The subject becomes the new_share string filled with the list name and people.
        verb = mContext.getString(R.string.new_share, listName, people);
        showSubjectOnly();
        showRelationshipInfo = false;
        break;

      // Feedback and comments both show the buttons
      case ActivityOnEvent:
      case Comment:
        // Comment uses commented_on and ActivityOnEvent uses commented_on_event, both filled with
        // member and list names; only these reasons leave showRelationshipInfo true.
        verb = userNotification.getReason() == NotificationDTO.NotificationReason.Comment ?
            mContext.getString(R.string.commented_on, elmName, listName) : mContext
                .getString(R.string.commented_on_event, elmName, listName);
        showAll(feedUserNotification);
        break;

      // New likes look different from other feedback and comments
      case Liked:
        verb = mContext.getString(R.string.liked_your_event);
        // Example: an 80-character message keeps its first 50 characters; a 10-character one stays
        // whole.
        String shortenedMessage = shortMessage.substring(0, Math.min(shortMessage.length(), 50));
        TextAppearanceSpan eventTextAppearance = new TextAppearanceSpan(mContext,
            R.style.FeedLikedEventTextAppearance);
        String eventBody = "\"" + shortenedMessage + "\" on " + elmName + " in " + listName;
        bodySpan = new SpannableString(eventBody);
        // The span covers the message plus both quote marks; for "Hi" the body is "\"Hi\" on ...",
        // styled from 0 to 4.
        bodySpan.setSpan(eventTextAppearance, 0, shortenedMessage.length() + 2, 0);
        showSubjectWithBody();
        showRelationshipInfo = false;
        break;
      default:
        // An unknown reason is logged and shown with the body, without buttons.
        Log.w("NotificationViewHolder", "Unknown notification type: " + userNotification.getReason());
        showSubjectWithBody();
        showRelationshipInfo = false;
    }
    setSubject(verb);
    if (bodySpan != null) {
      setBody(bodySpan);
    } else {
      setBody(shortMessage);
    }

    // Show relationship info if possible
    if (showRelationshipInfo && hasRelationshipFields(feedUserNotification)) {
      setRelationshipVisibility(View.VISIBLE);
      bindRelationship(feedUserNotification);
      setAgoBelow(0);
    } else {
      setRelationshipVisibility(View.GONE);
      setAgoBelow(R.id.body_wrapper);
    }
  }

  private void setAgoBelow(int viewId) {
    RelativeLayout.LayoutParams rlParams = (RelativeLayout.LayoutParams) mAgo.getLayoutParams();
    if (viewId == 0) {
      // An anchor of 0 clears the BELOW rule in RelativeLayout.
      rlParams.addRule(RelativeLayout.BELOW, 0);
    } else {
      rlParams.addRule(RelativeLayout.BELOW, viewId);
    }
    mAgo.setLayoutParams(rlParams);
  }

  private void setRelationshipVisibility(int visibility) {
    // The revenue view may be hidden again by bindRelationship when no revenue is available.
    mCompanyImage.setVisibility(visibility);
    mEntityListItemInfo.setVisibility(visibility);
    mStatusInfo.setVisibility(visibility);
    mRevenueInfo.setVisibility(visibility);
    mRelationshipDivider.setVisibility(visibility);
  }

  private boolean hasRelationshipFields(FeedUserNotificationDTO feedUserNotification) {
    // All four must be non-null; the revenue fields are optional and checked in bindRelationship.
    return (feedUserNotification.getEntityListItemName() != null &&
        feedUserNotification.getElm() != null &&
        feedUserNotification.getStatusFieldId() != null &&
        feedUserNotification.getDecodedStatusFieldValue() != null);
  }

  /**
   * Binds relationship information held in a feedUserNotification: the list item name with
   * the member name, the status, the revenue if available, and the member image.
   */
  private void bindRelationship(FeedUserNotificationDTO feedUserNotification) {
    EntityListMemberDTO elm = feedUserNotification.getElm();
    String entityListItemName = feedUserNotification.getEntityListItemName();
    String revenueFieldId = feedUserNotification.getRevenueFieldId();

    // Pipeline and Entity List Item name
     mEntityListItemInfo.setText(getNamedInfo(
        entityListItemName,
        elm.getMemberNameDisplay()
     ));
    // Status with pretty decoded value
    mStatusInfo.setText(getNamedInfo(
        mContext.getString(R.string.status),
        feedUserNotification.getDecodedStatusFieldValue()
    ));

    // Revenue
    if (revenueFieldId != null && elm.getFieldValues() != null
        && elm.getFieldValues().containsKey(revenueFieldId) &&
        feedUserNotification.getRevenueFieldFormat() != null &&
        feedUserNotification.getRevenueFieldName() != null) {
      // Revenue shows only when the field id, a field map containing it, the format and the name
      // are all present.
      mRevenueInfo.setVisibility(View.VISIBLE);
      SpannableString revenue = getNamedInfo(
          feedUserNotification.getRevenueFieldName(),
          getFormattedRevenueFieldValue(feedUserNotification));
      mRevenueInfo.setText(revenue);
    } else {
      // No revenue field: clear and hide the revenue text
      mRevenueInfo.setText(null);
      mRevenueInfo.setVisibility(View.GONE);
    }

    // Image.
    String authorImageUrlSuffix = NetworkUtil.getWebUrl(elm.getImgMedUrl());
    PicassoHelper.loadRoundedCorner(mContext, authorImageUrlSuffix,
        R.drawable.riq_ic_account, mCompanyImage);
  }

  public String getFormattedRevenueFieldValue(FeedUserNotificationDTO feedUserNotification) {
    EntityListMemberDTO elm = feedUserNotification.getElm();
    String revenueFieldId = feedUserNotification.getRevenueFieldId();
    String revenueFieldFormat = feedUserNotification.getRevenueFieldFormat();
    // The pattern comes from the feed data; example: "#,###" with "1500000" gives "1,500,000"
    // where the default locale groups with commas.
    NumberFormat format = new DecimalFormat(revenueFieldFormat);

    try {
      // A value like "1500.50" fails parseInt; NumberFormatException extends
      // IllegalArgumentException, so the raw string is returned instead.
      int revenue = Integer.parseInt(elm.getFieldValue(revenueFieldId));
      return format.format(revenue);
    } catch (IllegalArgumentException ex) {
      Log.w("NotificationViewHolder", "Could not parse revenue field value", ex);
      return elm.getFieldValue(revenueFieldId);
    }
  }

  private SpannableString getNamedInfo(String tag, String info) {
    // Fills named_info_upper_case with the tag and info; the bold span covers the first
    // tag.length() characters, which is the tag when the resource puts it first.
    String formatted = mContext.getString(R.string.named_info_upper_case, tag, info);
    SpannableString ss = new SpannableString(formatted);
    ss.setSpan(new StyleSpan(Typeface.BOLD), 0, tag.length(), 0);
    return ss;
  }
}
