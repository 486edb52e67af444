package com.calvovik.android.ui;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import java.util.Formatter;
import java.util.Locale;

public class UIUtil {

    /**
     * Tells if the device is a tablet
     *
     * @param context Context instance
     * @return True if the device has screen width >= 600dp
     */
    public static boolean isTablet(Context context) {
        // smallestScreenWidthDp does not change with rotation, so the answer is the same in
        // portrait and landscape.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * Retrieves the date for the given millisSinceEpoch.
     * The date is formatted in the given TimeZone.
     */
    public static String getTimezoneDate(Context context, long millsSinceEpoch, String saveTimezone) {
        final StringBuilder monthDayBuilder = new StringBuilder();
        Formatter monthDayFormatter = new Formatter(monthDayBuilder, Locale.getDefault());
        final int monthFlags =
                DateUtils.FORMAT_SHOW_DATE |
                        DateUtils.FORMAT_SHOW_WEEKDAY |
                        DateUtils.FORMAT_SHOW_YEAR |
                        DateUtils.FORMAT_ABBREV_MONTH;
        // The start and end are the same instant, so a single date is printed rather than a range.
        // The timezone string is passed to DateUtils as an ID.
        DateUtils.formatDateRange(context, monthDayFormatter, millsSinceEpoch,
                millsSinceEpoch, monthFlags, saveTimezone);
        return monthDayBuilder.toString();
    }

    /**
     * Retrieves the time for the given millisSinceEpoch.
     * The time is formatted in the given TimeZone.
     */
    public static String getTimezoneTime(Context context, long millsSinceEpoch, String selectedTimeZone) {
        final int monthFlags;
        if (DateFormat.is24HourFormat(context)) {
            // FORMAT_ABBREV_MONTH has no effect here because no date is shown; only the 24-hour
            // flag changes the output.
            monthFlags = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_MONTH |
                    DateUtils.FORMAT_24HOUR;
        } else {
            monthFlags = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_MONTH;
        }

        final StringBuilder monthDayBuilder = new StringBuilder();
        Formatter monthDayFormatter = new Formatter(monthDayBuilder, Locale.getDefault());
        DateUtils.formatDateRange(context, monthDayFormatter, millsSinceEpoch, millsSinceEpoch,
                monthFlags, selectedTimeZone);
        return monthDayBuilder.toString();
    }

    /**
     * Get bold string text by applying CustomTypefaceSpan to the String
     *
     * @param text         The text to span
     * @param typefaceSpan The span to apply
     * @param spanStart    Start index of the span
     * @param spanEnd      End index of the span
     * @return CharSequence that has been spanned by specified CustomTypefaceSpan, or null if text is empty
     */
    public static CharSequence getBoldedString(String text, CustomTypefaceSpan typefaceSpan, int spanStart, int spanEnd) {
        if (!TextUtils.isEmpty(text)) {
            SpannableStringBuilder ssb = new SpannableStringBuilder(text);
            // The indices must satisfy 0 <= spanStart <= spanEnd <= text.length(), otherwise
            // setSpan throws IndexOutOfBoundsException.
            ssb.setSpan(typefaceSpan, spanStart, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            return ssb;
        } else {
            return null;
        }
    }

}
