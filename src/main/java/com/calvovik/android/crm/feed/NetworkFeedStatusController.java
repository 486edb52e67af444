package com.calvovik.android.crm.feed;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;

import com.google.common.collect.Sets;
import com.calvovik.android.R;
import com.calvovik.android.crm.prefs.RIQDefaultSharedPreferences;
import com.calvovik.android.data.model.Resource;
import com.calvovik.android.data.network.FeedResponse;
import com.calvovik.android.data.network.retrofit.IQCall;
import com.calvovik.android.data.network.retrofit.NetworkApi;
import com.calvovik.android.data.network.retrofit.serviceInterface.FeedApiService;
import com.calvovik.android.data.repository.SimpleIQCallback;
import com.calvovik.dto.client.feed.FeedDTO;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;

import okhttp3.Request;

import retrofit2.Response;

/**
 * A concrete implementation of a {@link FeedStatusController} that uses the network to check the status of a feed.
 * {@link NetworkFeedStatusController#sync()} notifies observers from the last response and then asynchronously
 * fetches the feed to notify them of status changes.
 */
public class NetworkFeedStatusController extends AndroidViewModel implements FeedStatusController {

    private final Set<FeedStatusObserver> mObservers;
    private String mStatus;

    private FeedResponse mLastResponse = FeedResponse.EMPTY;
    private final FeedWatermark mWatermark;
    private IQCall<FeedDTO> mFeedDTOIQCall;

    public NetworkFeedStatusController(Application application) {
        super(application);
        // Observers are held weakly through a WeakHashMap, so one that nobody else references
        // drops out of the set without being removed.
        mObservers = newWeakHashSet();
        mWatermark = FeedFragment.provideWatermark(getApplication());
        // The starting status is the stale text, so a first response that also reads as stale
        // notifies no one.
        mStatus = getApplication().getString(R.string.feed_status_stale);
    }

    /**
     * Updates the status of the feed by notifying observers from the last response.
     * Also, asynchronously queries the backend for the feed and notifies observers if the status changes.
     */
    @Override
    public void sync() {
        // Observers are first notified from the cached response so they get a status at once,
        // before the network answer arrives.
        notifyFromFeedResponse(mLastResponse);
        asyncNotifyFromLatestFeedResponse();
    }

    /**
     * Updates the current {@link FeedResponse} and notifies observers if the status changes.
     *
     * @param feedResponse The latest {@link FeedResponse} containing a list of newest items
     */
    private void notifyFromFeedResponse(FeedResponse feedResponse) {
        mLastResponse = feedResponse;
        notifyFeedStatus(getFeedStatusFromResponse(feedResponse));
    }

    /**
     * Queries for the latest feed and notifies observers if the status changes.
     */
    private void asyncNotifyFromLatestFeedResponse() {
        //If we are not already fetching the feed
        if (mFeedDTOIQCall == null) {
            //Initiate a network call to fetch the latest feed items
            mFeedDTOIQCall = NetworkApi.getInstance().getSalesforceApiService(FeedApiService.class)
                    .fetchFeedItems(1, RIQDefaultSharedPreferences.getInstance(getApplication()).getOrganizationId());

            //Enqueue the request
            mFeedDTOIQCall.enqueue(new SimpleIQCallback<FeedDTO>() {
                @Override
                public void error(Resource<FeedDTO> errorResource) {
                    // A failed fetch is treated as a response with no items, and the call is
                    // cleared afterwards so the next sync can fetch again.
                    notifyFromFeedResponse(new FeedResponse(null));
                    mFeedDTOIQCall = null;
                }

                @Override
                public void success(Request request, Response<FeedDTO> response) {
                    FeedDTO feedDTO = response.body();
                    // A missing body is passed on as a null item list, the same as an error.
                    List feedItems = feedDTO != null ? feedDTO.getItems() : null;
                    notifyFromFeedResponse(new FeedResponse(feedItems));
                    mFeedDTOIQCall = null;
                }
            });
        }
    }

    /**
     * Retrieves the feed status from the given {@link FeedResponse}.
     *
     * @param response The FeedResponse to retrieve the status from
     * @return The status
     */
    private String getFeedStatusFromResponse(FeedResponse response) {
        // The feed reads as stale when the watermark has already marked the newest timestamp, and
        // as new otherwise.
        return mWatermark.isMarked(response.getNewestTimestamp()) ?
                getApplication().getString(R.string.feed_status_stale) :
                getApplication().getString(R.string.feed_status_new);
    }

    /**
     * Updates the current feed status and notifies observers.
     *
     * @param feedStatus The current feed status
     */
    private void notifyFeedStatus(String feedStatus) {
        // Observers are notified only when the status text actually changes, so repeated syncs
        // with the same result stay silent.
        if (!Objects.equals(feedStatus, mStatus)) {
            mStatus = feedStatus;
            notifyObservers(feedStatus);
        }
    }

    public void addObserver(FeedStatusObserver observer) {
        mObservers.add(observer);
    }

    private void notifyObservers(String feedStatus) {
        for (FeedStatusObserver observer : mObservers) {
            observer.onFeedStatusChanged(feedStatus);
        }
    }

    private Set<FeedStatusObserver> newWeakHashSet() {
        return Sets.newSetFromMap(new WeakHashMap<FeedStatusObserver, Boolean>());
    }

}
