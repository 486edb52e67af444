/*
 * Receives every analytics call: activity starts and stops, events, timings, screen views and
 * custom dimensions. Analytics holds one Tracker, and AnalyticsTimer reports through it.
 */
package com.android.mail.analytics;

import android.app.Activity;

/** Where analytics events go. */
public interface Tracker {
    void activityStart(Activity activity);

    void activityStop(Activity activity);

    void sendEvent(String category, String action, String label, long value);

    void sendMenuItemEvent(String category, String action, long value);

    void sendTiming(String category, long value, String name, String label);

    void sendView(String view);

    void setCustomDimension(int index, String value);
}
