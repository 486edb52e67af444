/*
 * Forwards analytics calls from the mail library's Tracker interface to TrackingClient, turning
 * category, action and label into a single event name. Only events, timings, menu items and page
 * views produce output; activity start and stop and custom dimensions do nothing.
 */
package com.calvovik.android.utils;

import android.app.Activity;
import android.text.TextUtils;

import com.android.mail.analytics.Tracker;
import com.calvovik.tracking.TrackingClient;

public class EMailAnalyticsTracker implements Tracker {

    @Override
    public void sendEvent(String category, String action, String label, long value) {
        final String eventName;
        // An empty or null action leaves the category alone as the name; otherwise category
        // "conversation" with action "archive" gives "conversation_archive".
        if (TextUtils.isEmpty(action)) {
            eventName = category;
        } else {
            eventName = category + "_" + action;
        }

        // Only the notification_action category is logged as a click, with "launcher" as the
        // second argument; the value argument is not forwarded in either branch.
        if ("notification_action".equals(category)) {
            TrackingClient.logClick(eventName, "launcher");
        } else {
            TrackingClient.logEvent(eventName, label); // Should these be logged as click or impression?
        }
    }

    @Override
    public void sendTiming(String category, long value, String variable, String label) {
        if (value >= Integer.MIN_VALUE || value <= Integer.MAX_VALUE) {
            // The timing name joins three parts with underscores, so "load", "inbox", "cold" gives
            // "load_inbox_cold".
            TrackingClient.logTimeMeasurement(category + "_" + variable + "_" + label, (int) value);
        }
    }

    @Override
    public void sendMenuItemEvent(String action, String label, long value) {
        // TODO, maybe not here, but, differentiate between menu items and logging this as a click
        TrackingClient.logClick(action, label);
    }

    @Override
    public void sendView(String path) {
        TrackingClient.logPageView(path);
    }

    @Override
    public void activityStart(Activity activity) {
    }

    @Override
    public void activityStop(Activity activity) {
    }

    @Override
    public void setCustomDimension(int index, String userId) {
        // No-op: custom dimensions are not supported
    }
}
