/*
 * Fetches one page of feed items on a background thread and wraps the item list, the requested
 * limit and a status code into a FeedResponse. The constructor used decides the mode: the short
 * one always requests the newest items, while the long one requests items older than its timestamp
 * when that timestamp is positive. No result is cached, so every start runs a fresh network load,
 * and stopping or resetting cancels any load still in flight.
 */
package com.calvovik.android.data.loader;

import android.content.Context;
import android.util.Log;

import androidx.loader.content.AsyncTaskLoader;

import com.calvovik.android.data.model.Resource;
import com.calvovik.android.data.network.FeedResponse;
import com.calvovik.android.data.network.retrofit.IQHttpException;
import com.calvovik.android.data.network.retrofit.NetworkApi;
import com.calvovik.android.data.network.retrofit.serviceInterface.FeedApiService;
import com.calvovik.dto.client.feed.FeedDTO;

import java.util.List;

import com.calvovik.android.data.network.retrofit.IQCall;
import retrofit2.Response;

/**
 * Loader for fetching feed items. If a timestamp is provided (that is > 0),
 * the feed items older than it are loaded, otherwise the latest feed items
 * will be returned (up to the limit).
 */
public class FeedItemLoader extends AsyncTaskLoader<FeedResponse> {
    private static final String TAG = "FeedItemLoader";

    private final int mLimit;
    /**
     * The short constructor sets -1 here to mean "no timestamp". Any value of 0 or less, even one
     * passed to the long constructor, also falls back to the newest-items request in
     * loadInBackground.
     */
    private final long mNewestTimestamp;
    private final String mOrgId;

    public FeedItemLoader(Context context, int limit, String orgId) {
        super(context);
        mNewestTimestamp = -1;
        mLimit = limit;
        mOrgId = orgId;
    }

    public FeedItemLoader(Context context, int limit, long newestTimestamp, String orgId) {
        super(context);
        mNewestTimestamp = newestTimestamp;
        mLimit = limit;
        mOrgId = orgId;
    }

    @Override
    protected void onStartLoading() {
        // Always reloads on start, because no previous result is kept to deliver again.
        forceLoad();
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        // Cancels any background load that is still running once the base reset has happened.
        onStopLoading();
    }

    @Override
    public FeedResponse loadInBackground() {

        FeedApiService service =
                NetworkApi.getInstance().getSalesforceApiService(FeedApiService.class);
        // Make the request.
        FeedDTO feed = null;
        // 1 means success
        int status = 1;
        try {
            // For example, a timestamp of 1500 requests items older than 1500, while 0 or -1 takes
            // the else branch.
            if (mNewestTimestamp > 0) {
                IQCall<FeedDTO> olderFeed = service.fetchOlderFeedItems(mLimit, mNewestTimestamp, mOrgId);
                Response<FeedDTO> response = olderFeed.execute();
                feed = response.body();
            } else {
                IQCall<FeedDTO> fetchFeed = service.fetchFeedItems(mLimit, mOrgId);
                Response<FeedDTO> response = fetchFeed.execute();
                feed = response.body();
            }
        } catch (IQHttpException e) {
            Log.e(TAG, "Failed to fetch feed items", e);
            // After an HTTP failure feed stays null, so the response carries a null item list
            // together with the status derived from the exception.
            status = Resource.getStatus(e);
        }

        // A response without a body also gives null items, but status stays 1 in that case.
        List items = feed != null ? feed.getItems() : null;
        return new FeedResponse(items, mLimit, status);
    }
}
