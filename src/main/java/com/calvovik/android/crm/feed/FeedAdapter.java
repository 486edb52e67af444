/*
 * Drives a RecyclerView feed built from two consecutive lists, latest then history, each a
 * FeedData with its own top and bottom loading-indicator rows. Every adapter position below
 * mLatest's adapter size maps into mLatest, and later positions are shifted into mHistory. Loads
 * are reported through onEventRequest, onEventResponse and onEventFailure, keyed by integer event
 * ids 0 to 4 (named by decodeEvent), and every list change goes through the shared
 * ContentsNotifier. Suggested follow-up rows call back into onCreateReply and onCreateTask, which
 * do network work on an AsyncTask. Task ids that are in flight are kept in mLoadingFollowUpSet so
 * that binding can draw those rows as loading.
 */
package com.calvovik.android.crm.feed;

import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.android.mail.compose.RIQComposeActivity;
import com.android.mail.providers.Message;
import com.calvovik.android.R;
import com.calvovik.android.auth.RIQAccount;
import com.calvovik.android.crm.MainActivity;
import com.calvovik.android.crm.prefs.RIQDefaultSharedPreferences;
import com.calvovik.android.data.network.FeedResponse;
import com.calvovik.android.data.network.NetworkUtil;
import com.calvovik.android.data.network.TasksNetworkUtil;
import com.calvovik.dto.client.EventStubDTO;
import com.calvovik.dto.client.StreamViewDTO;
import com.calvovik.dto.client.feed.FeedEmailTrackingDTO;
import com.calvovik.dto.client.feed.FeedItemDTO;
import com.calvovik.dto.client.feed.FeedSuggestedFollowupDTO;
import com.calvovik.dto.client.feed.FeedUserNotificationDTO;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Also acts as the SuggestedFollowupCallback handed to every bound FollowupViewHolder.
 */
public class FeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements SuggestedFollowupCallback {

    private MainActivity mContext;
    private FeedDataProvider mDataProvider;
    /**
     * Newer items; its rows always come before mHistory's rows in adapter positions.
     */
    private FeedData mLatest;
    private FeedData mHistory;

    private final ContentsNotifier mNotifier;
    private Listener mListener;

    private final EmailTrackingRecipientImageController mRecipientImageController;
    /**
     * Task ids with a reply or accept request running. Each id is added before its AsyncTask
     * starts and removed in onPostExecute, and onBindViewHolder reads it to pass the loading flag.
     */
    private Set<String> mLoadingFollowUpSet;

    @Override
    public void onCreateReply(final FeedSuggestedFollowupDTO feedSuggestedFollowupDTO, int position) {
        final String taskId = feedSuggestedFollowupDTO.getTaskDTO().getId();

        mLoadingFollowUpSet.add(taskId);

        new AsyncTask<Void, Void, Message>() {

            @Override
            protected Message doInBackground(Void... params) {
                // The task's rk2 property keys both the event lookup and the body fetch.
                String rk2 = feedSuggestedFollowupDTO.getTaskDTO().getPropertyValue("rk2");
                StreamViewDTO eventResponse = NetworkUtil.getEmailInfo(RIQAccount.getAuthToken(mContext), rk2, mContext);
                if (eventResponse == null || eventResponse.getEvents() == null || eventResponse.getEvents().isEmpty()) {
                    return null;
                }

                // Only the first returned event is used.
                EventStubDTO eventStub = eventResponse.getEvents().get(0);

                Message message = new Message();

                if (eventStub != null) {
                    String resourceId = eventStub.getBodyResourceId();
                    String emailBody = NetworkUtil.getEmailBody(RIQAccount.getAuthToken(mContext), rk2, resourceId, mContext);

                    message.dateReceivedMs = eventStub.getTime();
                    // Sender and recipient kids are resolved to values through the response's
                    // getKidValuesById map.
                    message.setFrom(eventResponse.getKidValuesById().get(eventStub.getFromKid()));
                    if (!eventStub.getToKids().isEmpty()) {
                        // Only the first element of getToKids is used, in that collection's
                        // iteration order.
                        String[] toKids = eventStub.getToKids().toArray(new String[eventStub.getToKids().size()]);
                        message.setTo(eventResponse.getKidValuesById().get(toKids[0]));
                    }

                    message.subject = eventStub.getProps().get("SUBJECT");

                    // If the body fetch fails, the summary prop is used and the task is not
                    // completed. If the body arrives, the task must also complete, or the whole
                    // reply fails and no compose screen opens.
                    if (emailBody == null) {
                        message.bodyHtml = eventStub.getProps().get("BODYSUMMARY");
                    } else if (TasksNetworkUtil.postCompleteTask(RIQAccount.getAuthToken(mContext), taskId, mContext)) {
                        message.bodyHtml = emailBody;
                    } else {
                        return null;
                    }

                    return message;
                }

                return null;
            }

            @Override
            protected void onPostExecute(Message message) {
                // When the activity is finishing or destroyed, nothing is touched, so the task id
                // also stays in mLoadingFollowUpSet.
                if (mContext == null || mContext.isFinishing() || mContext.isDestroyed()) {
                   return;
                }

                mLoadingFollowUpSet.remove(taskId);

                if (message != null) {
                    // Event 4 is the refresh event, which clears both lists and refills them from
                    // the response.
                    mDataProvider.getDataForEvent(4);
                    RIQComposeActivity.fakeReplyToAddressWithBody(mContext, null, message);
                } else {
                    // Makes the rows rebind, so the failed follow-up is drawn without its loading
                    // state now that its id is gone from the set.
                    mNotifier.notifyDataSetInvalidated();
                    Toast.makeText(mContext, R.string.fup_email_failed, Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    @Override
    public void onCreateTask(final FeedSuggestedFollowupDTO feedSuggestedFollowupDTO, int position) {
        final String taskId = feedSuggestedFollowupDTO.getTaskDTO().getId();

        mLoadingFollowUpSet.add(taskId);

        // The organization id is sent as the data source only when the preferences' organization
        // check holds; otherwise null is sent.
        final String dataSourceId = RIQDefaultSharedPreferences.getInstance(mContext).isSalesforceOrganization() ? RIQDefaultSharedPreferences.getInstance(mContext).getOrganizationId() : null;
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                return TasksNetworkUtil.postAcceptTask(RIQAccount.getAuthToken(mContext), dataSourceId, taskId, mContext);
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                mLoadingFollowUpSet.remove(taskId);

                if (aBoolean) {
                    mDataProvider.getDataForEvent(4);
                    Toast.makeText(mContext, R.string.fup_task_success, Toast.LENGTH_LONG).show();
                } else {
                    mNotifier.notifyDataSetInvalidated();

                    Toast.makeText(mContext, R.string.fup_task_failed, Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    /**
     * Receives a string resource id to show when a feed load fails.
     */
    public interface Listener {
        void onShowErrorMessage(int errorId);
    }

    public FeedAdapter(MainActivity context, FeedDataProvider dataProvider, Listener listener) {
        mContext = context;
        mDataProvider = dataProvider;
        mListener = listener;

        mLoadingFollowUpSet = new HashSet<>();

        // loading indicator ids: latest top/bottom and history top/bottom
        mLatest = new FeedData(-1L, -2L);
        mHistory = new FeedData(-3L, -4L);

        mNotifier = new ContentsNotifier(this, false);
        mRecipientImageController = new EmailTrackingRecipientImageController(context);

        // Stable ids hold because getItemId returns FeedData ids, and the negative ids of the
        // indicator rows are also how getEventId identifies them.
        setHasStableIds(true);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        switch (viewType) {
            case 0: {
                throw new UnsupportedOperationException("FEEDITEM_NOTIFICATION is deprecated");
            }
            case 1: {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                view = inflater.inflate(R.layout.email_tracking_item, parent, false);
                return new EmailTrackingViewHolder(mContext, view);
            }
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                view = inflater.inflate(R.layout.notification_item, parent, false);
                return new NotificationViewHolder(mContext, view);
            }
            case 3: {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                view = inflater.inflate(R.layout.followup_item, parent, false);
                return new FollowupViewHolder(mContext, view);
            }
            case 50: {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                view = inflater.inflate(R.layout.loading_list_item, parent, false);
                // Indicator rows get the data provider, unlike the other holders.
                return new LoadingIndicatorViewHolder(mContext, view, mDataProvider);
            }
        }

        throw new UnsupportedOperationException("onBindViewHolder called for unknown view type " + viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final int viewType = getItemViewType(position);

        switch (viewType) {
            case 0: {
                throw new UnsupportedOperationException("FEEDITEM_NOTIFICATION is deprecated");
            }
            case 1: {
                final FeedEmailTrackingDTO trackingData = (FeedEmailTrackingDTO) getFeedItem(position).getObject();
                EmailTrackingViewHolder tandem = (EmailTrackingViewHolder) holder;
                tandem.bind(trackingData);
                mRecipientImageController.bind(tandem, trackingData);
                break;
            }
            case 2: {
                final FeedUserNotificationDTO notification = (FeedUserNotificationDTO) getFeedItem(position).getObject();
                final NotificationViewHolder notificationViewHolder = (NotificationViewHolder) holder;
                notificationViewHolder.bind(notification);
                break;
            }
            case 3: {
                final FeedSuggestedFollowupDTO followupItem = (FeedSuggestedFollowupDTO) getFeedItem(position).getObject();
                FollowupViewHolder followUpViewHolder = (FollowupViewHolder) holder;
                // The third argument lets a rebound follow-up row keep its loading state while its
                // request runs.
                followUpViewHolder.bind(followupItem, this, mLoadingFollowUpSet.contains(followupItem.getTaskDTO().getId()));
                break;
            }
            case 50: {
                LoadingIndicatorViewHolder loadingIndicatorViewHolder = (LoadingIndicatorViewHolder) holder;
                // The indicator's negative id is turned back into the event it loads, and
                // getIndicatorMode supplies that indicator's current mode.
                int eventId = getEventId(getItemId(position));
                loadingIndicatorViewHolder.bind(eventId, getIndicatorMode(eventId));
                break;
            }
            default:
                throw new UnsupportedOperationException("onBindViewHolder called for unknown view type " + viewType);
        }
    }

    /**
     * For example, with a latest adapter size of 7, position 9 reads mHistory index 2.
     */
    public FeedItemDTO getFeedItem(int position) {
        if (position < mLatest.getAdapterSize()) {
            return mLatest.getFeedItem(position);
        }

        final int adjusted = position - mLatest.getAdapterSize();

        return mHistory.getFeedItem(adjusted);
    }

    @Override
    public int getItemCount() {
        // The sum of both adapter sizes, so history rows start at mLatest.getAdapterSize().
        return mLatest.getAdapterSize() + mHistory.getAdapterSize();
    }

    @Override
    public long getItemId(int i) {
        if (i < mLatest.getAdapterSize()) {
            return mLatest.getItemId(i);
        }

        final int adjusted = i - mLatest.getAdapterSize();

        return mHistory.getItemId(adjusted);
    }

    @Override
    public int getItemViewType(int i) {
        if (i < mLatest.getAdapterSize()) {
            return mLatest.getItemViewType(i);
        }

        final int adjusted = i - mLatest.getAdapterSize();

        return mHistory.getItemViewType(adjusted);
    }

    /**
     * Event 4 has no indicator and is skipped, because getLoadingIndicatorId would throw for it.
     * The others move their indicator to mode 1 when a request starts.
     */
    public void onEventRequest(int eventId) {
        if (hasLoadingIndicator(eventId)) {
            setLoadingIndicatorMode(eventId, 1);
        }
    }

    public void onEventResponse(int eventId, FeedResponse response) {
        // Each event merges its response into the list it targets. Events 0 and 1 also reset their
        // indicator to mode 0 first.
        switch (eventId) {
            case 0: {
                // A restore at once requests event 1 and puts the restored items into history,
                // after the latest rows.
                mDataProvider.getDataForEvent(1);
                setLoadingIndicatorMode(eventId, 0);
                if (!mLatest.isEmpty()) {
                    Log.w("FeedAdapter", "Adding feed items from cache when we have latest items");
                }
                mHistory.addAll(response, mNotifier, mLatest.getAdapterSize());
                break;
            }
            case 1: {
                setLoadingIndicatorMode(eventId, 0);
                mLatest.consolidate(response, mHistory, mNotifier);
                break;
            }
            case 2: {
                // When the response holds no items but the server reported some (original size
                // above 0), the same event is requested again. The indicator only drops to mode 0
                // when zero records came back.
                if (response.getData().isEmpty() && response.getOriginalSize() > 0) {
                    mDataProvider.getDataForEvent(2);
                }

                if (response.didReturnZeroRecords()) {
                    setLoadingIndicatorMode(eventId, 0);
                }

                //if our history list is not empty then we need to do this
                if (!mHistory.isEmpty()) {
                    mHistory.addAll(response, mNotifier, mLatest.getAdapterSize());
                } else {
                    mLatest.addAll(response, mNotifier, 0);
                }

                break;
            }
            case 3: {
                if (response.getData().isEmpty() && response.getOriginalSize() > 0) {
                    mDataProvider.getDataForEvent(3);
                }

                // Event 3 with an empty history is handled as event 2, which then uses the latest
                // bottom indicator (-2) and appends to mLatest.
                if (mHistory.isEmpty()) {
                    Log.w("FeedAdapter", "Splicing with empty history list. Are you double calling onEventResponse with LOADER_FEED_SPLICE?");
                    //fall back to adding the items to the end of our latest items
                    onEventResponse(2, response);
                } else {
                    mLatest.consolidate(response, mHistory, mNotifier);
                }

                break;
            }
            case 4: {
                // Both lists are emptied before the response fills mLatest, and the latest bottom
                // indicator is then set to mode 2.
                mLatest.clear(mNotifier, 0);
                mHistory.clear(mNotifier, 0);
                mLatest.addAll(response, mNotifier, 0);
                mLatest.setBottomIndicatorMode(2, mNotifier, 0, "we needed to enable bottom load more indicator");
                break;
            }
        }
    }

    /**
     * Event 0 resets its indicator and falls back to requesting event 1. Events 1 to 3 set their
     * indicator to mode 2. Status 1 shows no message, and event 0 never does. Status 2 picks the
     * no-network string and any other status the generic one.
     */
    public void onEventFailure(int eventId, int status) {
        switch (eventId) {
            case 0: {
                setLoadingIndicatorMode(eventId, 0);
                mDataProvider.getDataForEvent(1);
                break;
            }
            case 1:
            case 2:
            case 3: {
                setLoadingIndicatorMode(eventId, 2);
                break;
            }
        }

        if (status == 1) {
            return;
        }

        if (eventId == 1 ||
                eventId == 4 ||
                eventId == 2 ||
                eventId == 3) {
            if (mListener != null) {
                mListener.onShowErrorMessage(status == 2 ?
                        R.string.error_feed_no_network : R.string.error_fetching_feed);
            }
        }
    }

    private boolean hasLoadingIndicator(int eventId) {
        return eventId == 0 ||
                eventId == 1 ||
                eventId == 2 ||
                eventId == 3;
    }

    /**
     * Ids -1 and -2 are the latest top and bottom indicators, -3 and -4 the history ones. History
     * changes are offset by the latest adapter size so the notifier reports the right adapter
     * positions.
     */
    private void setLoadingIndicatorMode(int eventId, int mode) {
        long id = getLoadingIndicatorId(eventId);
        String event = decodeEvent(eventId);

        if (-1L == id) {
            mLatest.setTopIndicatorMode(mode, mNotifier, 0, "of event " + event);
        } else if (-2L == id) {
            mLatest.setBottomIndicatorMode(mode, mNotifier, 0, "of event " + event);
        } else if (-3L == id) {
            mHistory.setTopIndicatorMode(mode, mNotifier, mLatest.getAdapterSize(), "of event " + event);
        } else if (-4L == id) {
            mHistory.setBottomIndicatorMode(mode, mNotifier, mLatest.getAdapterSize(), "of event " + event);
        }
    }

    private long getLoadingIndicatorId(int eventId) {
        switch (eventId) {
            case 0:
                return -3L;
            case 1:
                return -1L;
            case 2:
                // For event 2, an empty history means appending happens under the latest list
                // (-2). Otherwise it happens under history (-4).
                return mHistory.isEmpty() ? -2L : -4L;
            case 3:
                return -2L;
        }

        throw new IllegalArgumentException("unknown event id " + eventId + " or event id doesn't have an associated loading indicator");
    }

    /**
     * Inverse of getLoadingIndicatorId. The latest bottom indicator (-2) means event 3 while
     * history has items, because it then sits between the two lists, and event 2 when history is
     * empty.
     */
    private int getEventId(long id) {
        if (-1L == id) {
            return 1;
        } else if (-2L == id) {
            return !mHistory.isEmpty() ? 3 : 2;
        } else if (-3L == id) {
            return 0;
        } else if (-4L == id) {
            return 2;
        }

        throw new IllegalArgumentException("unknown adapter id " + id);
    }

    /**
     * Chooses the same list per event as getLoadingIndicatorId, so a bound indicator shows the
     * mode that setLoadingIndicatorMode last set.
     */
    private int getIndicatorMode(int eventId) {
        switch (eventId) {
            case 0:
                return mHistory.getTopIndicatorMode();
            case 1:
                return mLatest.getTopIndicatorMode();
            case 2:
                return mHistory.isEmpty() ? mLatest.getBottomIndicatorMode() : mHistory.getBottomIndicatorMode();
            case 3:
                return mLatest.getBottomIndicatorMode();
        }

        throw new IllegalArgumentException("unknown event " + eventId);
    }

    public long getOldestTimestamp() {
        // The oldest item is in history when it has any, and the newest is in latest when it has
        // any.
        return !mHistory.isEmpty() ? mHistory.getOldestTimestamp() : mLatest.getOldestTimestamp();
    }

    public long getNewestTimestamp() {
        return !mLatest.isEmpty() ? mLatest.getNewestTimestamp() : mHistory.getNewestTimestamp();
    }

    public long getTearLineTimestamp() {
        // The oldest latest item marks the boundary where mLatest ends and mHistory begins.
        return mLatest.getOldestTimestamp();
    }

    /**
     * Returns the feed items around the visible range, from only one of the two lists, or null
     * when there is nothing to save.
     */
    public List<FeedItemDTO> getFeedItemsToCache(int firstPosition, int lastPosition) {
        // A position of -1 for either end yields null.
        if (firstPosition == -1 || lastPosition == -1) {
            return null;
        }

        boolean valid = false;

        // If every row in the range is a loading indicator (type 50), there is nothing to cache.
        for (int i = firstPosition; i <= lastPosition; ++i) {
            int type = getItemViewType(i);
            if (type != 50) {
                valid = true;
                break;
            }
        }

        if (!valid) {
            return null;
        }

        // The list is chosen by the first visible position only, compared with the last feed-item
        // position in mLatest.
        boolean inLatest = firstPosition < mLatest.getLastFeedItemPosition();

        firstPosition -= 5; //upper buffer of 5 rows
        lastPosition += 10; //lower buffer of 10 rows

        if (inLatest) {
            return mLatest.getFeedItems(firstPosition, lastPosition);
        } else {
            // For example, with a latest size of 20 and visible rows 25 to 30, the widened range
            // 20 to 40 becomes history indices 0 to 20.
            firstPosition -= mLatest.getAdapterSize();
            lastPosition -= mLatest.getAdapterSize();
            return mHistory.getFeedItems(firstPosition, lastPosition);
        }
    }

    public void unbindAll() {
        // Releases the recipient image bindings made in onBindViewHolder for tracking rows.
        mRecipientImageController.unbindAll();
    }

    /**
     * Names the events for the log messages passed by setLoadingIndicatorMode.
     */
    private String decodeEvent(int eventId) {
        switch (eventId) {
            case 0:
                return "EVENT_RESTORE";
            case 1:
                return "EVENT_LATEST";
            case 2:
                return "EVENT_APPEND";
            case 3:
                return "EVENT_SPLICE";
            case 4:
                return "EVENT_REFRESH";
        }

        return "UNKNOWN";
    }

}
