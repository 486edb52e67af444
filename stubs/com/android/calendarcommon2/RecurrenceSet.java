// Stand-in for AOSP calendarcommon2 (RecurrenceSet): the RRULE/RDATE/EXRULE/EXDATE of one event, rules and
// dates read by ical4j.
package com.android.calendarcommon2;

import android.content.ContentValues;
import android.provider.CalendarContract;
import android.text.TextUtils;

import net.fortuna.ical4j.model.TemporalAdapter;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.temporal.Temporal;

public class RecurrenceSet {
    EventRecurrence[] rrules;
    long[] rdates;
    EventRecurrence[] exrules;
    long[] exdates;

    public RecurrenceSet(ContentValues values) {
        rrules = parseRules(values.getAsString(CalendarContract.Events.RRULE));
        exrules = parseRules(values.getAsString(CalendarContract.Events.EXRULE));
        rdates = parseDates(values.getAsString(CalendarContract.Events.RDATE));
        exdates = parseDates(values.getAsString(CalendarContract.Events.EXDATE));
    }

    private static EventRecurrence[] parseRules(String str) {
        if (TextUtils.isEmpty(str)) {
            return null;
        }
        String[] parts = str.split("\n");
        EventRecurrence[] rules = new EventRecurrence[parts.length];
        for (int i = 0; i < parts.length; i++) {
            rules[i] = new EventRecurrence();
            rules[i].parse(parts[i].trim());
        }
        return rules;
    }

    /** Dates as "[TZID;]20240105T100000Z,20240106T100000" (CalendarContract's RDATE/EXDATE form). */
    private static long[] parseDates(String str) {
        if (TextUtils.isEmpty(str)) {
            return null;
        }
        ZoneId zone = ZoneOffset.UTC;
        int semi = str.indexOf(';');
        if (semi > 0) {
            zone = ZoneId.of(str.substring(0, semi));
            str = str.substring(semi + 1);
        }
        String[] parts = str.split(",");
        long[] dates = new long[parts.length];
        for (int i = 0; i < parts.length; i++) {
            Temporal t = TemporalAdapter.parse(parts[i].trim()).getTemporal();
            dates[i] = TemporalAdapter.toLocalTime(t, zone).toInstant().toEpochMilli();
        }
        return dates;
    }
}
