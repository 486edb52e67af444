/*
 * Holds the app-wide Tracker: getInstance returns the current one, and setTracker replaces it.
 * Until a tracker is set, and after null is passed, a tracker whose methods do nothing is used, so
 * callers never check for null.
 */
package com.android.mail.analytics;

import android.app.Activity;

/** The app's analytics: hands each call to the tracker set at start-up, or drops it before. */
public class Analytics {
    private static final Tracker NO_TRACKER = new Tracker() {
        @Override
        public void activityStart(Activity activity) {
        }

        @Override
        public void activityStop(Activity activity) {
        }

        @Override
        public void sendEvent(String category, String action, String label, long value) {
        }

        @Override
        public void sendMenuItemEvent(String category, String action, long value) {
        }

        @Override
        public void sendTiming(String category, long value, String name, String label) {
        }

        @Override
        public void sendView(String view) {
        }

        @Override
        public void setCustomDimension(int index, String value) {
        }
    };

    /**
     * volatile so that a tracker set on one thread is seen by getInstance on other threads without
     * locking.
     */
    private static volatile Tracker sTracker = NO_TRACKER;

    public static Tracker getInstance() {
        return sTracker;
    }

    public static void setTracker(Tracker tracker) {
        // Null resets to the no-op tracker rather than storing null.
        sTracker = tracker == null ? NO_TRACKER : tracker;
    }
}
