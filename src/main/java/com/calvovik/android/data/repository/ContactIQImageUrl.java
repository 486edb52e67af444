/*
 * Immutable cache entry pairing an image URL, which may be null, with the time in milliseconds it
 * was fetched.
 */
package com.calvovik.android.data.repository;

public class ContactIQImageUrl {
    public final String mImageUrl;
    public final long mFetchTimestampInMillis;

    public ContactIQImageUrl(String imageUrl, long fetchTimestampInMillis) {
        mImageUrl = imageUrl;
        mFetchTimestampInMillis = fetchTimestampInMillis;
    }
}
