/*
 * Delivers a map from email to image URL once, after every needed lookup has finished. The
 * constructor takes hits from the shared LruCache, splits the remaining emails into batches of 30
 * and enqueues one request per batch. Each callback, success or failure, decrements the pending
 * count and calls dispatchResult, which publishes the accumulated map when nothing is pending.
 */
package com.calvovik.android.data.repository;

import android.util.Log;

import androidx.collection.LruCache;
import androidx.lifecycle.LiveData;

import com.calvovik.android.data.network.retrofit.Error;
import com.calvovik.android.data.network.retrofit.IQCallback;
import com.calvovik.android.data.network.retrofit.NetworkApi;
import com.calvovik.android.data.network.retrofit.OfflineException;
import com.calvovik.android.data.network.retrofit.serviceInterface.ContactIQApiService;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Request;

import retrofit2.Response;

public class ContactIQImageUrlLiveData extends LiveData<Map<String, String>> implements IQCallback<Map<String, String>> {

    /**
     * Number of batch requests enqueued but not yet answered by any callback.
     */
    private int mCount;
    /**
     * Keeps dispatchResult from publishing before the constructor has queued every batch, and is
     * cleared after publishing so the map is set only once.
     */
    private boolean mAllRequestsSubmitted;
    private Map<String, String> mResult;
    private LruCache<String, ContactIQImageUrl> mImageUrlCache;

    ContactIQImageUrlLiveData(List<String> emailList, LruCache<String, ContactIQImageUrl> imageUrlCache) {
        mAllRequestsSubmitted = false;
        mResult = new HashMap<>();
        mImageUrlCache = imageUrlCache;

        List<String> emailsToFetch = ContactIQImageUrlRepository.getEmailsToFetchUrlsAndUpdateResult(imageUrlCache, emailList, mResult);

        // With no emails to fetch, no request is made and the dispatch below publishes the cache
        // hits at once, since the count is still zero.
        if (!emailsToFetch.isEmpty()) {
            ContactIQApiService contactIQApiService = NetworkApi.getInstance().getSalesforceApiService(ContactIQApiService.class);

            int emailListSize = emailsToFetch.size();

            for (int i = 0; i < emailListSize; i += 30) {
                // End index of the batch: with 65 emails the batches are 0 to 30, 30 to 60 and 60
                // to 65, so the count reaches 3.
                int sizeOfShortList = Math.min(emailListSize, i + 30);

                contactIQApiService.getContactIQImageUrls(emailsToFetch.subList(i, sizeOfShortList)).enqueue(this);
                mCount++;
            }
        }

        mAllRequestsSubmitted = true;
        dispatchResult();
    }

    @Override
    public void success(Request request, Response<Map<String, String>> response) {
        Map<String, String> body = response.body();
        // The batch is read back from the request URL's email query parameters, so no per-request
        // state has to be kept here.
        List<String> emailList = request.url().queryParameterValues("email");

        ContactIQImageUrlRepository.updateResultMapAndCache(emailList, body, mResult, mImageUrlCache);

        mCount--;

        dispatchResult();
    }

    @Override
    public void unauthenticated(Request request, Error error) {
        Log.d("ContactIQImageUrlLD", "Authentication error getting contactiq data." + (error != null ? error.toString() : null));

        // A failed batch is only counted down; its emails are neither cached nor in the result, so
        // a later lookup requests them again.
        mCount--;
        dispatchResult();
    }

    @Override
    public void clientError(Request request, Error error) {
        Log.d("ContactIQImageUrlLD", "Client error getting contactiq data." + (error != null ? error.toString() : null));

        mCount--;
        dispatchResult();
    }

    @Override
    public void serverError(Request request, Error error) {
        Log.d("ContactIQImageUrlLD", "Server error getting contactiq data." + (error != null ? error.toString() : null));

        mCount--;
        dispatchResult();
    }

    @Override
    public void networkError(Request request, IOException e) {
        Log.d("ContactIQImageUrlLD", "Network error getting contactiq data.", e);

        mCount--;
        dispatchResult();
    }

    @Override
    public void unexpectedError(Request request, Throwable throwable) {
        Log.d("ContactIQImageUrlLD", "Unexpected error getting contactiq data.", throwable);

        mCount--;
        dispatchResult();
    }

    @Override
    public void noNetworkError(Request request, OfflineException offline) {
        Log.d("ContactIQImageUrlLD", "Network connectivity error while getting contactiq data.", offline);

        mCount--;
        dispatchResult();
    }

    private void dispatchResult() {
        if (mCount == 0 && mAllRequestsSubmitted) {
            setValue(mResult);

            mAllRequestsSubmitted = false;
        }
    }
}
