/*
 * Keeps start times by name in one shared instance: trackStart records the uptime, and logDuration
 * sends the elapsed milliseconds through Analytics.getInstance().
 */
package com.android.mail.analytics;

import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

/** Times named operations and reports their duration to Analytics as timings. */
public class AnalyticsTimer {
    private static final AnalyticsTimer sInstance = new AnalyticsTimer();

    /**
     * Guarded by the synchronized methods; a name started twice keeps only the later start time.
     */
    private final Map<String, Long> mStartTimes = new HashMap<>();

    public static AnalyticsTimer getInstance() {
        return sInstance;
    }

    public synchronized void trackStart(String name) {
        // uptimeMillis stops during deep sleep, so time spent asleep is not included in the
        // duration.
        mStartTimes.put(name, SystemClock.uptimeMillis());
    }

    /**
     * Reports the time since trackStart(name) under the category, and stops timing it unless
     * isDestructive is false; nothing when name is not being timed.
     */
    public synchronized void logDuration(String name, boolean isDestructive, String category,
            String variable, String label) {
        final Long start = isDestructive ? mStartTimes.remove(name) : mStartTimes.get(name);
        if (start == null) {
            return;
        }
        // A timer started at 1000 and logged at 1250 sends 250; a null variable falls back to the
        // name as the timing's name.
        Analytics.getInstance().sendTiming(category, SystemClock.uptimeMillis() - start,
                variable != null ? variable : name, label);
    }
}
