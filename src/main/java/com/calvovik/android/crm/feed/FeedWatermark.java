/*
 * Stores in preferences the newest feed timestamp recorded so far and reports whether a given
 * timestamp lies at or below it.
 */
package com.calvovik.android.crm.feed;

import android.content.Context;
import android.content.SharedPreferences;

import com.calvovik.android.crm.prefs.RIQPreferences;

/**
 * Keeps track of the watermark that determines the age of Activity Feed items beyond
 * which they are considered seen.
 */
public class FeedWatermark {
    public FeedWatermark(Context ctx) {
        mPrefs = RIQPreferences.getUserPreferences(ctx, PREFS_NAME);
    }

    /**
     * The stored value only rises: with 1000 stored, mark(900) changes nothing and mark(1500)
     * stores 1500.
     */
    public void mark(Long timestamp) {
        if (getNewestTime() < timestamp) {
            setNewestTime(timestamp);
        }
    }

    /**
     * Until something is marked, the stored value is Long.MIN_VALUE, so every other timestamp
     * reports as unmarked.
     */
    public boolean isMarked(Long timestamp) {
        return timestamp <= getNewestTime();
    }

    private void setNewestTime(long time) {
        mPrefs.edit().putLong(KEY_NEWEST_TIME, time).apply();
    }

    private Long getNewestTime() {
        long newestTime = mPrefs.getLong(KEY_NEWEST_TIME, Long.MIN_VALUE);
        return newestTime;
    }

    private SharedPreferences mPrefs;

    private static final String PREFS_NAME = "FeedWatermark";
    private static final String KEY_NEWEST_TIME = "newestTime";
}
