/*
 * Callback that receives the feed status as a string whenever it changes.
 */
package com.calvovik.android.crm.feed;

public interface FeedStatusObserver {
    void onFeedStatusChanged(String status);
}
