/*
 * Keeps one start time and one running total per name, in two maps. Calls to start and pause must
 * alternate for a name, and each pause adds one span to its total. Time comes from the
 * elapsed-realtime clock, so deep sleep still counts and wall-clock changes have no effect.
 */
package com.android.mail.perf;

import android.os.SystemClock;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Measures named spans of work: start(name) … pause(name) adds the elapsed time to the name's
 * total; mark(name) records the time since the timer was made. Times go to the debug log.
 */
public class Timer {
    private static final String TAG = "MailPerf";

    private final long mCreated = SystemClock.elapsedRealtime();
    private final Map<String, Long> mStarted = new HashMap<>();
    private final Map<String, Long> mTotals = new HashMap<>();

    public void start(String name) {
        // Calling start again before pause restarts the span and drops the time since the earlier
        // start.
        mStarted.put(name, SystemClock.elapsedRealtime());
    }

    /** Adds the time since start(name) to its total; nothing when it was not started. */
    public void pause(String name) {
        // Removing the start time means a second pause without a new start adds nothing.
        Long started = mStarted.remove(name);
        if (started == null) {
            return;
        }
        // Example: started at 1000 and paused at 1250, with a prior total of 100, gives 350.
        long total = SystemClock.elapsedRealtime() - started + getTotal(name);
        mTotals.put(name, total);
        // The tag is checked first, so the message string is built only when debug logging is on.
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, name + ": " + total + " ms");
        }
    }

    public long getTotal(String name) {
        Long total = mTotals.get(name);
        return total == null ? 0 : total;
    }

    public void mark(String name) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, name + " at " + (SystemClock.elapsedRealtime() - mCreated) + " ms");
        }
    }
}
