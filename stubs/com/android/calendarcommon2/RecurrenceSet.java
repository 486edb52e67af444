// Stand-in for AOSP calendarcommon2 (RecurrenceSet): the RRULE/RDATE/EXRULE/EXDATE of one event.
package com.android.calendarcommon2;

import android.content.ContentValues;
import android.provider.CalendarContract;
import android.text.TextUtils;

public class RecurrenceSet {
    public EventRecurrence[] rrules;
    public long[] rdates;
    public EventRecurrence[] exrules;
    public long[] exdates;

    public RecurrenceSet(ContentValues values) {
        this(values.getAsString(CalendarContract.Events.RRULE), values.getAsString(CalendarContract.Events.RDATE),
                values.getAsString(CalendarContract.Events.EXRULE), values.getAsString(CalendarContract.Events.EXDATE));
    }

    public RecurrenceSet(String rruleStr, String rdateStr, String exruleStr, String exdateStr) {
        rrules = parseRules(rruleStr);
        exrules = parseRules(exruleStr);
        rdates = parseDates(rdateStr);
        exdates = parseDates(exdateStr);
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

    /** Dates as "[TZID;]20240105T100000Z,20240106T100000Z" (CalendarContract's RDATE/EXDATE form). */
    private static long[] parseDates(String str) {
        if (TextUtils.isEmpty(str)) {
            return null;
        }
        String tz = "UTC";
        int semi = str.indexOf(';');
        if (semi > 0) {
            tz = str.substring(0, semi);
            str = str.substring(semi + 1);
        }
        String[] parts = str.split(",");
        long[] dates = new long[parts.length];
        for (int i = 0; i < parts.length; i++) {
            android.text.format.Time t = new android.text.format.Time(tz);
            t.parse(parts[i].trim());
            dates[i] = t.toMillis(false);
        }
        return dates;
    }

    public boolean hasRecurrence() {
        return rrules != null || rdates != null;
    }
}
