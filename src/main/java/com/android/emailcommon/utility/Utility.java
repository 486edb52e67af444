/*
 * Parses EAS UTC timestamps into epoch milliseconds.
 */
package com.android.emailcommon.utility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class Utility {
    /** Millis of a UTC date-time such as "2024-05-01T10:15:00Z" or "2024-05-01T10:15:00.1234567Z". */
    public static long parseEmailDateTimeToMillis(String date) throws ParseException {
        String s = date;
        int dot = s.indexOf('.');
        // Fractional seconds are cut off rather than rounded, so a .9 fraction is simply lost. A
        // new SimpleDateFormat is made on each call because that class is not thread-safe.
        if (dot > 0) {
            s = s.substring(0, dot) + "Z";
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.parse(s).getTime();
    }
}
