/*
 * Filters log calls and forwards formatted messages to android.util.Log. mEnabledLogLevels is a
 * bit mask of allowed levels, and a registered tag set, when present, limits which tags pass.
 * While that set is null, every tag passes. The overloads without a tag use the default tag given
 * at construction.
 */
package com.calvovik.android.data.util;

import android.util.Log;

import java.util.Locale;
import java.util.Set;

public class RIQLogTracer {
    private final String mDefaultLogTag;
    private final int mEnabledLogLevels;

    private Set<String> mRegisteredLogTags = null;

    public RIQLogTracer(String defaultLogTag, int enabledLogLevels) {
        mDefaultLogTag = defaultLogTag;
        mEnabledLogLevels = enabledLogLevels;
    }

    /**
     * A tag is skipped only when a tag set exists and lacks it; a null set skips nothing.
     */
    private boolean shouldSkipLogTag(String tag) {
        return mRegisteredLogTags != null && !mRegisteredLogTags.contains(tag);
    }

    /**
     * Every bit of level must be enabled; with mask 14 (error|warn|info), level 4 passes and level
     * 6 passes, but level 16 fails.
     */
    public boolean shouldLog(String tag, int level) {
        return !shouldSkipLogTag(tag) && (mEnabledLogLevels & level) == level;
    }

    public boolean shouldLog(int level) {
        return shouldLog(mDefaultLogTag, level);
    }

    public void log(int level, String message, Object... args) {
        log(mDefaultLogTag, level, message, args);
    }

    // Levels are bit flags: 2 error, 4 warn, 8 info, 16 debug, 32 verbose, 64 wtf
    public void log(String tag, int level, String message, Object... args) {
        // The Log method is chosen by the masked value. With mask 14, level 4 gives 4 and goes to
        // Log.w, while level 16 gives 0 and logs nothing. A combined level such as 6 gives 6,
        // matches no branch and is dropped. Formatting uses Locale.US and runs only after a branch
        // matches.
        if (shouldSkipLogTag(tag)) {
            return;
        }

        if ((mEnabledLogLevels & level) == 2) {
            Log.e(tag, String.format(Locale.US, message, args));
        } else if ((mEnabledLogLevels & level) == 4) {
            Log.w(tag, String.format(Locale.US, message, args));
        } else if ((mEnabledLogLevels & level) == 8) {
            Log.i(tag, String.format(Locale.US, message, args));
        } else if ((mEnabledLogLevels & level) == 16) {
            Log.d(tag, String.format(Locale.US, message, args));
        } else if ((mEnabledLogLevels & level) == 32) {
            Log.v(tag, String.format(Locale.US, message, args));
        } else if ((level & mEnabledLogLevels) == 64){
            Log.wtf(tag, String.format(Locale.US, message, args));
        }
    }

    public void log(int level, Throwable throwable, String message, Object... args) {
        log(mDefaultLogTag, level, throwable, message, args);
    }

    /**
     * Same dispatch as the message-only overload, but the throwable is passed on so Log prints its
     * stack trace.
     */
    public void log(String tag, int level, Throwable throwable, String message, Object... args) {
        if (shouldSkipLogTag(tag)) {
            return;
        }

        if ((mEnabledLogLevels & level) == 2) {
            Log.e(tag, String.format(Locale.US, message, args), throwable);
        } else if ((mEnabledLogLevels & level) == 4) {
            Log.w(tag, String.format(Locale.US, message, args), throwable);
        } else if ((mEnabledLogLevels & level) == 8) {
            Log.i(tag, String.format(Locale.US, message, args), throwable);
        } else if ((mEnabledLogLevels & level) == 16) {
            Log.d(tag, String.format(Locale.US, message, args), throwable);
        } else if ((mEnabledLogLevels & level) == 32) {
            Log.v(tag, String.format(Locale.US, message, args), throwable);
        } else if ((level & mEnabledLogLevels) == 64){
            Log.wtf(tag, String.format(Locale.US, message, args), throwable);
        }
    }
}
