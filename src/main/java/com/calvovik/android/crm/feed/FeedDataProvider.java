package com.calvovik.android.crm.feed;

/**
 * Provides feed data when it is requested for an event.
 */
public interface FeedDataProvider {
    /**
     * direction picks which end of the feed to load for.
     */
    void getDataForEvent(int direction);
}
