/*
 * Looks up image URLs for email addresses, serving them from one 500-entry LruCache and fetching
 * the rest from ContactIQApiService in batches of 30. Callers get either a LiveData that fills
 * asynchronously or a map returned by a blocking call. Both paths use the two static helpers: one
 * splits a list into cached results and emails to fetch, the other writes a response into the
 * result map and the cache.
 */
package com.calvovik.android.data.repository;

import android.text.TextUtils;
import android.util.Log;

import androidx.collection.LruCache;
import androidx.lifecycle.LiveData;

import com.calvovik.android.data.network.retrofit.IQHttpException;
import com.calvovik.android.data.network.retrofit.NetworkApi;
import com.calvovik.android.data.network.retrofit.serviceInterface.ContactIQApiService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactIQImageUrlRepository {
    private static ContactIQImageUrlRepository sContactIQImageUrlRepo;
    private LruCache<String, ContactIQImageUrl> mImageUrlCache;

    private ContactIQImageUrlRepository() {
        mImageUrlCache = new LruCache<>(500);
    }

    /**
     * Creates the single instance on first use, so every caller shares one cache.
     */
    public static ContactIQImageUrlRepository getInstance() {
        if (sContactIQImageUrlRepo == null) {
            sContactIQImageUrlRepo = new ContactIQImageUrlRepository();
        }

        return sContactIQImageUrlRepo;
    }

    public LiveData<Map<String, String>> getContactIQImageUrlLiveData(List<String> emailList) {
        return new ContactIQImageUrlLiveData(emailList, mImageUrlCache);
    }

    /**
     * Blocks the calling thread for each batch in turn; a batch that throws IQHttpException is
     * logged and skipped while later batches still run.
     */
    public Map<String, String> loadContactIQImagesByEmailsSynchronous(List<String> emailList) {
        Map<String, String> result = new HashMap<>();
        List<String> emailsToFetch = getEmailsToFetchUrlsAndUpdateResult(mImageUrlCache, emailList, result);

        if (!emailsToFetch.isEmpty()) {
            ContactIQApiService contactIQApiService = NetworkApi.getInstance().getSalesforceApiService(ContactIQApiService.class);

            int emailListSize = emailsToFetch.size();

            for (int i = 0; i < emailListSize; i += 30) {
                int sizeOfShortList = Math.min(emailListSize, i + 30);

                List<String> subList = emailsToFetch.subList(i, sizeOfShortList);
                try {
                    Map<String, String> resultMap = contactIQApiService.getContactIQImageUrls(subList)
                            .execute().body();

                    updateResultMapAndCache(subList, resultMap, result, mImageUrlCache);
                } catch(IQHttpException e) {
                    Log.d("ContactIQImageUrlRepo", "Error getting contactiq image urls" +
                            (e.getError() != null ? e.getError().toString() : e.getMessage()));
                }
            }
        }

        return result;
    }

    /**
     * Every entry of the response goes into the result, but only requested emails are cached. An
     * email missing from the response, or every email when the response is null, is cached with a
     * null URL and the current time, so it is not requested again until the entry expires; one
     * entry object is shared by all of these.
     */
    static void updateResultMapAndCache(List<String> requestedEmails, Map<String, String> resultMap,
                                                Map<String, String> result, LruCache<String, ContactIQImageUrl> imageUrlCache) {
        long currentTimestampInMillis = System.currentTimeMillis();
        ContactIQImageUrl response = new ContactIQImageUrl(null, currentTimestampInMillis);

        if (resultMap != null) {
            result.putAll(resultMap);

            for (String email : requestedEmails) {
                String imageUrl = resultMap.get(email);

                imageUrlCache.put(email, imageUrl != null ? new ContactIQImageUrl(resultMap.get(email), currentTimestampInMillis) : response);
            }
        } else {
            for (String email : requestedEmails) {
                imageUrlCache.put(email, response);
            }
        }
    }

    static List<String> getEmailsToFetchUrlsAndUpdateResult(LruCache<String, ContactIQImageUrl> imageUrlCache,
                                                                    List<String> emailList, Map<String, String> result) {
        List<String> emailsToFetch = new ArrayList<>();

        for (String email : emailList) {
            // Null and empty emails are skipped: they are neither fetched nor put in the result.
            if (!TextUtils.isEmpty(email)) {
                ContactIQImageUrl value = imageUrlCache.get(email);

                // cached entries older than one day are fetched again
                if (value == null || (value.mFetchTimestampInMillis < System.currentTimeMillis() - 86400000L)) {
                    emailsToFetch.add(email);
                } else {
                    // A fresh cached entry with a null or empty URL adds nothing to the result, so
                    // that email is simply absent.
                    if (!TextUtils.isEmpty(value.mImageUrl)) {
                        result.put(email, value.mImageUrl);
                    }
                }
            }
        }

        return emailsToFetch;
    }
}
