/*
 * Holds the process-wide log tag, which can be changed through setLogTag.
 */
package com.android.mail.utils;

/** The log tag of the mail code. */
public class LogTag {
    private static String sLogTag = "Email";

    public static String getLogTag() {
        return sLogTag;
    }

    public static void setLogTag(String logTag) {
        sLogTag = logTag;
    }
}
