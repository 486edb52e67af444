// Stand-in for AOSP calendarcommon2 (EventRecurrence): one RFC 5545 RRULE, read by ical4j's Recur into the
// fields the app reads.
package com.android.calendarcommon2;

import android.text.format.Time;

import net.fortuna.ical4j.model.Recur;
import net.fortuna.ical4j.model.TemporalAdapter;
import net.fortuna.ical4j.model.WeekDay;

import java.time.ZonedDateTime;
import java.time.temporal.Temporal;
import java.util.List;

public class EventRecurrence {
    public static final int DAILY = 4;
    public static final int WEEKLY = 5;
    public static final int MONTHLY = 6;
    public static final int YEARLY = 7;

    public static final int SU = 0x010000;
    public static final int MO = 0x020000;
    public static final int TU = 0x040000;
    public static final int WE = 0x080000;
    public static final int TH = 0x100000;
    public static final int FR = 0x200000;
    public static final int SA = 0x400000;

    public Time startDate;
    /** SECONDLY (1) to YEARLY (7). */
    public int freq;
    public String until;
    public int count;
    public int interval;
    /** Day constants (SU..SA) of BYDAY, without their ordinals. */
    public int[] byday;
    public int bydayCount;

    /** The parsed rule, which RecurrenceProcessor expands. */
    Recur<ZonedDateTime> recur;

    /** Thrown for a rule that cannot be read. */
    public static class InvalidFormatException extends RuntimeException {
        InvalidFormatException(String s) {
            super(s);
        }
    }

    public void setStartDate(Time date) {
        startDate = date;
    }

    public void parse(String rule) {
        if (rule != null && rule.startsWith("RRULE:")) {
            rule = rule.substring(6);
        }
        try {
            recur = new Recur<>(rule);
        } catch (RuntimeException e) {
            throw new InvalidFormatException(rule + ": " + e.getMessage());
        }
        freq = recur.getFrequency().ordinal() + 1;
        Temporal untilValue = ((Recur<?>) recur).getUntil(); // a date or a date-time
        until = untilValue == null ? null : new TemporalAdapter<>(untilValue).toString();
        count = Math.max(0, recur.getCount());
        interval = Math.max(0, recur.getInterval());
        List<WeekDay> days = recur.getDayList();
        bydayCount = days.size();
        byday = new int[bydayCount];
        for (int i = 0; i < bydayCount; i++) {
            byday[i] = SU << (WeekDay.getCalendarDay(days.get(i)) - java.util.Calendar.SUNDAY);
        }
    }

    /** True for a weekly rule on exactly Monday to Friday, each without an ordinal. */
    public boolean repeatsOnEveryWeekDay() {
        if (freq != WEEKLY || bydayCount != 5) {
            return false;
        }
        int mask = 0;
        for (int i = 0; i < bydayCount; i++) {
            if (recur.getDayList().get(i).getOffset() != 0) {
                return false;
            }
            mask |= byday[i];
        }
        return mask == (MO | TU | WE | TH | FR);
    }
}
