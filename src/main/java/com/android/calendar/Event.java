/*
 * Models one event instance for the day and week grids and lays instances out. loadEvents queries
 * the provider's per-day instances of visible calendars. splitMultiDayEvent cuts an instance into
 * one piece per day, and doComputePositions then gives each event a column and the column count of
 * its group of overlapping events. The layout times fall back to the real start and end while
 * unset (0), so pieces and clipped events can differ from the instance's true times.
 */
package com.android.calendar;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.format.Time;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * One instance of a calendar event as the day views lay it out: julian days, minutes of the day and
 * the column it takes among overlapping events.
 */
public class Event implements Cloneable {

    private static final String[] INSTANCE_PROJECTION = {
            CalendarContract.Instances.TITLE,               // 0
            CalendarContract.Instances.EVENT_LOCATION,      // 1
            CalendarContract.Instances.ALL_DAY,             // 2
            CalendarContract.Instances.DISPLAY_COLOR,       // 3
            CalendarContract.Instances.EVENT_ID,            // 4
            CalendarContract.Instances.BEGIN,               // 5
            CalendarContract.Instances.END,                 // 6
            CalendarContract.Instances.START_DAY,           // 7
            CalendarContract.Instances.END_DAY,             // 8
            CalendarContract.Instances.START_MINUTE,        // 9
            CalendarContract.Instances.END_MINUTE,          // 10
            CalendarContract.Instances.SELF_ATTENDEE_STATUS // 11
    };
    /**
     * Earlier starts come first and, among equal starts, longer events come first.
     * doComputePositions relies on this start order, because it only frees events that ended
     * before the current one starts.
     */
    private static final String SORT_ORDER = "begin ASC, end DESC, title ASC";
    /**
     * Selects only instances of calendars marked visible, using the argument "1".
     */
    private static final String WHERE_VISIBLE = CalendarContract.Instances.VISIBLE + "=?";

    public long id;
    public int color;
    public CharSequence title;
    public CharSequence location;
    public boolean allDay;
    public int selfAttendeeStatus;

    /** Julian days of the first and last day. */
    public int startDay;
    public int endDay;
    /** Minutes from the start of startDay / endDay. */
    public int startTime;
    public int endTime;

    public long startMillis;
    public long endMillis;
    /** Start and end used for layout; clipped to the loaded days by the loaders. */
    public long startMillisForLayout;
    public long endMillisForLayout;

    private int mColumn;
    private int mMaxColumns;

    /**
     * Sets every field explicitly; the layout times stay 0, so the getters use startMillis and
     * endMillis.
     */
    public static Event newInstance() {
        Event e = new Event();
        e.id = 0;
        e.title = null;
        e.color = 0;
        e.location = null;
        e.allDay = false;
        e.startDay = 0;
        e.endDay = 0;
        e.startTime = 0;
        e.endTime = 0;
        e.startMillis = 0;
        e.endMillis = 0;
        e.selfAttendeeStatus = CalendarContract.Attendees.ATTENDEE_STATUS_NONE;
        return e;
    }

    @Override
    public Event clone() {
        try {
            // Shallow copy: the CharSequence fields are shared, and splitMultiDayEvent changes
            // only primitive fields of the copy.
            return (Event) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Loads the instances of the visible calendars for numDays days from startDay (julian) into
     * events, which is cleared first.
     */
    public static void loadEvents(Context context, List<Event> events, int startDay, int numDays) {
        events.clear();
        // Inclusive last day; for example, startDay 100 with numDays 7 gives 106.
        int endDay = startDay + numDays - 1;
        Uri.Builder builder = CalendarContract.Instances.CONTENT_BY_DAY_URI.buildUpon();
        // The by-day URI takes the first and last julian day as two path segments.
        ContentUris.appendId(builder, startDay);
        ContentUris.appendId(builder, endDay);
        try (Cursor cursor = context.getContentResolver().query(builder.build(), INSTANCE_PROJECTION,
                WHERE_VISIBLE, new String[]{"1"}, SORT_ORDER)) {
            if (cursor == null) {
                return;
            }
            while (cursor.moveToNext()) {
                Event e = newInstance();
                e.title = cursor.getString(0);
                e.location = cursor.getString(1);
                e.allDay = cursor.getInt(2) != 0;
                e.color = Utils.getDisplayColorFromColor(cursor.getInt(3));
                e.id = cursor.getLong(4);
                e.startMillis = cursor.getLong(5);
                e.endMillis = cursor.getLong(6);
                e.startDay = cursor.getInt(7);
                e.endDay = cursor.getInt(8);
                e.startTime = cursor.getInt(9);
                e.endTime = cursor.getInt(10);
                e.selfAttendeeStatus = cursor.getInt(11);
                e.startMillisForLayout = e.startMillis;
                e.endMillisForLayout = e.endMillis;
                // Drops any instance the provider returns outside the requested days.
                if (e.startDay > endDay || e.endDay < startDay) {
                    continue;
                }
                events.add(e);
            }
        }
    }

    /**
     * Adds to dayEvents one piece of event per day it covers: the first piece ends at midnight,
     * middle pieces take the whole day and the last starts at midnight.
     */
    public static void splitMultiDayEvent(List<Event> dayEvents, Event event, Time time) {
        // Example: an event from day 10 at 22:00 to day 12 at 06:00 yields three pieces. Day 10
        // runs from 22:00 to 24:00, day 11 from 0 to 24:00, and day 12 from 0 to 06:00. The time
        // argument is reused and is left set to a julian day.
        for (int day = event.startDay; day <= event.endDay; day++) {
            Event piece = event.clone();
            piece.startDay = day;
            piece.endDay = day;
            if (day != event.startDay) {
                time.setJulianDay(day);
                piece.startTime = 0;
                piece.startMillisForLayout = time.toMillis(false);
            }
            if (day != event.endDay) {
                time.setJulianDay(day + 1);
                piece.endTime = 24 * 60;
                piece.endMillisForLayout = time.toMillis(false);
            }
            // A later piece that would be empty, such as a last day ending exactly at midnight
            // (endTime 0), is skipped, while the first piece is always kept.
            if (piece.endTime > piece.startTime || day == event.startDay) {
                dayEvents.add(piece);
            }
        }
    }

    /**
     * Gives each event a column so that overlapping events sit side by side, and each a maximum
     * column count shared by its whole group of overlapping events. Events shorter than
     * minimumDurationMillis take that much room. All-day events overlap by days.
     */
    public static void doComputePositions(List<? extends Event> eventsList, long minimumDurationMillis,
            boolean doAlldayEvents) {
        final List<Event> activeEvents = new ArrayList<>();
        final List<Event> groupEvents = new ArrayList<>();
        long colMask = 0;
        int maxCols = 0;
        for (Event event : eventsList) {
            if (event.drawAsAllday() != doAlldayEvents) {
                continue;
            }
            if (!doAlldayEvents) {
                colMask = removeNonAlldayActiveEvents(event, activeEvents.iterator(), minimumDurationMillis, colMask);
            } else {
                colMask = removeAlldayActiveEvents(event, activeEvents.iterator(), colMask);
            }
            // A new group starts when nothing overlaps: close the previous one.
            if (activeEvents.isEmpty()) {
                for (Event e : groupEvents) {
                    e.setMaxColumns(maxCols);
                }
                maxCols = 0;
                colMask = 0;
                groupEvents.clear();
            }
            int col = findFirstZeroBit(colMask);
            // Once all 64 bits are taken, further events share column 63.
            if (col == 64) {
                col = 63;
            }
            // Marks the column as taken until this event leaves activeEvents.
            colMask |= (1L << col);
            event.setColumn(col);
            activeEvents.add(event);
            groupEvents.add(event);
            // The group's width is the largest number of events active at once, not the group's
            // size. For example, one event overlapping two others that do not overlap each other
            // gives 2 columns.
            maxCols = Math.max(maxCols, activeEvents.size());
        }
        // Closes the last group, which the loop leaves open.
        for (Event e : groupEvents) {
            e.setMaxColumns(maxCols);
        }
    }

    private static long removeAlldayActiveEvents(Event event, Iterator<Event> iter, long colMask) {
        while (iter.hasNext()) {
            final Event active = iter.next();
            // All-day events overlap by day: an active event stays until an event starts on a day
            // after its last day.
            if (active.endDay < event.startDay) {
                colMask &= ~(1L << active.getColumn());
                iter.remove();
            }
        }
        return colMask;
    }

    private static long removeNonAlldayActiveEvents(Event event, Iterator<Event> iter, long minDurationMillis,
            long colMask) {
        long start = event.getStartMillisForLayout();
        while (iter.hasNext()) {
            final Event active = iter.next();
            // A short event keeps its slot for at least minDurationMillis; for example, a 5-minute
            // event with a 30-minute minimum blocks its column for 30 minutes.
            final long duration = Math.max(active.getEndMillisForLayout() - active.getStartMillisForLayout(),
                    minDurationMillis);
            // An event ending exactly when the new one starts does not count as overlapping.
            if ((active.getStartMillisForLayout() + duration) <= start) {
                colMask &= ~(1L << active.getColumn());
                iter.remove();
            }
        }
        return colMask;
    }

    private static int findFirstZeroBit(long val) {
        for (int ii = 0; ii < 64; ++ii) {
            if ((val & (1L << ii)) == 0) {
                return ii;
            }
        }
        // 64 means no bit is free.
        return 64;
    }

    /** All-day events and events of 24 hours or more are drawn in the all-day area. */
    public final boolean drawAsAllday() {
        // For example, a timed event from 09:00 to 09:00 the next day counts as all-day.
        return allDay || endMillis - startMillis >= android.text.format.DateUtils.DAY_IN_MILLIS;
    }

    public void setColumn(int column) {
        mColumn = column;
    }

    public int getColumn() {
        return mColumn;
    }

    public void setMaxColumns(int maxColumns) {
        mMaxColumns = maxColumns;
    }

    public int getMaxColumns() {
        return mMaxColumns;
    }

    public long getStartMillisForLayout() {
        // 0 means the layout start was never set, so the instance's own start is used.
        return startMillisForLayout != 0 ? startMillisForLayout : startMillis;
    }

    public long getEndMillisForLayout() {
        return endMillisForLayout != 0 ? endMillisForLayout : endMillis;
    }
}
