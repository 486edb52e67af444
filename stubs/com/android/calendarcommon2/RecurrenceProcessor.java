// Stand-in for AOSP calendarcommon2 (RecurrenceProcessor): expands a RecurrenceSet into instance start times
// with ical4j's Recur.
package com.android.calendarcommon2;

import android.text.TextUtils;
import android.text.format.Time;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.TreeSet;

public class RecurrenceProcessor {

    /** Start times of the instances in [rangeStartMillis, rangeEndMillis), ascending. */
    public long[] expand(Time dtStart, RecurrenceSet recur, long rangeStartMillis, long rangeEndMillis)
            throws DateException {
        ZoneId zone = ZoneId.of(TextUtils.isEmpty(dtStart.timezone) ? "UTC" : dtStart.timezone);
        ZonedDateTime seed = Instant.ofEpochMilli(dtStart.toMillis(false)).atZone(zone);
        ZonedDateTime from = Instant.ofEpochMilli(rangeStartMillis).atZone(zone);
        ZonedDateTime to = Instant.ofEpochMilli(rangeEndMillis).atZone(zone);
        TreeSet<Long> result = new TreeSet<>();
        try {
            if (recur.rrules != null) {
                for (EventRecurrence rule : recur.rrules) {
                    for (ZonedDateTime d : rule.recur.getDates(seed, from, to)) {
                        if (d.isBefore(to)) {
                            result.add(d.toInstant().toEpochMilli());
                        }
                    }
                }
            }
            if (recur.rdates != null) {
                for (long d : recur.rdates) {
                    if (d >= rangeStartMillis && d < rangeEndMillis) {
                        result.add(d);
                    }
                }
            }
            if (recur.exrules != null) {
                for (EventRecurrence rule : recur.exrules) {
                    for (ZonedDateTime d : rule.recur.getDates(seed, from, to)) {
                        result.remove(d.toInstant().toEpochMilli());
                    }
                }
            }
        } catch (RuntimeException e) {
            throw new DateException("expand: " + e.getMessage());
        }
        if (recur.exdates != null) {
            for (long d : recur.exdates) {
                result.remove(d);
            }
        }
        long[] out = new long[result.size()];
        int i = 0;
        for (long t : result) {
            out[i++] = t;
        }
        return out;
    }
}
