/*
 * Renders one stream event as a list row: the author line, a relative timestamp, body text chosen
 * by the event's type string, a comment count and the like state. After inflation, onFinishInflate
 * binds the child views, and the caller then passes an event and its StreamViewDTO to
 * readEventFromStream. The StreamViewDTO resolves person key ids to display names. renderEvent
 * resets mLikeable and mExpandable, and updateLikeView then reads them, so rendering must run
 * before the like state is drawn. Tapping like starts an AsyncTask that sends a like or unlike
 * request and, on success, changes local state only if the row still shows the same event.
 */
package com.calvovik.android.crm.elmstream;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.text.Html;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calvovik.android.R;
import com.calvovik.android.auth.RIQAccount;
import com.calvovik.android.data.network.EntityListsNetworkUtil;
import com.calvovik.android.data.network.NetworkUtil;
import com.calvovik.android.ui.AnimUtil;
import com.calvovik.android.ui.PicassoHelper;
import com.calvovik.android.utils.StringUtil;
import com.calvovik.dto.client.EventContributionViewDTO;
import com.calvovik.dto.client.EventStubDTO;
import com.calvovik.dto.client.FieldDTO;
import com.calvovik.dto.client.FieldDTO.FieldDataType;
import com.calvovik.dto.client.FieldDTO.FieldType;
import com.calvovik.dto.client.PersonDTO;
import com.calvovik.dto.client.RemoteImageDTO;
import com.calvovik.dto.client.SocialActionDTO;
import com.calvovik.dto.client.StreamViewDTO;
import com.calvovik.tracking.TrackingClient;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Event for entity list member streams.
 */
public class EntityListMemberEventItem extends RelativeLayout implements View.OnClickListener {
  private static final String TAG = EntityListMemberEventItem.class.getSimpleName();

  /**
   * One static formatter shared by all rows, with a fixed US-locale pattern; used for meeting
   * dates and for Date-typed field values.
   */
  private static final SimpleDateFormat
      sEventDateFormat = new SimpleDateFormat("EEE MMM d, yyyy", Locale.US);

  /**
   * Taken from getContext() after the super constructor has run.
   */
  private final Context mContext;
  private Resources mResources;

  private ImageView mAuthorImageView;
  private TextView mAuthorNameView;
  private TextView mTimestampView;
  protected TextView mBodyTextView;
  private ImageView mLikeButton;
  private TextView mLikeCountView;
  private ImageView mCommentIcon;
  private TextView mCommentCountView;

  protected StreamViewDTO mStreamView;
  protected EventStubDTO mEvent;
  private Map<String, String> mEventProperties;
  private String mPageName;
  /**
   * Derived from the event's social actions in readEventFromStream, then moved by one after each
   * successful toggle.
   */
  private int mLikeCount;
  private boolean mLiked;
  /**
   * Reset to true on every render; only the "clps" type sets it false, which hides the like button
   * and makes onClick ignore taps.
   */
  private boolean mLikeable = true;
  /**
   * Set true only for "clps" events and read by callers through isExpandable.
   */
  private boolean mExpandable = false;

  public EntityListMemberEventItem(Context context, AttributeSet attrs) {
    super(context, attrs);
    mContext = getContext();
    mResources = context.getResources();
  }

  @Override
  protected void onFinishInflate() {
    // Every one of these ids must exist in the inflated layout, since later setText and
    // setVisibility calls use the results directly; only the like button gets a click listener,
    // with this view as the handler.
    super.onFinishInflate();

    mAuthorImageView = (ImageView) findViewById(R.id.event_item_author_image);
    mAuthorNameView = (TextView) findViewById(R.id.event_item_author_name);
    mTimestampView = (TextView) findViewById(R.id.event_item_time);
    mBodyTextView = (TextView) findViewById(R.id.event_item_body_text);

    mLikeButton = (ImageView) findViewById(R.id.event_item_like_button);
    mLikeCountView = (TextView) findViewById(R.id.event_item_like_count);
    mCommentIcon = (ImageView) findViewById(R.id.event_item_comment_icon);
    mCommentCountView = (TextView) findViewById(R.id.event_item_comment_count);

    mLikeButton.setOnClickListener(this);
  }

  public void setPageName(String pageName) {
    mPageName = pageName;
  }

  /**
   * The event is rendered first because renderEvent resets mLikeable, which updateLikeView reads
   * at the end. Each LIKE action adds one to the count, and mLiked becomes true if any LIKE
   * belongs to the current user. Example: three actions, two of them LIKE and one of those by this
   * user, give a count of 2 and liked true. getSocialActions must be non-null, and so must the
   * account's user id, since equals is called on it.
   */
  public void readEventFromStream(EventStubDTO event, StreamViewDTO streamView) {
    Objects.requireNonNull(event, "event can not be null");
    Objects.requireNonNull(streamView, "streamView can not be null");
    mEvent = event;
    mEventProperties = event.getProps();
    mStreamView = streamView;
    renderEvent();

    String userId = RIQAccount.getUserId(mContext);
    List<SocialActionDTO> socialActions = event.getSocialActions();

    // Reset before counting because the same view can be rebound to a different event.
    mLikeCount = 0;
    mLiked = false;

    for (SocialActionDTO action : socialActions) {
      if (action.getSocialActionType() == SocialActionDTO.SocialActionType.LIKE) {
        mLikeCount += 1;
        if (userId.equals(action.getUserId())) {
          mLiked = true;
        }
      }
    }
    updateCommentView();
    updateLikeView();
  }

  public boolean isExpandable() {
    return mExpandable;
  }

  public EventStubDTO getEvent() {
    return mEvent;
  }

  /**
   * Fewer than three threaded events gives the list size, or 0 when the list is null. At three or
   * more the total child count is used instead: 2 threaded gives 2, while 3 threaded with 7 total
   * children gives 7.
   */
  protected long computeThreadCount() {
    long threadCount = mEvent.getThreadedEvents() != null ? mEvent.getThreadedEvents().size() : 0;
    if (threadCount >= 3) {
      // From three threaded events on, show the event's total number of children instead.
      threadCount = mEvent.getTotalNumberOfChildren();
    }
    return threadCount;
  }

  /**
   * Both the icon and the number are hidden when the count is zero or when a subclass turns
   * showCommentCount off.
   */
  protected void updateCommentView() {
    final long commentCount = computeThreadCount();

    if (showCommentCount() && commentCount > 0) {
      mCommentIcon.setVisibility(VISIBLE);
      mCommentCountView.setVisibility(View.VISIBLE);
      mCommentCountView.setText(String.valueOf(commentCount));
    } else {
      mCommentIcon.setVisibility(GONE);
      mCommentCountView.setVisibility(GONE);
    }
  }

  /**
   * Hook for subclasses; this class always shows the count when it is positive.
   */
  protected boolean showCommentCount() {
    return true;
  }

  /**
   * Takes the first remote image's source URL and passes it through NetworkUtil.getWebUrl when it
   * is non-empty. The result is null when the list is null or empty or its first entry is null,
   * and an empty source URL comes back unchanged.
   */
  protected String getAuthorImageUrl(PersonDTO author) {
    if (!"comment".equals(mEvent.getType())) {
      // Comment is the only event type currently rendered with author images.
      return null;
    }

    String imageUrl = null;
    if (author.getRemoteImages() != null && author.getRemoteImages().size() >= 1) {
      if (author.getRemoteImages().get(0) != null) {
        imageUrl = author.getRemoteImages().get(0).getSourceUrl();
        if (!TextUtils.isEmpty(imageUrl)) {
          imageUrl = NetworkUtil.getWebUrl(imageUrl);
        }
      }
    }
    return imageUrl;
  }

  /**
   * The author key id falls back to the first key id. The name is resolved through the stream
   * view, then from the account's full name for "_MYSELF_", then from the no_name string, and is
   * finally trimmed. The switch then sets the image and body, and some types also replace the
   * author line.
   */
  protected void renderEvent() {
    String authorName = "";
    // Cleared first so that a reused row keeps no stale text when a type leaves the name or body
    // unset.
    mAuthorNameView.setText("");
    mBodyTextView.setText("");
    String authorKeyId = mEvent.getAuthorKeyId();
    if (TextUtils.isEmpty(authorKeyId) && mEvent.getKeyIds() != null
        && !mEvent.getKeyIds().isEmpty()) {
      authorKeyId = mEvent.getKeyIds().get(0);
    }

    PersonDTO author = mStreamView.getPersonByKid(authorKeyId);
    if (author != null) {
      authorName = author.getPrettyDescription();
    }

    String authorImageUrl = null;
    if (author != null) {
      authorImageUrl = getAuthorImageUrl(author);
    }

    if (TextUtils.isEmpty(authorName)) {
      author = mStreamView.getPersonByKid(authorKeyId);
      if (author != null) {
        authorName = author.getPrettyDescription();
      }
    }

    if (TextUtils.isEmpty(authorName) && "_MYSELF_".equals(authorKeyId)) {
      // Fall back to the account's own name for the current user
      authorName = RIQAccount.getFullName(getContext());
    }

    if (TextUtils.isEmpty(authorName)) {
      authorName = mContext.getString(R.string.no_name);
    }
    if (!TextUtils.isEmpty(authorName)) {
      authorName = authorName.trim();
    }

    mAuthorNameView.setText(authorName);

    String eventDateString =
        StringUtil.timestampToRelativeTime(System.currentTimeMillis(), mEvent.getTime());
    mTimestampView.setText(eventDateString);

    // Reset on every render because only the "clps" branch changes these flags.
    mLikeable = true;
    mExpandable = false;

    // getType must be non-null, since a switch on a null String throws NullPointerException.
    switch (mEvent.getType()) {
      case "api_generic":
        mAuthorImageView.setImageResource(R.drawable.riq_plug);
        mBodyTextView.setText(mEventProperties.get("body"));
        Linkify.addLinks(mBodyTextView, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES
            | Linkify.PHONE_NUMBERS);
        break;
      case "call":
        PicassoHelper.loadRoundedCorner(mContext, authorImageUrl, R.drawable.riq_phone_call,
                                        mAuthorImageView);

        String fromToCall;
        // More than one key id means there are recipients to list; a lone author gets the
        // author_made_a_call sentence. getKeyIds must be non-null here.
        if (mEvent.getKeyIds().size() > 1) {
          fromToCall = buildFromTo(authorName, R.string.called);
        } else {
          fromToCall = mResources.getString(R.string.author_made_a_call, authorName);
        }
        mAuthorNameView.setText(fromToCall);
        String comment = extractComment();
        if (comment != null) {
          mBodyTextView.setText(comment);
          Linkify.addLinks(mBodyTextView, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES
              | Linkify.PHONE_NUMBERS);
        };
        break;
      case "dmtg":
        renderMeetingEvent(authorName, R.string.canceled_the_meeting_on);
        break;
      case "smtg":
        renderMeetingEvent(authorName, R.string.scheduled_a_meeting_on);
        break;
      case "rsmtg":
        renderMeetingEvent(authorName, R.string.rescheduled_a_meeting_to);
        break;
      case "mtg":
        renderMeetingEvent(authorName, R.string.had_a_meeting_on);
        break;
      case "field":
        mAuthorImageView.setImageResource(R.drawable.riq_field_change);
        renderFieldChange(authorName, 1);
        break;
      case "pm":
        mAuthorImageView.setImageResource(R.drawable.riq_field_change);
        // Only the exact value "PLAY" gives the shared message; any other value, or a missing
        // "pmv", gives the not-shared one.
        if ("PLAY".equals(mEventProperties.get("pmv"))) {
          mBodyTextView.setText(mResources.getString(R.string.activity_is_being_shared));
        } else {
          mBodyTextView.setText(mResources.getString(R.string.activity_is_no_longer_shared));
        }
        break;
      case "note":
        PicassoHelper.loadRoundedCorner(mContext, authorImageUrl, R.drawable.riq_field_change,
                                        mAuthorImageView);
        mBodyTextView.setText(mEventProperties.get("body"));

        Linkify.addLinks(mBodyTextView, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES
            | Linkify.PHONE_NUMBERS);
        break;
      case "emailview": {
        PicassoHelper.loadRoundedCorner(mContext, authorImageUrl, R.drawable.riq_read_receipt,
                                        mAuthorImageView);
        String subject = mEventProperties.get("SUBJECT");
        if (TextUtils.isEmpty(subject)) {
          mBodyTextView.setText(mResources.getString(R.string.an_email_was_viewed));
        } else {
          mBodyTextView.setText(mResources.getString(R.string.the_email_was_viewed, subject));
        }
        break;
      }
      case "email":
        PicassoHelper.loadRoundedCorner(mContext, authorImageUrl, R.drawable.riq_email,
                                        mAuthorImageView);
        fromToCall = buildFromTo(authorName, R.string.emailed);
        mAuthorNameView.setText(fromToCall);
        // A Locked contribution hides the body from everyone but its owner. Otherwise the
        // "BODYSUMMARY" HTML is flattened to plain text, and a missing summary shows
        // email_not_available.
        if (mEvent.getContributionType() == EventContributionViewDTO.ContributionType.Locked
            && !mEvent.isMine()) {
          mBodyTextView.setText(R.string.email_is_private);
        } else {
          String summary = mEventProperties.get("BODYSUMMARY");
          if (summary != null) {
            summary = Html.fromHtml(summary).toString();
            mBodyTextView.setText(summary);
          } else {
            mBodyTextView.setText(R.string.email_not_available);
          }
        }
        break;
      case "custom":
        mAuthorImageView.setImageResource(R.drawable.riq_plug);
        mAuthorNameView.setText(mEventProperties.get("SUBJECT") + " " + buildToList());
        // Custom events must carry a "body" property, because it is trimmed without a null check.
        mBodyTextView.setText(mEventProperties.get("body").trim());
        Linkify.addLinks(mBodyTextView, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES
            | Linkify.PHONE_NUMBERS);
        break;
      case "fupc":
        final String format;
        PicassoHelper.loadRoundedCorner(mContext, authorImageUrl, R.drawable.riq_checkmark,
                                        mAuthorImageView);
        format = mResources.getString(R.string.task_completed_with, buildToList());
        mBodyTextView.setText(format);
        break;
      case "clps":
        // "clpet" picks the sub-rendering and "clpec" gives the count, defaulting to 1 when
        // absent; a non-numeric "clpec" throws NumberFormatException. A "clpet" other than "email"
        // or "field" sets the flags but leaves the body empty.
        final String col = mEventProperties.get("clpet");
        final int count;
        final String clpec = mEventProperties.get("clpec");
        if (clpec == null) {
          count = 1;
        } else {
          count = Integer.parseInt(clpec);
        }
        mLikeable = false;
        mExpandable = true;
        if ("email".equals(col)) {
          fromToCall = buildFromTo(authorName, R.string.emailed);
          mAuthorNameView.setText(fromToCall);
          PicassoHelper.loadRoundedCorner(mContext, authorImageUrl, R.drawable.riq_email,
                                          mAuthorImageView);
          mBodyTextView.setText(mResources.getQuantityString(R.plurals.n_private_emails, count,
                                                             count));
        } else if ("field".equals(col)) {
          PicassoHelper.loadRoundedCorner(mContext, authorImageUrl, R.drawable.riq_field_change,
                                          mAuthorImageView);
          renderFieldChange(authorName, count);
        }
        break;
      case "comment":
        PicassoHelper.loadRoundedCorner(mContext, authorImageUrl, R.drawable.ic_contact_picture,
                                                    mAuthorImageView);
        mBodyTextView.setText(mEventProperties.get("body"));
        Linkify.addLinks(mBodyTextView, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES
            | Linkify.PHONE_NUMBERS);
        break;
      // Unknown types keep the author name and timestamp, but the body stays empty.
      default:
        Log.e(TAG, "Not rendering unknown event type " + mEvent.getType());
    }
  }

  /**
   * Returns the explicit comment if it has been set on an event.
   */
  private String extractComment() {
    // "cmm" is parsed as a JSON object, and its "text" is returned only when present, non-null and
    // non-empty. Example: {"text":""} gives null, while {"text":"Follow up"} gives "Follow up".
    // Malformed JSON is swallowed and also gives null.
    final String jsonCmm = mEventProperties.get("cmm");
    String comment = null;
    if (jsonCmm != null) {
      try {
        JSONObject cmmObj = new JSONObject(jsonCmm);
        if (cmmObj.has("text") && !cmmObj.isNull("text")) {
          comment = cmmObj.getString("text");
          if (TextUtils.isEmpty(comment)) {
            return null;
          }
        }
      } catch (JSONException e) {
      }
    }
    if (TextUtils.isEmpty(comment)) {
      return null;
    }
    return comment;
  }

  /**
   * The header uses a plural string keyed by count. "ft" and "fy" must be valid enum constant
   * names, since valueOf throws on null or unknown names. The checks run in a fixed order: Date,
   * Record, File (by field type), MultiRecord, MultiText, Status, and finally the raw "fv".
   */
  private void renderFieldChange(String authorName, int count) {
    mAuthorNameView.setText(mResources.getQuantityString(R.plurals.author_made_n_field_changes,
                                                         count, authorName, count));

    final String fieldName = mEventProperties.get("fn");

    String value = null;
    FieldDTO.FieldDataType fieldDataType =
        FieldDTO.FieldDataType.valueOf(mEventProperties.get("ft"));
    FieldType fieldType = FieldType.valueOf(mEventProperties.get("fy"));
    if (fieldDataType == FieldDataType.Date) {
      try {
        // "fv" holds epoch milliseconds; if it cannot be parsed, value stays null and the message
        // falls through to field_has_been_deleted.
        long dateTime = Long.valueOf(mEventProperties.get("fv"));
        value = sEventDateFormat.format(new Date(dateTime));
      } catch (NumberFormatException e) {
      }
    } else if (fieldDataType == FieldDataType.Record) {
      if (fieldType == FieldDTO.FieldType.Person) {
        value = mEventProperties.get("fv");
        if (!TextUtils.isEmpty(value)) {
          // When splitting on "@" gives exactly two parts, the second part is used, so "a@b" shows
          // "b". Otherwise a non-empty "fsds" replaces the value, and if "fsds" is empty the raw
          // "fv" is kept.
          String[] parts = value.split("@");
          if (parts.length == 2) {
            value = parts[1];
          } else if (!TextUtils.isEmpty(mEventProperties.get("fsds"))) {
            value = mEventProperties.get("fsds");
          }
        }
      } else {
        value = mEventProperties.get("fsds");
      }
    } else if (fieldType == FieldDTO.FieldType.File) {
      // A "RemoveItem" operation leaves value null, which selects the file-removed message below.
      String operation = mEventProperties.get("oper");
      if (!"RemoveItem".equals(operation)) {
        value = mEventProperties.get("fsds");
      }
    } else if (fieldDataType == FieldDataType.MultiRecord) {
      value = mEventProperties.get("fsds");
      if (!TextUtils.isEmpty(value)) {
        // The "||" separators become comma-space, so "A||B" is shown as "A, B".
        value = value.replaceAll("\\|\\|", ", ");
      }
    } else if (fieldDataType == FieldDataType.MultiText) {
      value = mEventProperties.get("fv");
      if (!TextUtils.isEmpty(value)) {
        value = value.replaceAll("\\|\\|", ", ");
      }
    } else if (fieldType == FieldDTO.FieldType.Status) {
      value = mEventProperties.get("fsds");
    } else {
      value = mEventProperties.get("fv");
    }

    final String changeMsg;
    // An empty value means the field was cleared; File fields get their own wording in both the
    // cleared and the set case.
    if (TextUtils.isEmpty(value)) {
      if (fieldType == FieldType.File) {
        changeMsg = mResources.getString(R.string.field_had_file_removed, fieldName);
      } else {
        changeMsg = mResources.getString(R.string.field_has_been_deleted, fieldName);
      }
    } else {
      if (fieldType == FieldType.File) {
        changeMsg = mResources.getString(R.string.field_now_has_file, fieldName, value);
      } else {
        changeMsg = mResources.getString(R.string.field_is_now_value, fieldName, value);
      }
    }
    mBodyTextView.setText(changeMsg);
  }

  /**
   * The body starts with the event time formatted by sEventDateFormat. "BODYSUMMARY" and then the
   * extracted comment are each appended after ":\n" when present, so with both present the body
   * reads "<date sentence>:\n<summary>:\n<comment>".
   */
  private void renderMeetingEvent(String authorName, int formatRes) {
    String fromMeeting = buildFromTo(authorName, R.string.with);
    mAuthorNameView.setText(fromMeeting);
    String body;
    Date date = new Date(mEvent.getTime());
    String dateString = sEventDateFormat.format(date);
    body = mResources.getString(formatRes, dateString);

    String bodySummary = mEventProperties.get("BODYSUMMARY");
    if (!TextUtils.isEmpty(bodySummary)) {
      body += ":\n" + bodySummary;
    }

    final String comment = extractComment();
    if (comment != null) {
      body += ":\n" + comment;
    }

    mAuthorImageView.setImageResource(R.drawable.riq_meeting);
    mBodyTextView.setText(body);
    Linkify.addLinks(mBodyTextView, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES
        | Linkify.PHONE_NUMBERS);
  }

  /**
   * Only the first five key ids are examined. Index 0 is the author and is never listed, and
   * repeats of the author or of an earlier id are skipped. Ids unknown to the stream view are
   * dropped but still count toward the five. Example: [A, B, A, C] with C unknown gives only B's
   * name. keyIds must be non-empty because index 0 is read unconditionally.
   */
  private String buildToList() {
    final List<String> keyIds = mEvent.getKeyIds();
    final String authorKid = keyIds.get(0);
    final StringBuilder to = new StringBuilder();
    // Only display up to 5 recipients.
    int numRecipients = Math.min(5, mEvent.getKeyIds().size());
    // Must include author in this list, to avoid duplication.
    final List<String> renderedKids = new ArrayList<String>(numRecipients);
    renderedKids.add(authorKid);
    boolean hasTo = false;
    for (int i = 1; i < numRecipients; i++) {
      if (!renderedKids.contains(mEvent.getKeyIds().get(i))) {
        renderedKids.add(mEvent.getKeyIds().get(i));
        PersonDTO recipient = mStreamView.getPersonByKid(mEvent.getKeyIds().get(i));
        if (recipient != null) {
          if (hasTo) {
            to.append(", ");
          }
          to.append(recipient.getPrettyDescription());
          hasTo = true;
        }
      }
    }
    return to.toString();
  }

  /**
   * Returns the author name alone when no recipient resolves; otherwise it joins "author <verb>
   * recipients" with single spaces.
   */
  private String buildFromTo(String authorName, int formatRes) {
    String toRecipients = buildToList();
    if (TextUtils.isEmpty(toRecipients)) {
      return authorName;
    }
    return authorName + " " + mResources.getString(formatRes) + " " + toRecipients;
  }

  /**
   * The icon follows mLiked, and the count shows only when positive. A non-likeable event hides
   * both the count and the button whatever the count is.
   */
  private void updateLikeView() {
    if (mLiked) {
      mLikeButton.setImageResource(R.drawable.ic_like_24_biscay);
    } else {
      mLikeButton.setImageResource(R.drawable.ic_like_24_geyser);
    }
    if (mLikeCount > 0) {
      mLikeCountView.setText(String.valueOf(mLikeCount));
      mLikeCountView.setVisibility(View.VISIBLE);
    } else {
      mLikeCountView.setVisibility(View.GONE);
    }

    if (mLikeable) {
      mLikeButton.setVisibility(View.VISIBLE);
    } else {
      mLikeCountView.setVisibility(View.GONE);
      mLikeButton.setVisibility(View.GONE);
    }
  }

  /**
   * The button stays disabled until the request returns, which blocks overlapping requests. The
   * event and its liked flag are captured so that rebinding the row meanwhile cannot change which
   * request is sent or which event receives the result.
   */
  private void likeToggle() {
    mLikeButton.setEnabled(false);
    AnimUtil.bounceView(mLikeButton);
    
    final EventStubDTO event = mEvent;
    final boolean liked = mLiked;
    new AsyncTask<Void, Void, EventStubDTO>() {
      @Override
      protected EventStubDTO doInBackground(Void... args) {
        // A currently liked event sends an unlike request; otherwise a like request is sent.
        if (liked) {
          TrackingClient.logClick("btn_like", mPageName);
          String authToken = RIQAccount.getAuthToken(mContext);
          return EntityListsNetworkUtil.unlikeEvent(authToken, event, mContext);
        } else {
          TrackingClient.logClick("btn_unlike", mPageName);
          String authToken = RIQAccount.getAuthToken(mContext);
          return EntityListsNetworkUtil.likeEvent(authToken, event, mContext);
        }
      }

      @Override
      protected void onPostExecute(EventStubDTO result) {
        if (mLikeButton != null) {
          mLikeButton.setEnabled(true);
        }
        // The returned social actions are stored on the captured event in any case. Local state is
        // flipped and the count moved by one only if the row still shows that event, because
        // otherwise it is drawing a different event. A null result counts as failure.
        if (result != null) {
          event.setSocialActions(result.getSocialActions());
          if (event == mEvent) {
            mLiked = !liked;
            if (mLiked) {
              mLikeCount++;
            } else {
              mLikeCount--;
            }
            updateLikeView();
          }
        } else {
          // liked holds the state before the failed request, so this picks the message for
          // the action that was attempted.
          int message = liked ? R.string.unlike_failed : R.string.like_failed;
          Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
        }
      }
    }.execute();
  }

  @Override
  public void onClick(View v) {
    // Taps are ignored for non-likeable events such as "clps", even though the button is then
    // hidden.
    if (v.getId() == R.id.event_item_like_button && mLikeable) {
      likeToggle();
    }
  }
}
