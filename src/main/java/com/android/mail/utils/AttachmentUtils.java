/*
 * Formats a byte count as short human-readable text for attachment display.
 */
package com.android.mail.utils;

import android.content.Context;
import android.text.format.Formatter;

public class AttachmentUtils {
    /** A size such as "12 kB" or "3.4 MB"; bytes under a kilobyte are shown as bytes. */
    public static String convertToHumanReadableSize(Context context, long size) {
        return Formatter.formatShortFileSize(context, size);
    }
}
