/*
 * Queries the calendar provider's Instances table for one time range and turns each visible row
 * into a React Native map, then hands the whole array to the bridge callback. The static entry
 * point builds the range into the query URI, walks the cursor in begin order up to the limit, and
 * reads each column by its fixed index in PROJECTION. The callback is always invoked exactly once,
 * with whatever rows were read, even when the provider refuses the query.
 */
package com.android.calendar.repository;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import com.android.calendar.Utils;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

/**
 * Answers the React Native calendar bridge with the event instances of a time range.
 */
public class ReactCalendarInfoRepository {

    /**
     * The loop reads columns by position, so the index noted after each entry must match the getX
     * call for that field; reordering or inserting entries here shifts every later read.
     */
    private static final String[] PROJECTION = {
            CalendarContract.Instances.EVENT_ID,        // 0
            CalendarContract.Instances.CALENDAR_ID,     // 1
            CalendarContract.Instances.TITLE,           // 2
            CalendarContract.Instances.EVENT_LOCATION,  // 3
            CalendarContract.Instances.BEGIN,           // 4
            CalendarContract.Instances.END,             // 5
            CalendarContract.Instances.ALL_DAY,         // 6
            CalendarContract.Instances.DISPLAY_COLOR,   // 7
            CalendarContract.Instances.SELF_ATTENDEE_STATUS, // 8
            CalendarContract.Instances.ORGANIZER,       // 9
    };

    /**
     * Holds only static members, so no instance is ever made.
     */
    private ReactCalendarInfoRepository() {
    }

    /**
     * Calls back with an array of up to limit instances (limit 0 or less: all) that overlap
     * [startMillis, endMillis], earliest first; times are in epoch seconds.
     */
    public static void fetchReactEventInfoInTimeRange(Context context, long startMillis, long endMillis,
            int limit, Callback callback) {
        WritableArray events = Arguments.createArray();
        // The Instances URI takes the range as two path segments, start then end, which is why
        // both are appended in this order.
        Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
        ContentUris.appendId(builder, startMillis);
        ContentUris.appendId(builder, endMillis);
        // Rows are ordered by begin time, and for equal begins the longer instance comes first;
        // only rows whose calendar is visible ("1") are returned.
        try (Cursor cursor = context.getContentResolver().query(builder.build(), PROJECTION,
                CalendarContract.Instances.VISIBLE + "=?", new String[]{"1"},
                CalendarContract.Instances.BEGIN + " ASC, " + CalendarContract.Instances.END + " DESC")) {
            int count = 0;
            // A null cursor skips the loop and yields an empty array; with limit 2, rows are taken
            // while count is 0 and 1, so the third pass stops.
            while (cursor != null && cursor.moveToNext() && (limit <= 0 || count < limit)) {
                WritableMap event = Arguments.createMap();
                event.putString("eventId", Long.toString(cursor.getLong(0)));
                event.putString("calendarId", Long.toString(cursor.getLong(1)));
                event.putString("title", cursor.getString(2));
                event.putString("location", cursor.getString(3));
                // The division is on longs before widening to double, so fractional seconds are
                // dropped: 90500 ms becomes 90.0.
                event.putDouble("startTime", cursor.getLong(4) / 1000);
                event.putDouble("endTime", cursor.getLong(5) / 1000);
                event.putBoolean("allDay", cursor.getInt(6) != 0);
                event.putInt("color", Utils.getDisplayColorFromColor(cursor.getInt(7)));
                event.putInt("selfAttendeeStatus", cursor.getInt(8));
                event.putString("organizer", cursor.getString(9));
                events.pushMap(event);
                count++;
            }
        } catch (SecurityException e) {
            // no calendar permission: an empty list
        }
        // Runs after the try block whether rows were read or a SecurityException was caught, so
        // the caller is always answered.
        callback.invoke(events);
    }
}
