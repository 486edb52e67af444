package com.android.mail.utils;

import android.util.Log;

/**
 * Logging with printf-style formats ("%s", "%d"): the message is formatted only when the level
 * is logged for the tag.
 */
public class LogUtils {
    /**
     * Read once, when LogUtils is first loaded; a later setLogTag does not change this field.
     */
    public static final String TAG = LogTag.getLogTag();

    public static boolean isLoggable(String tag, int level) {
        return Log.isLoggable(tag, level);
    }

    /**
     * A format with no arguments is returned as is, so a literal "%" in a plain message is safe.
     * Bad specifiers or mismatched arguments fall back to the raw format text.
     */
    private static String format(String format, Object... args) {
        if (args == null || args.length == 0) {
            return format;
        }
        try {
            return String.format(format, args);
        } catch (java.util.IllegalFormatException e) {
            return format;
        }
    }

    public static int v(String tag, String format, Object... args) {
        // Verbose, debug and info messages are formatted only when the tag is loggable at that
        // level, and return 0 otherwise. Warning and error levels always log.
        return isLoggable(tag, Log.VERBOSE) ? Log.v(tag, format(format, args)) : 0;
    }

    public static int d(String tag, String format, Object... args) {
        return isLoggable(tag, Log.DEBUG) ? Log.d(tag, format(format, args)) : 0;
    }

    public static int d(String tag, Throwable tr, String format, Object... args) {
        return isLoggable(tag, Log.DEBUG) ? Log.d(tag, format(format, args), tr) : 0;
    }

    public static int i(String tag, String format, Object... args) {
        return isLoggable(tag, Log.INFO) ? Log.i(tag, format(format, args)) : 0;
    }

    public static int i(String tag, Throwable tr, String format, Object... args) {
        return isLoggable(tag, Log.INFO) ? Log.i(tag, format(format, args), tr) : 0;
    }

    /**
     * Logged with no isLoggable check, so the message is always formatted.
     */
    public static int w(String tag, String format, Object... args) {
        return Log.w(tag, format(format, args));
    }

    public static int w(String tag, Throwable tr, String format, Object... args) {
        return Log.w(tag, format(format, args), tr);
    }

    public static int e(String tag, String format, Object... args) {
        return Log.e(tag, format(format, args));
    }

    public static int e(String tag, Throwable tr, String format, Object... args) {
        return Log.e(tag, format(format, args), tr);
    }

    /**
     * Log.wtf may end the process, depending on system settings.
     */
    public static int wtf(String tag, String format, Object... args) {
        return Log.wtf(tag, format(format, args));
    }

    public static int wtf(String tag, Throwable tr, String format, Object... args) {
        return Log.wtf(tag, format(format, args), tr);
    }
}
