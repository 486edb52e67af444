/*
 * Measures elapsed milliseconds between start and stop on the monotonic elapsed-realtime clock,
 * with -1 marking an unset start or stop. Calls must go start, then stop, then readMeasurement,
 * and reset or restart returns it to the beginning of that cycle. Calls out of this order throw
 * IllegalStateException.
 */
package com.calvovik.tracking;

import android.os.SystemClock;

import java.security.InvalidParameterException;

public class StopWatch {

    private String mName;
    private long mStartMs = -1;
    private long mStopMs = -1;

    public StopWatch(String name) {
        mName = name;
    }

    public void start() {
        if (mStartMs >= 0) {
            throw new IllegalStateException("Timer was already started");
        }
        mStartMs = SystemClock.elapsedRealtime();
    }

    public void stop() {
        if (mStartMs < 0) {
            throw new IllegalStateException("Can't stop a Timer that hasn't been started");
        }
        if (mStopMs > -1) {
            throw new IllegalStateException("Timer already stopped");
        }
        mStopMs = SystemClock.elapsedRealtime();
    }

    public void reset() {
        mStartMs = -1;
        mStopMs = -1;
    }

    public void restart() {
        reset();
        start();
    }

    public boolean isRunning() {
        return mStartMs > -1 && mStopMs == -1;
    }

    public String getName() {
        return mName;
    }

    /**
     * Returns stop minus start, so 1500 and 4200 give 2700. The range check keeps the int cast
     * from wrapping.
     */
    public int readMeasurement() {
        if (mStopMs < 0) {
            throw new IllegalStateException("Timer hasn't been stopped yet");
        }

        long measurement = mStopMs - mStartMs;

        if (measurement < Integer.MIN_VALUE || measurement > Integer.MAX_VALUE) {
            throw new InvalidParameterException("measurement can not be safely cast to int");
        }

        return (int) (measurement);
    }
}
