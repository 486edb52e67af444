/*
 * Turns a calendar recurrence rule into display text from app string and plural resources.
 * getRepeatString describes the frequency and interval, and can add a suffix saying when the rule
 * ends by date or count. getDateDisplayString combines the days the rule falls on with the event's
 * date and times in the calendar's time zone. The weekday names, the monthly nth-weekday labels
 * and every SimpleDateFormat are built into static fields on first use and kept afterwards. Their
 * wording and locale therefore follow the first call that needed them.
 */
package com.android.calendar;

import android.content.Context;
import android.content.res.Resources;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;
import android.util.TimeFormatException;

import com.android.calendarcommon2.EventRecurrence;
import com.calvovik.android.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class EventRecurrenceFormatter {

    /**
     * Indexed [dayOfWeek][weekNum], with Sunday at 0. Each row is loaded from resources only when
     * that weekday is first needed.
     */
    private static String[][] sMonthRepeatByDayOfWeekStrings = null;
    private static int[] sMonthRepeatByDayOfWeekIds = null;

    /**
     * All three arrays are indexed by dayToInteger, with Sunday first.
     */
    private static String[] sWeekdaysRepeat = null;
    private static String[] sWeekdays = null;
    private static String[] sWeekdaysShortened = null;

    private static SimpleDateFormat sEventMonthFormat;
    private static SimpleDateFormat sEventTime12HourFormat;
    private static SimpleDateFormat sEventTime24HourFormat;
    private static SimpleDateFormat sEventDayFormat;
    private static SimpleDateFormat sEventAllDayDateFormat;
    private static SimpleDateFormat sEventMultiDayTimeFormat;

    /**
     * Returns the frequency text, followed by an end suffix when requested; the suffix starts with
     * a space. Returns null for any frequency other than daily, weekly, monthly or yearly.
     */
    public static String getRepeatString(Context context, Resources r, EventRecurrence recur, boolean includeEndString) {
        String endString = "";
        if (includeEndString) {
            StringBuilder sb = new StringBuilder(" ");

            if (recur.until != null) {
                // Allow the framework to parse the string into a date
                // suitable for display in the current locale.
                Time t = new Time();
                try {
                    t.parse(recur.until);
                    sb.append(r.getString(R.string.endByDate, DateUtils.formatDateTime(context, t.toMillis(false), DateUtils.FORMAT_ABBREV_ALL)));
                } catch (TimeFormatException e) {
                    // This should never happen but just in case we will not display anything.
                    Log.e("EventRecurrenceFormatte", "Error parsing time", e);
                }
            }//end if

            // The count is appended after a separator even when no until date was added before it.
            if (recur.count > 0) {
                sb.append(" |  ");
                sb.append(r.getQuantityString(R.plurals.endByCount, recur.count, recur.count));
            }//end if

            endString = sb.toString();
        }//end if

        int interval = recur.interval;
        // An unset, zero or negative interval is treated as 1, so the text reads as every day or
        // week.
        if (interval <= 1) {
            interval = 1;
        }//end if

        switch (recur.freq) {
            case EventRecurrence.DAILY:
                return r.getQuantityString(R.plurals.daily, interval, interval) + endString;

            case EventRecurrence.WEEKLY:
                if (recur.repeatsOnEveryWeekDay()) {
                    return r.getString(R.string.every_weekday) + endString;
                } else {
                    return r.getQuantityString(R.plurals.weekly, interval, interval) + endString;
                }

            case EventRecurrence.MONTHLY:
                if (recur.bydayCount == 1) {
                    // With exactly one BYDAY entry, the text names the nth weekday of the month.
                    // The weekday and the n come from the start date, not from the rule. Example:
                    // the 17th gives (17 - 1) / 7 = 2, the zero-based entry 2 of that weekday's
                    // row.
                    int dow = recur.startDate.weekDay;
                    cacheMonthRepeatStrings(r, dow);
                    int weekNum = (recur.startDate.monthDay - 1) / 7;
                    StringBuilder sb = new StringBuilder();

                    sb.append((interval > 1) ? r.getQuantityString(R.plurals.recurrence_interval_monthly, interval, interval) : r.getString(R.string.monthly));
                    sb.append(" (");
                    sb.append(sMonthRepeatByDayOfWeekStrings[dow][weekNum]);
                    sb.append(")");
                    sb.append(endString);

                    return sb.toString();
                } else {
                    return ((interval > 1) ? r.getQuantityString(R.plurals.recurrence_interval_monthly, interval, interval) : r.getString(R.string.monthly)) + endString;
                }

            case EventRecurrence.YEARLY:
                // Yearly rules show only the interval or the plain yearly text; no date detail is
                // added.
                return ((interval > 1) ? r.getQuantityString(R.plurals.recurrence_interval_yearly, interval, interval) : r.getString(R.string.yearly_plain)) + endString;
        }//end switch

        return null;
    }

    /**
     * Takes in start date, end date, recurrence and formats and creates a date and time string
     */
    public static String getDateDisplayString(Context context, Date start, Date end, EventRecurrence recurrence, TimeZone calendarTimeZone, boolean isRecurring) {
        StringBuilder sb = new StringBuilder();
        SimpleDateFormat eventDayFormat = getEventDayFormat();
        SimpleDateFormat eventTimeFormat = DateFormat.is24HourFormat(context) ? getEventTime24HourFormat() : getEventTime12HourFormat();
        SimpleDateFormat eventDateFormat = getEventAllDayTimeFormat();
        SimpleDateFormat eventMultiDateFormat = getEventMultiDayTimeFormat();
        // The cached formatters are shared across calls, so the time zone is set here before any
        // formatting.
        eventDayFormat.setTimeZone(calendarTimeZone);
        eventTimeFormat.setTimeZone(calendarTimeZone);
        eventDateFormat.setTimeZone(calendarTimeZone);
        eventMultiDateFormat.setTimeZone(calendarTimeZone);
        // Times are lower-cased here and upper-cased again where they are placed in the result.
        String startTimeStr = eventTimeFormat.format(start).toLowerCase(Locale.getDefault());
        String endTimeStr = eventTimeFormat.format(end).toLowerCase(Locale.getDefault());
        String startDateStr = eventDateFormat.format(start);
        String multiDayStartStr = eventMultiDateFormat.format(start);
        String multiDayEndStr = eventMultiDateFormat.format(end);

        //Deal with the recurrence
        if (recurrence.repeatsOnEveryWeekDay()) {
            sb.append(context.getString(R.string.event_recurrence_weekday_divider));
        } else if (recurrence.bydayCount == 0) {
            sb.append(eventDayFormat.format(start)).append(!isRecurring ? "  |  " : ", ");
        } else if (recurrence.bydayCount == 1) {
            sb.append(getDayOfWeekString(context, recurrence.byday[0], 2)).append(isRecurring ? "" : context.getString(R.string.event_recurrence_at));
        } else if (recurrence.bydayCount == 2) {
            sb.append(getDayOfWeekString(context, recurrence.byday[0], 2)).append(context.getString(R.string.event_recurrence_and)).append(getDayOfWeekString(context, recurrence.byday[1], 2)).append(isRecurring ? "" : context.getString(R.string.event_recurrence_at));
        } else if (recurrence.bydayCount > 2 && recurrence.bydayCount < 7) {
            // Worked example: for byday [MO, WE, FR], MO and WE are joined with ", ". Then the
            // "and" string and FR follow, with no comma before the last day.
            for (int dayIndex = 0; dayIndex < recurrence.bydayCount - 1; dayIndex++) {
                sb.append(getDayOfWeekString(context, recurrence.byday[dayIndex], 1)).append(dayIndex != recurrence.bydayCount - 2 ? ", " : "");
            }
            sb.append(context.getString(R.string.event_recurrence_and)).append(getDayOfWeekString(context, recurrence.byday[recurrence.bydayCount - 1], 1)).append(isRecurring ? "" : context.getString(R.string.event_recurrence_at));
        } else if (isRecurring) {
            sb.append(context.getString(R.string.event_recurrence_daily));
        } else {
            sb.append(context.getString(R.string.event_recurrence_daily_divider));
        }

        boolean isMultiDayEvent = false;
        // The Julian day numbers of start and end in the calendar zone decide whether the event
        // crosses a day boundary. One Time object is reused for both values.
        Time startDate = new Time(calendarTimeZone.getID());
        startDate.set(start.getTime());
        int startJulianDay = Time.getJulianDay(startDate.toMillis(false), startDate.gmtoff);
        startDate.set(end.getTime());
        int endJulianDay = Time.getJulianDay(startDate.toMillis(false), startDate.gmtoff);
        if (startJulianDay != endJulianDay) {
            isMultiDayEvent = true;
        }

        // A multi-day event returns its own range string, and the day prefix built above is
        // dropped.
        if (isMultiDayEvent) {
            String multiDayStartFormat = multiDayStartStr + (isRecurring ? "" : context.getString(R.string.event_recurrence_at) + startTimeStr.toUpperCase());
            String multiDayEndFormat = multiDayEndStr + (isRecurring ? "" : context.getString(R.string.event_recurrence_at) + endTimeStr.toUpperCase());
            return context.getString(R.string.event_info_when_duration_multi_day, multiDayStartFormat, multiDayEndFormat);
        } else if (isRecurring) {
            // A recurring single-day event with BYDAY entries ends at the day names; without them
            // the start date is added.
            sb.append(recurrence.bydayCount > 0 ? "" : startDateStr);
        } else {
            sb.append(context.getString(R.string.event_info_when_duration_time_format, startTimeStr, endTimeStr).toUpperCase());
        }

        return sb.toString();
    }

    private static void cacheMonthRepeatStrings(Resources r, int dayOfWeek) {
        // The id table and the outer array are each built once. After that, only the row for the
        // requested weekday is loaded.
        if (sMonthRepeatByDayOfWeekIds == null) {
            sMonthRepeatByDayOfWeekIds = new int[7];
            sMonthRepeatByDayOfWeekIds[0] = R.array.repeat_by_nth_sun;
            sMonthRepeatByDayOfWeekIds[1] = R.array.repeat_by_nth_mon;
            sMonthRepeatByDayOfWeekIds[2] = R.array.repeat_by_nth_tues;
            sMonthRepeatByDayOfWeekIds[3] = R.array.repeat_by_nth_wed;
            sMonthRepeatByDayOfWeekIds[4] = R.array.repeat_by_nth_thurs;
            sMonthRepeatByDayOfWeekIds[5] = R.array.repeat_by_nth_fri;
            sMonthRepeatByDayOfWeekIds[6] = R.array.repeat_by_nth_sat;
        }//end if

        if (sMonthRepeatByDayOfWeekStrings == null) {
            sMonthRepeatByDayOfWeekStrings = new String[7][];
        }//end if

        if (sMonthRepeatByDayOfWeekStrings[dayOfWeek] == null) {
            sMonthRepeatByDayOfWeekStrings[dayOfWeek] = r.getStringArray(sMonthRepeatByDayOfWeekIds[dayOfWeek]);
        }//end if
    }

    private static void cacheWeekdays(Resources r) {
        // If any of the three arrays is missing, all three are reloaded together.
        if (sWeekdaysRepeat == null || sWeekdays == null || sWeekdaysShortened == null) {
            sWeekdaysRepeat = r.getStringArray(R.array.work_week_day_repeat_names);
            sWeekdays = r.getStringArray(R.array.work_week_day_names);
            sWeekdaysShortened = r.getStringArray(R.array.work_week_day_shortened_names);
        }//end if
    }

    private static String getDayOfWeekString(Context c, int day, int fullness) {
        // Fullness 0 gives full names, 1 shortened names and 2 the repeat form; any other value
        // falls back to full names.
        cacheWeekdays(c.getResources());
        switch (fullness) {
            case 0:
                return sWeekdays[EventRecurrenceFormatter.dayToInteger(day)];
            case 1:
                return sWeekdaysShortened[EventRecurrenceFormatter.dayToInteger(day)];
            case 2:
                return sWeekdaysRepeat[EventRecurrenceFormatter.dayToInteger(day)];
            default:
                return sWeekdays[EventRecurrenceFormatter.dayToInteger(day)];
        }//end switch
    }

    private static int dayToInteger(int day) {
        // Maps EventRecurrence day constants to indexes 0 to 6, Sunday first, as used by the
        // weekday arrays. Any other value throws IllegalArgumentException.
        switch (day) {
            case EventRecurrence.SU:
                return 0;
            case EventRecurrence.MO:
                return 1;
            case EventRecurrence.TU:
                return 2;
            case EventRecurrence.WE:
                return 3;
            case EventRecurrence.TH:
                return 4;
            case EventRecurrence.FR:
                return 5;
            case EventRecurrence.SA:
                return 6;
        }//end switch
        throw new IllegalArgumentException("bad day argument: " + day);
    }

    public static SimpleDateFormat getEventMonthFormat() {
        if (sEventMonthFormat == null) {
            sEventMonthFormat = new SimpleDateFormat("MMM", Locale.getDefault());
        }
        return sEventMonthFormat;
    }

    private static SimpleDateFormat getEventTime12HourFormat() {
        if (sEventTime12HourFormat == null) {
            // "h:mma" prints a time like 9:05AM, using the default locale's AM/PM marker.
            sEventTime12HourFormat = new SimpleDateFormat("h:mma", Locale.getDefault());
        }
        return sEventTime12HourFormat;
    }

    private static SimpleDateFormat getEventTime24HourFormat() {
        if (sEventTime24HourFormat == null) {
            // "kk" counts hours from 1 to 24, so midnight prints as 24:00 rather than 00:00.
            sEventTime24HourFormat = new SimpleDateFormat("kk:mm", Locale.getDefault());
        }
        return sEventTime24HourFormat;
    }

    private static SimpleDateFormat getEventDayFormat() {
        if (sEventDayFormat == null) {
            // "EEEE" gives the full weekday name of the date.
            sEventDayFormat = new SimpleDateFormat("EEEE", Locale.getDefault());
        }
        return sEventDayFormat;
    }

    private static SimpleDateFormat getEventAllDayTimeFormat() {
        if (sEventAllDayDateFormat == null) {
            // A date-only pattern: the full month name and the day number, with no time.
            sEventAllDayDateFormat = new SimpleDateFormat("MMMM d", Locale.getDefault());
        }
        return sEventAllDayDateFormat;
    }

    private static SimpleDateFormat getEventMultiDayTimeFormat() {
        if (sEventMultiDayTimeFormat == null) {
            // Adds the full weekday name in front of the month and day; it is used for both ends
            // of a multi-day range.
            sEventMultiDayTimeFormat = new SimpleDateFormat("EEEE, MMMM d", Locale.getDefault());
        }
        return sEventMultiDayTimeFormat;
    }
}
