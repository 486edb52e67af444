// Stand-in for AOSP calendarcommon2 (RecurrenceProcessor): expands a RecurrenceSet into instance
// start times (DAILY/WEEKLY/MONTHLY/YEARLY with INTERVAL, COUNT, UNTIL, BYDAY, BYMONTHDAY, BYMONTH).
package com.android.calendarcommon2;

import android.text.TextUtils;
import android.text.format.Time;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class RecurrenceProcessor {
    /** Stops a rule without COUNT/UNTIL and without a range end. */
    private static final int MAX_INSTANCES = 5000;

    /**
     * Start times of the instances in [rangeStartMillis, rangeEndMillis), ascending; rangeEndMillis -1
     * means no end (the rule then needs COUNT or UNTIL).
     */
    public long[] expand(Time dtStart, RecurrenceSet recur, long rangeStartMillis, long rangeEndMillis)
            throws DateException {
        ZoneId zone = zoneOf(dtStart.timezone);
        ZonedDateTime start = ZonedDateTime.ofInstant(Instant.ofEpochMilli(dtStart.toMillis(false)), zone);
        TreeSet<Long> result = new TreeSet<>();
        if (recur.rrules != null) {
            for (EventRecurrence rule : recur.rrules) {
                result.addAll(expandRule(start, rule, rangeEndMillis));
            }
        }
        if (recur.rdates != null) {
            for (long d : recur.rdates) result.add(d);
        }
        if (recur.exrules != null) {
            for (EventRecurrence rule : recur.exrules) {
                result.removeAll(expandRule(start, rule, rangeEndMillis));
            }
        }
        if (recur.exdates != null) {
            for (long d : recur.exdates) result.remove(d);
        }
        List<Long> inRange = new ArrayList<>();
        for (long t : result) {
            if (t >= rangeStartMillis && (rangeEndMillis == -1 || t < rangeEndMillis)) {
                inRange.add(t);
            }
        }
        long[] out = new long[inRange.size()];
        for (int i = 0; i < out.length; i++) out[i] = inRange.get(i);
        return out;
    }

    private static ZoneId zoneOf(String tz) {
        try {
            return ZoneId.of(TextUtils.isEmpty(tz) ? "UTC" : tz);
        } catch (RuntimeException e) {
            return ZoneId.of("UTC");
        }
    }

    private static List<Long> expandRule(ZonedDateTime start, EventRecurrence rule, long rangeEnd)
            throws DateException {
        if (rule.freq < EventRecurrence.DAILY) {
            throw new DateException("Unsupported frequency " + rule.freq);
        }
        if (rule.count == 0 && rule.until == null && rangeEnd == -1) {
            throw new DateException("No range end for an unbounded rule");
        }
        int interval = Math.max(1, rule.interval);
        Long untilMillis = null;
        LocalDate untilDate = null;
        if (rule.until != null) {
            if (rule.until.length() == 8) {
                untilDate = LocalDate.of(Integer.parseInt(rule.until.substring(0, 4)),
                        Integer.parseInt(rule.until.substring(4, 6)), Integer.parseInt(rule.until.substring(6, 8)));
            } else {
                Time t = new Time(rule.until.endsWith("Z") ? Time.TIMEZONE_UTC : start.getZone().getId());
                try {
                    t.parse(rule.until);
                } catch (RuntimeException e) {
                    throw new DateException("Bad UNTIL " + rule.until);
                }
                untilMillis = t.toMillis(false);
            }
        }
        List<Long> out = new ArrayList<>();
        LocalDate first = start.toLocalDate();
        for (int period = 0; out.size() < MAX_INSTANCES; period++) {
            LocalDate periodStart = periodStart(first, rule, period * (long) interval);
            boolean pastEnd = false;
            for (LocalDate day : daysOfPeriod(periodStart, first, rule)) {
                if (day.isBefore(first)) continue;
                ZonedDateTime instance = ZonedDateTime.of(day, start.toLocalTime(), start.getZone());
                long millis = instance.toInstant().toEpochMilli();
                if ((untilMillis != null && millis > untilMillis) || (untilDate != null && day.isAfter(untilDate))
                        || (rangeEnd != -1 && rule.count == 0 && millis >= rangeEnd)) {
                    pastEnd = true;
                    break;
                }
                out.add(millis);
                if (rule.count > 0 && out.size() >= rule.count) {
                    return out;
                }
            }
            if (pastEnd || (rangeEnd != -1 && periodStart.atStartOfDay(start.getZone()).toInstant().toEpochMilli() > rangeEnd
                    && rule.count == 0)) {
                break;
            }
        }
        return out;
    }

    private static LocalDate periodStart(LocalDate first, EventRecurrence rule, long n) {
        switch (rule.freq) {
            case EventRecurrence.DAILY:
                return first.plusDays(n);
            case EventRecurrence.WEEKLY:
                DayOfWeek wkst = toDayOfWeek(rule.wkst);
                return first.with(TemporalAdjusters.previousOrSame(wkst)).plusWeeks(n);
            case EventRecurrence.MONTHLY:
                return first.withDayOfMonth(1).plusMonths(n);
            default:
                return first.withDayOfYear(1).plusYears(n);
        }
    }

    private static List<LocalDate> daysOfPeriod(LocalDate periodStart, LocalDate first, EventRecurrence rule) {
        List<LocalDate> days = new ArrayList<>();
        switch (rule.freq) {
            case EventRecurrence.DAILY:
                if (matchesFilters(periodStart, rule)) days.add(periodStart);
                break;
            case EventRecurrence.WEEKLY:
                for (int i = 0; i < 7; i++) {
                    LocalDate d = periodStart.plusDays(i);
                    boolean dayOk = rule.bydayCount == 0 ? d.getDayOfWeek() == first.getDayOfWeek() : hasWeekday(rule, d);
                    if (dayOk && monthOk(d, rule)) days.add(d);
                }
                break;
            case EventRecurrence.MONTHLY:
                if (monthOk(periodStart, rule)) days.addAll(daysOfMonth(periodStart, first, rule));
                break;
            default:
                if (rule.bymonthCount == 0) {
                    LocalDate m = periodStart.withMonth(first.getMonthValue());
                    if (rule.bydayCount == 0 && rule.bymonthdayCount == 0) {
                        if (first.getDayOfMonth() <= m.lengthOfMonth()) days.add(m.withDayOfMonth(first.getDayOfMonth()));
                    } else {
                        days.addAll(daysOfMonth(m, first, rule));
                    }
                } else {
                    for (int month = 1; month <= 12; month++) {
                        LocalDate m = periodStart.withMonth(month);
                        if (monthOk(m, rule)) days.addAll(daysOfMonth(m, first, rule));
                    }
                }
                break;
        }
        return days;
    }

    /** Days of the month of monthStart picked by BYMONTHDAY / BYDAY, or the start's day of month. */
    private static List<LocalDate> daysOfMonth(LocalDate monthStart, LocalDate first, EventRecurrence rule) {
        List<LocalDate> days = new ArrayList<>();
        int length = monthStart.lengthOfMonth();
        for (int dom = 1; dom <= length; dom++) {
            LocalDate d = monthStart.withDayOfMonth(dom);
            boolean ok;
            if (rule.bymonthdayCount > 0) {
                ok = hasMonthDay(rule, dom, length) && (rule.bydayCount == 0 || hasWeekday(rule, d));
            } else if (rule.bydayCount > 0) {
                ok = hasWeekday(rule, d);
            } else {
                ok = dom == first.getDayOfMonth();
            }
            if (ok) days.add(d);
        }
        return days;
    }

    private static boolean matchesFilters(LocalDate d, EventRecurrence rule) {
        return monthOk(d, rule) && (rule.bydayCount == 0 || hasWeekday(rule, d))
                && (rule.bymonthdayCount == 0 || hasMonthDay(rule, d.getDayOfMonth(), d.lengthOfMonth()));
    }

    private static boolean monthOk(LocalDate d, EventRecurrence rule) {
        if (rule.bymonthCount == 0) return true;
        for (int i = 0; i < rule.bymonthCount; i++) {
            if (rule.bymonth[i] == d.getMonthValue()) return true;
        }
        return false;
    }

    private static boolean hasMonthDay(EventRecurrence rule, int dom, int length) {
        for (int i = 0; i < rule.bymonthdayCount; i++) {
            int want = rule.bymonthday[i];
            if (want == dom || (want < 0 && length + want + 1 == dom)) return true;
        }
        return false;
    }

    /** BYDAY with an ordinal counts within the month (2MO = second Monday, -1FR = last Friday). */
    private static boolean hasWeekday(EventRecurrence rule, LocalDate d) {
        for (int i = 0; i < rule.bydayCount; i++) {
            if (toDayOfWeek(rule.byday[i]) != d.getDayOfWeek()) continue;
            int num = rule.bydayNum == null ? 0 : rule.bydayNum[i];
            if (num == 0 || rule.freq == EventRecurrence.WEEKLY || rule.freq == EventRecurrence.DAILY) return true;
            int nth = (d.getDayOfMonth() - 1) / 7 + 1;
            int nthFromEnd = -((d.lengthOfMonth() - d.getDayOfMonth()) / 7 + 1);
            if (num == nth || num == nthFromEnd) return true;
        }
        return false;
    }

    private static DayOfWeek toDayOfWeek(int day) {
        int idx = EventRecurrence.day2TimeDay(day); // 0 = Sunday
        return idx == 0 ? DayOfWeek.SUNDAY : DayOfWeek.of(idx);
    }
}
