/*
 * Shows the activity feed in a RecyclerView and fetches its pages through loaders whose ids map
 * one-to-one onto the adapter's event ids. The adapter asks for data through getDataForEvent and
 * is told of each request, response and failure. On view creation the fragment restores the last
 * cached page from per-organization user preferences, or fetches the newest items when the
 * argument asks for it or no cache exists; paging fetches older items and swipe-to-refresh
 * reloads. On pause it serializes the items around the visible window, with the scroll position,
 * to those preferences on a background thread and records the newest timestamp shown. A watermark
 * kept in preferences decides whether a fresh fetch holds unseen items, which brings up a snackbar
 * that scrolls back to the top.
 */
package com.calvovik.android.crm.feed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.calvovik.android.R;
import com.calvovik.android.crm.MainActivity;
import com.calvovik.android.crm.prefs.RIQDefaultSharedPreferences;
import com.calvovik.android.crm.prefs.RIQPreferences;
import com.calvovik.android.data.loader.FeedItemLoader;
import com.calvovik.android.data.network.FeedResponse;
import com.calvovik.android.data.network.NetworkUtil;
import com.calvovik.android.fcm.FcmListenerService;
import com.calvovik.android.ui.InfiniteScrollManager;
import com.calvovik.android.ui.ViewUtil;
import com.calvovik.android.utils.SnackbarUtil;
import com.calvovik.dto.client.feed.FeedItemDTO;
import com.calvovik.tracking.TrackingClient;

import java.lang.reflect.Type;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The Activity Feed fragment.
 */
public class FeedFragment extends Fragment implements LoaderManager.LoaderCallbacks<FeedResponse>,
        FeedDataProvider, SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, FeedAdapter.Listener {

    private static final String TAG = "FeedFragment";

    /**
     * Holds the displayed items; loader results reach it only through onEventRequest,
     * onEventResponse and onEventFailure.
     */
    private FeedAdapter mFeedAdapter;

    /**
     * Name of the user preferences file that holds the cache and scroll state, built as "feed_"
     * plus the organization id (organization 42 gives "feed_42"); it is recomputed when the
     * organization-changed broadcast arrives.
     */
    private String mPrefsName;

    private LinearLayout mEmptyView;

    private View mSnackbarParentView;
    /**
     * The snackbar currently shown, or null; it is cleared by mSnackbarCallback on dismissal and
     * in onPause, so the two show methods only build a new one when none is up.
     */
    private Snackbar mSnackBar;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    private RecyclerView mRecyclerView;
    /**
     * Layout manager whose loadMore hook pages older items in; onLoadFinished reports back to it
     * and can disable it once the server returns nothing.
     */
    private InfiniteScrollManager mLayoutManager;

    public static FeedFragment newInstance() {
        return new FeedFragment();
    }

    /**
     * A single thread, so the background serialization of successive pauses runs one at a time and
     * in order.
     */
    private final Executor mExecutor = Executors.newSingleThreadExecutor();

    private Snackbar.Callback mSnackbarCallback = new Snackbar.Callback() {
        @Override
        public void onDismissed(Snackbar snackbar, int event) {
            super.onDismissed(snackbar, event);
            mSnackBar = null;
        }
    };

    /**
     * Set by the organization-changed broadcast and consumed by onResume, which issues exactly one
     * refresh and clears it.
     */
    private boolean mNeedsRefresh = false;
    private LocalBroadcastManager mLocalBroadcastManager;
    private IntentFilter mIntentFilter;
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((intent != null) && !TextUtils.isEmpty(intent.getAction())) {
                String action = intent.getAction();
                // Only the organization-changed action is acted on; the filter built in onCreate
                // admits no other action.
                switch (action) {
                    case "com.calvovik.android.pref/organization_changed":
                        // Switches the cache file to the new organization first, so the deferred
                        // refresh and later cache writes use the new file.
                        mPrefsName = getUserPrefsName();
                        mNeedsRefresh = true;
                        break;
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        mPrefsName = getUserPrefsName();

        // The receiver is registered in onCreateView and unregistered in onDestroyView, so it
        // lives as long as the view does.
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        mIntentFilter = new IntentFilter("com.calvovik.android.pref/organization_changed");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The page view is logged every time a view is requested, before the container check.
        TrackingClient.logPageView("Feed");

        // With no container there is nothing to attach to, so no adapter, loader or receiver is
        // set up.
        if (container == null) {
            return null;
        }

        View view = inflater.inflate(R.layout.fragment_feed, container, false);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.activity_list);
        mRecyclerView.setHasFixedSize(true);
        // The fragment is passed twice: once as the data provider the adapter requests events
        // from, and once as its listener.
        mFeedAdapter = new FeedAdapter((MainActivity) getActivity(), this, this);
        mRecyclerView.setAdapter(mFeedAdapter);

        mEmptyView = (LinearLayout) view.findViewById(R.id.empty_feed);

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_widget);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        ViewUtil.setupSwipeRefreshLayout(mSwipeRefreshLayout);

        mLayoutManager = new InfiniteScrollManager(getActivity()) {
            @Override
            protected void loadMore() {
                // LOADER_MORE builds its request from the adapter's oldest timestamp, so each page
                // continues below the last one shown.
                getLoaderManager().restartLoader(LOADER_MORE, null, FeedFragment.this);
            }
        };
        mLayoutManager.init(mRecyclerView);
        mRecyclerView.setLayoutManager(mLayoutManager);

        mSnackbarParentView = view.findViewById(R.id.activity_list_coordinator_layout);

        mLocalBroadcastManager.registerReceiver(mBroadcastReceiver, mIntentFilter);

        SharedPreferences userPreferences = RIQPreferences.getUserPreferences(getActivity(), mPrefsName);
        // Chooses the first load: the argument forces a network fetch of the newest items;
        // otherwise a cached list is restored if one was saved, else the newest items are fetched.
        // restartLoader ensures a fresh load instead of reusing a finished loader.
        if (getArgs().getBoolean(ARG_SHOW_NEWEST, false)) {
            getLoaderManager().restartLoader(LOADER_ID_NEWEST, null, this);
        } else if (userPreferences.contains(KEY_CACHED_FEED_ITEMS)) {
            getLoaderManager().restartLoader(LOADER_ID_CACHE, null, this);
        } else {
            getLoaderManager().restartLoader(LOADER_ID_NEWEST, null, this);
        }

        return view;
    }

    public Bundle getArgs() {
        // Falls back to Bundle.EMPTY so argument lookups never hit a null bundle.
        return getArguments() != null ? getArguments() : Bundle.EMPTY;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Pending feed notifications are removed as soon as the fragment attaches.
        FcmListenerService.deleteFeedNotifications(context);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Applies a refresh deferred by an organization change, then clears the flag so it runs
        // once.
        if (mNeedsRefresh) {
            onRefresh();
            mNeedsRefresh = false;
        }

        getActivity().setTitle(R.string.feed);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The cache is written first; the seen-timestamp update below does not depend on it.
        cacheCurrentState();

        SharedPreferences userPreferences = RIQPreferences.getUserPreferences(getActivity(), mPrefsName);
        // Long.MIN_VALUE as the default lets any displayed timestamp win the first time. With 1000
        // saved, a shown newest of 1500 is stored, while 900 leaves 1000, so the stored value only
        // grows.
        long newestSavedTimestamp = userPreferences.getLong(KEY_NEWEST_TIMESTAMP_SEEN,
                Long.MIN_VALUE);
        long newestDisplayedTimestamp = mFeedAdapter.getNewestTimestamp();
        boolean newCurrentNewestNeedsSaving = newestSavedTimestamp < newestDisplayedTimestamp;
        if (newCurrentNewestNeedsSaving) {
            userPreferences.edit().putLong(KEY_NEWEST_TIMESTAMP_SEEN, mFeedAdapter.getNewestTimestamp()).apply();
        }

        // Dismissed on pause so no snackbar lingers over another screen.
        if (mSnackBar != null) {
            mSnackBar.dismiss();
            mSnackBar = null;
        }
    }

    @Override
    public void onDestroyView() {
        // Mirrors the registration in onCreateView.
        mLocalBroadcastManager.unregisterReceiver(mBroadcastReceiver);

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // The null check covers a view that was never built because onCreateView returned early.
        if (mFeedAdapter != null) {
            mFeedAdapter.unbindAll();
        }

        // Destroys the more, newest, cache and tear-line loaders before the fragment goes away.
        getLoaderManager().destroyLoader(LOADER_MORE);
        getLoaderManager().destroyLoader(LOADER_ID_NEWEST);
        getLoaderManager().destroyLoader(LOADER_ID_CACHE);
        getLoaderManager().destroyLoader(LOADER_TEAR_LINE);

        super.onDestroy();
    }

    private void cacheCurrentState() {
        // The visible window bounds both the items the adapter returns for caching and the search
        // for the scroll anchor.
        int firstVisibleItem = mLayoutManager.findFirstVisibleItemPosition();
        int lastVisibleItem = mLayoutManager.findLastVisibleItemPosition();
        final List<FeedItemDTO> feedItemsToCache = mFeedAdapter.getFeedItemsToCache(firstVisibleItem, lastVisibleItem);

        // Captures the application context so the write in onPostExecute does not need the
        // activity, which may be gone by then.
        final Context ctx = getActivity() == null ? null : getActivity().getApplicationContext();

        // A null list from the adapter or a detached fragment means nothing is written and the
        // previous cache stays.
        if ((feedItemsToCache != null) && (ctx != null)) {

            // Save the displayed items together with the scroll position, so both can be
            // restored from the cache when the fragment is recreated.

            long newestVisibleTimestamp = mFeedAdapter.getItemId(firstVisibleItem);
            // Uses the first visible position whose view type is not 50 as the scroll anchor,
            // keeping its item id as a timestamp; if every visible row has that type the first
            // visible item's id is kept.
            for (int i = firstVisibleItem; i <= lastVisibleItem; i++) {
                if (mFeedAdapter.getItemViewType(i) != 50) {
                    newestVisibleTimestamp = mFeedAdapter.getItemId(i);
                    break;
                }
            }

            // Finds the anchor in the cached list by timestamp; if it is absent the index stays 0,
            // which restores to the top.
            int newVisibleIndex = 0;
            for (int i = 0; i < feedItemsToCache.size(); i++) {
                long itemTimestamp = feedItemsToCache.get(i).getTimestamp();
                if (newestVisibleTimestamp == itemTimestamp) {
                    newVisibleIndex = i;
                    break;
                }
            }

            final int position = newVisibleIndex;
            // The pixel offset is only read for a non-zero index, because index 0 is restored by a
            // plain scroll to the top.
            final int offset = newVisibleIndex == 0 ? 0 : mLayoutManager.findViewByPosition(firstVisibleItem).getTop();
            // Gson serialization runs on mExecutor; the preferences write happens back on the main
            // thread with apply.
            new AsyncTask<Object, Void, String>() {
                @Override
                protected String doInBackground(Object... params) {
                    String cachedString = null;
                    List<FeedItemDTO> feedItems = (List<FeedItemDTO>) params[0];
                    try {
                        cachedString = NetworkUtil.sGson.toJson(feedItems);
                    } catch (JsonParseException e) {
                        Log.w(TAG, e);
                    }

                    return cachedString;
                }

                @Override
                public void onPostExecute(String feedItemsJson) {
                    // A null string means serialization threw, so the previous cache is left as it
                    // was.
                    if (feedItemsJson != null) {
                        RIQPreferences.getUserPreferences(ctx, mPrefsName).edit()
                                .putString(KEY_CACHED_FEED_ITEMS, feedItemsJson)
                                .putInt(KEY_FIRST_ITEM_VISIBLE, position)
                                .putInt(KEY_ITEM_TOP, offset)
                                .apply();
                    }
                }
            }.executeOnExecutor(mExecutor, feedItemsToCache);
        }
    }

    @Override
    public Loader<FeedResponse> onCreateLoader(int id, Bundle args) {
        // The adapter is told of every request before the matching loader is built.
        int eventId = getEventId(id);

        mFeedAdapter.onEventRequest(eventId);

        switch(id) {
            case LOADER_ID_CACHE:
                // The cache loader reads the file named by mPrefsName at the time it is created.
                return new FeedItemCacheLoader(getContext(), mPrefsName);

            case LOADER_ID_NEWEST:
                // Each network loader asks for 20 items for the current organization; NEWEST and
                // REFRESH build the same request.
                return new FeedItemLoader(getActivity(), 20,
                        RIQDefaultSharedPreferences.getInstance(getActivity()).getOrganizationId());

            case LOADER_MORE:
                // MORE starts from the adapter's oldest timestamp and TEAR_LINE from its tear-line
                // timestamp.
                long oldestTimestamp = mFeedAdapter.getOldestTimestamp();
                return new FeedItemLoader(getActivity(), 20, oldestTimestamp,
                        RIQDefaultSharedPreferences.getInstance(getActivity()).getOrganizationId());

            case LOADER_TEAR_LINE:
                long tearLineTimestamp = mFeedAdapter.getTearLineTimestamp();
                return new FeedItemLoader(getActivity(), 20, tearLineTimestamp,
                        RIQDefaultSharedPreferences.getInstance(getActivity()).getOrganizationId());

            // REFRESH has its own id so that onLoadFinished can stop the swipe spinner only for
            // this load.
            case LOADER_REFRESH:
                return new FeedItemLoader(getActivity(), 20,
                        RIQDefaultSharedPreferences.getInstance(getActivity()).getOrganizationId());

            default:
                // Ids must come from getLoaderId; any other id fails here.
                throw new IllegalArgumentException("unknown loader id " + id);
        }
    }

    @Override
    public void onLoaderReset(Loader<FeedResponse> loader) {

    }

    @Override
    public void onLoadFinished(Loader<FeedResponse> loader, FeedResponse feedResponse) {
        // Destroying the loader once its result arrives means each result is handled once and the
        // next request for that id builds a new loader.
        getLoaderManager().destroyLoader(loader.getId());

        int eventId = getEventId(loader.getId());

        if (eventId == EVENT_REFRESH) {
            mSwipeRefreshLayout.setRefreshing(false);
        }

        // Only a call status of 1 together with available data counts as success; anything else
        // goes to the adapter's failure path along with that status.
        boolean noNetworkProblems = feedResponse.getNetworkCallStatus() == 1;
        if (noNetworkProblems && feedResponse.isDataAvailable()) {
            mFeedAdapter.onEventResponse(eventId, feedResponse);

            switch(eventId) {
                case EVENT_NEWEST:
                    // Checked before the watermark is advanced below: the snackbar appears only
                    // when the response's newest timestamp is past the watermark and the list is
                    // scrolled away from the top.
                    if (areNewItemsAvailable(feedResponse) && !isFirstPositionVisible()) {
                        showSnackbar();
                    }

                    break;

                case EVENT_CACHE:
                    SharedPreferences sharedPreferences = RIQPreferences.getUserPreferences(getActivity(), mPrefsName);
                    // Restores the saved scroll state. Index 0 scrolls to the top; a saved index
                    // of 5 with offset -40 becomes scrollToPositionWithOffset(6, -40).
                    int position = sharedPreferences.getInt(KEY_FIRST_ITEM_VISIBLE, 0);
                    int topItem = sharedPreferences.getInt(KEY_ITEM_TOP, 0);

                    if (position == 0) {
                        mLayoutManager.scrollToPosition(0);
                    } else {
                        mLayoutManager.scrollToPositionWithOffset(position + 1, topItem);
                    }
                    break;

                case EVENT_TEAR_LINE_FETCH:
                    break;

                case EVENT_MORE:
                    // Tells the scroll manager that paging finished; a page with zero records
                    // turns paging off.
                    mLayoutManager.onLoadFinished();
                    if (feedResponse.didReturnZeroRecords()) {
                        mLayoutManager.setEnabled(false);
                    }
                    break;

                default:
                    break;
            }

            // Every successful load advances the shared watermark to the response's newest
            // timestamp.
            FeedWatermark feedWatermark = provideWatermark(getActivity());
            feedWatermark.mark(feedResponse.getNewestTimestamp());

        } else {
            mFeedAdapter.onEventFailure(eventId, feedResponse.getNetworkCallStatus());
        }

        // Runs after both success and failure, so the empty view always matches the adapter's item
        // count.
        if (mFeedAdapter.getItemCount() == 0) {
            mRecyclerView.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.VISIBLE);
        } else {
            mEmptyView.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
        }
    }

    private boolean areNewItemsAvailable(FeedResponse feedResponse) {
        FeedWatermark feedWatermark = provideWatermark(getActivity());

        // A timestamp counts as new only when it is strictly above the watermark: with a watermark
        // of 1000, a newest of 1200 is new and 1000 is not.
        return !feedWatermark.isMarked(feedResponse.getNewestTimestamp());
    }

    private boolean isFirstPositionVisible() {
        return mLayoutManager.findFirstVisibleItemPosition() == 0;
    }

    private void showSnackbar() {
        // Skipped once the fragment has lost its activity or view.
        if ((getActivity() == null) || getView() == null) return;

        // An existing snackbar that is shown or queued is kept rather than replaced.
        if (mSnackBar == null || !mSnackBar.isShownOrQueued()) {
            // The action button uses this fragment as its click listener, so pressing it runs
            // onClick and scrolls to the top.
            mSnackBar = SnackbarUtil.makeAndShowSnackbar(getContext(), mSnackbarParentView,
                    getString(R.string.new_items_available),
                    R.color.color_primary, Snackbar.LENGTH_LONG,
                    R.string.view_button, this, mSnackbarCallback, null);
        }
    }

    @Override
    public void onShowErrorMessage(int messageResId) {
        // Error messages follow the same rules: no message when detached, and none replaces a
        // snackbar already shown.
        if ((getActivity() == null) || getView() == null) return;

        if (mSnackBar == null || !mSnackBar.isShownOrQueued()) {
            mSnackBar = SnackbarUtil.makeAndShowSimpleSnackbar(getContext(), mSnackbarParentView,
                    getString(messageResId),
                    R.color.coral_minus1, Snackbar.LENGTH_LONG);
        }
    }

    @Override
    public void onClick(View v) {
        // Smoothly scrolls back to the first item, where the newly loaded items sit.
        mLayoutManager.smoothScrollToPosition(mRecyclerView, null, 0);
    }

    private String getUserPrefsName() {
        return "feed_" + RIQDefaultSharedPreferences.getInstance(getActivity()).
                getOrganizationId();
    }

    @Override
    public void getDataForEvent(int eventId) {
        // The adapter's event id is translated to its loader id; restartLoader discards any load
        // already running for that id.
        getLoaderManager().restartLoader(getLoaderId(eventId), null, this);
    }

    /**
     * getLoaderId and getEventId must stay exact inverses, and a new event also needs a case in
     * onCreateLoader; the numbering differs, with the cache as loader 1 but event 0 and the newest
     * as loader 0 but event 1.
     */
    private int getLoaderId(int eventId) {
        switch(eventId) {
            case EVENT_CACHE:
                return LOADER_ID_CACHE;

            case EVENT_NEWEST:
                return LOADER_ID_NEWEST;

            case EVENT_TEAR_LINE_FETCH:
                return LOADER_TEAR_LINE;

            case EVENT_MORE:
                return LOADER_MORE;

            case EVENT_REFRESH:
                return LOADER_REFRESH;

            default:
                throw new IllegalArgumentException("unknown event " + eventId);
        }
    }

    private int getEventId(int loaderId) {
        switch(loaderId) {
            case LOADER_ID_NEWEST:
                return EVENT_NEWEST;

            case LOADER_ID_CACHE:
                return EVENT_CACHE;

            case LOADER_TEAR_LINE:
                return EVENT_TEAR_LINE_FETCH;

            case LOADER_MORE:
                return EVENT_MORE;

            case LOADER_REFRESH:
                return EVENT_REFRESH;

            default:
                throw new IllegalArgumentException("unknown loader id " + loaderId);
        }
    }

    @Override
    public void onRefresh() {
        // Swipe-to-refresh uses its own loader id, so its result turns off the spinner.
        getDataForEvent(EVENT_REFRESH);
    }

    /**
     * Builds the watermark on the application context, so it does not hold on to the activity.
     */
    public static FeedWatermark provideWatermark(Context context) {
        context = context.getApplicationContext();
        if (sFeedWatermark == null) {
            sFeedWatermark = new FeedWatermark(context);
        }
        return new FeedWatermark(context);
    }
    private static FeedWatermark sFeedWatermark;

    /**
     * Rebuilds a FeedResponse from the JSON list that cacheCurrentState stored.
     */
    private static class FeedItemCacheLoader extends AsyncTaskLoader<FeedResponse> {

        private SharedPreferences mSharedPreferences;

        FeedItemCacheLoader(Context ctx, String prefsName) {
            super(ctx);

            // The preferences are resolved once here, so a later change of mPrefsName does not
            // redirect a running loader.
            mSharedPreferences = RIQPreferences.getUserPreferences(getContext(), prefsName);
        }

        @Override
        protected void onStartLoading() {
            // The loader keeps no result of its own, so every start reads the preferences again.
            forceLoad();
        }

        @Override
        protected void onStopLoading() {
            cancelLoad();
        }

        @Override
        public FeedResponse loadInBackground() {
            // A missing key or JSON that fails to parse leaves the list null, and it is still
            // wrapped in a response.
            String cachedItems = mSharedPreferences.getString(KEY_CACHED_FEED_ITEMS, null);
            List<FeedItemDTO> feedItems = null;
            if (cachedItems != null) {
                // A parameterized TypeToken is needed because List<FeedItemDTO> cannot be
                // expressed as a class literal.
                Type responseType = TypeToken.getParameterized(List.class, FeedItemDTO.class).getType();
                try {
                    feedItems = NetworkUtil.sGson.fromJson(cachedItems, responseType);
                } catch (JsonParseException e) {
                    Log.w(TAG, "Deserializing cached feed items to cache has failed", e);
                }
            }

            return new FeedResponse(feedItems);
        }
    }

    /**
     * Keys are prefixed with the tag, giving for example "FeedFragment|feed_items".
     */
    private static final String KEY_PREFIX = TAG + "|";
    private static final String KEY_CACHED_FEED_ITEMS = KEY_PREFIX + "feed_items";
    private static final String KEY_FIRST_ITEM_VISIBLE = KEY_PREFIX + "first_item_visible";
    private static final String KEY_ITEM_TOP = KEY_PREFIX + "item_top";
    private static final String KEY_NEWEST_TIMESTAMP_SEEN = KEY_PREFIX + "newest_timestamp_seen";

    /**
     * Boolean argument that makes the first load fetch from the network even when a cache exists.
     */
    public static final String ARG_SHOW_NEWEST = "arg_show_newest";

    /**
     * Loader ids used with the fragment's LoaderManager.
     */
    private static final int LOADER_ID_CACHE = 1;
    private static final int LOADER_ID_NEWEST = 0;
    private static final int LOADER_MORE = 2;
    private static final int LOADER_TEAR_LINE = 3;
    private static final int LOADER_REFRESH = 4;

    /**
     * Event ids shared with the adapter through onEventRequest, onEventResponse, onEventFailure
     * and getDataForEvent.
     */
    private static final int EVENT_CACHE = 0;
    private static final int EVENT_NEWEST = 1;
    private static final int EVENT_MORE = 2;
    private static final int EVENT_TEAR_LINE_FETCH = 3;
    private static final int EVENT_REFRESH = 4;

}
