/*
 * Mirrors a calendar event as JSON, with nested types for times, recurrence, attendees and paged
 * responses, and Gson fills the public fields by name, using SerializedName for the OData paging
 * links. toHtmlEventView builds a short HTML summary from the cancelled flag, start, end, all-day
 * and recurring flags, location and organizer. Each time is formatted by DateTimeTimeZone in the
 * device's default zone and locale, and all-day dates are shifted so that they keep their calendar
 * day. toPlainTextView turns that same HTML into plain text.
 */
package com.android.email.mail.store.office365api;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.util.Log;

import com.android.mail.utils.Utils;
import com.google.gson.annotations.SerializedName;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Maps data for an event.
 */
public class Office365Event {
    public String Id;
    public String BodyPreview;
    public DateTimeTimeZone Start;
    public DateTimeTimeZone End;
    public String Sensitivity;
    public String ShowAs;
    public boolean IsAllDay;
    public Location Location;
    public Office365Message.SingleEmailData Organizer;
    public Office365Message.BodyData Body;
    public String iCalUId;
    public List<Attendee> Attendees;
    public int ReminderMinutesBeforeStart;
    public boolean IsCancelled;
    public boolean IsReminderOn;
    public String Subject;
    public PatternedRecurrence Recurrence;
    public ResponseTime ResponseStatus;
    public String SeriesMasterId;
    public String Type;
    public String OriginalStart;
    public String OriginalStartTimeZone;
    public List<SingleValueExtendedProperty> SingleValueExtendedProperties;

    public String reason;
    public String id;

    public static class PhysicalAddress {}

    @Retention(RetentionPolicy.SOURCE)
    public @interface EventBusyStatus {}

    @Retention(RetentionPolicy.SOURCE)
    public @interface EventSensitivity {}

    @Retention(RetentionPolicy.SOURCE)
    public @interface EventType {}

    public static class Location {
        public String DisplayName;
    }

    public static class DateTimeTimeZone {
        public String DateTime;
        public String TimeZone;

        /**
         * Drops the last four characters, so "2018-05-02T08:00:00.0000000" becomes
         * "2018-05-02T08:00:00.000", which matches the three-digit SSS field of the parse pattern
         * in getDisplayString. A null DateTime throws, and so does a string shorter than four
         * characters.
         */
        public String getDateTime() {
            // Have input string like: "2018-05-02T08:00:00.0000000"
            // We're only interested in first 3 digits of seconds
            return DateTime.substring(0, DateTime.length() - 4);
        }

        /**
         * Reads the year, month and day of the instant as seen in fromTz and returns midnight of
         * that same date in toTz. For example, 2018-05-02T00:00 UTC becomes 2018-05-02 00:00 in
         * toTz, so a formatter in a zone west of UTC shows May 2 rather than May 1.
         */
        private static long transposeAllDayTime(long utcDayStart, TimeZone fromTz, TimeZone toTz) {
            Calendar fromCalendar = new GregorianCalendar(fromTz);
            fromCalendar.setTimeInMillis(utcDayStart);

            Calendar toCalendar = new GregorianCalendar(toTz);
            toCalendar.set(
                fromCalendar.get(Calendar.YEAR),
                fromCalendar.get(Calendar.MONTH),
                fromCalendar.get(Calendar.DAY_OF_MONTH),
                0, 0, 0);
            // Calendar.set with six fields leaves the milliseconds from the calendar's creation
            // time, so they are zeroed here to make the result exactly midnight.
            toCalendar.set(Calendar.MILLISECOND, 0);

            return toCalendar.getTimeInMillis();
        }

        /**
         * Parses the trimmed DateTime in the event's own zone. All-day events are rendered as a
         * date only, and timed events as a full date and time, both in the device's default zone
         * and locale. Returns null when the string does not fit the pattern.
         */
        private String getDisplayString(boolean isAllDay) {
            @SuppressLint("SimpleDateFormat")
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
            // java.util.TimeZone is written out because the bare name TimeZone in an expression
            // resolves to the String field. An ID that the JDK does not recognise gives GMT.
            df.setTimeZone(java.util.TimeZone.getTimeZone(TimeZone));
            TimeZone utcTimeZone = java.util.TimeZone.getTimeZone("UTC");
            try {
                Date date = df.parse(getDateTime());
                if (isAllDay) {
                    // The calendar date is taken in UTC and moved to local midnight, so an all-day
                    // date is not pulled back a day in zones behind UTC.
                    long timeInUTC = transposeAllDayTime(date.getTime(),
                        utcTimeZone, java.util.TimeZone.getDefault());
                    return DateFormat.getDateInstance().format(new Date(timeInUTC));
                }
                else {
                    return DateFormat.getDateTimeInstance().format(date);
                }
            } catch (ParseException e) {
                Log.e("Office365Event", "Could not parse DateTime");
                return null;
            }
        }
    }

    public static class PatternedRecurrence {
        public RecurrencePattern Pattern;
        public RecurrenceRange Range;
    }

    public static class RecurrencePattern {
        @RecurrencePatternType public String Type;
        public int Interval;
        public int Month;
        public int DayOfMonth;
        public List<String> DaysOfWeek;
        public String FirstDayOfWeek;
        @WeekIndex public String Index;

        @Retention(RetentionPolicy.SOURCE)
        public @interface WeekIndex {}

        @Retention(RetentionPolicy.SOURCE)
        public @interface RecurrencePatternType {}
    }

    public static class RecurrenceRange {
        @RecurrenceRangeType public String Type;
        public String StartDate;
        public String EndDate;
        public String RecurrenceTimeZone;
        public int NumberOfOccurrences;

        @Retention(RetentionPolicy.SOURCE)
        public @interface RecurrenceRangeType {}
    }

    public static class ResponseTime {
        public String Response;
        public String Time;
    }

    public static class Attendee {
        public Office365Message.EmailData EmailAddress;
        public AttendeeStatus Status;
        @AttendeeType public String Type;

        @Retention(RetentionPolicy.SOURCE)
        public @interface AttendeeType {}
    }

    public static class AttendeeStatus {
        @AttendeeStatusValue public String Response;

        @Retention(RetentionPolicy.SOURCE)
        public @interface AttendeeStatusValue {}
    }

    /**
     * Output order is: optional cancelled marker, start, then either "<br>End: ..." for timed
     * events or " (all day)", then a " (recurring)" suffix, then location and organizer lines. For
     * example, an all-day recurring event with no location gives "Start: <date> (all day)
     * (recurring)" inside the riq_invite div.
     */
    public String toHtmlEventView() {
        final boolean isRecurring = Recurrence != null;

        final StringBuilder sb = new StringBuilder();
        sb.append("<div id=\"riq_invite\">");

        if (IsCancelled) {
            sb.append("<b>Cancelled</b><br>");
        }
        if (Start != null) {
            sb.append("Start: ").append(Start.getDisplayString(IsAllDay));
        }
        if (!IsAllDay) {
            // The line break is added for every timed event, even when End is null.
            sb.append("<br>");
            if (End != null) {
                sb.append("End: ").append(End.getDisplayString(IsAllDay));
            }
        }
        else {
            sb.append(" (all day)");
        }
        if (isRecurring) {
            sb.append(" (recurring)");
        }

        if (Location != null) {
            sb.append("<br>").append("Location: ").append(htmlEncode(Location.DisplayName));
        }

        if (Organizer != null) {
            if (Organizer.EmailAddress != null) {
                sb.append("<br>").append("Organizer: ");
                // The organizer's display name wins, and an empty or null name falls back to the
                // address.
                if (!TextUtils.isEmpty(Organizer.EmailAddress.Name)) {
                    sb.append(htmlEncode(Organizer.EmailAddress.Name));
                }
                else {
                    sb.append(htmlEncode(Organizer.EmailAddress.Address));
                }
            }
        }

        sb.append("</div>");
        return sb.toString();
    }

    /**
     * Passes null through, and otherwise escapes HTML special characters such as < and & so that
     * server text cannot add markup to the summary.
     */
    private static String htmlEncode(String text) {
        return text == null ? null : TextUtils.htmlEncode(text);
    }

    /**
     * Office365Message uses this for event messages whose body is not HTML.
     */
    public String toPlainTextView() {
        String htmlFormat = toHtmlEventView();
        return Utils.convertHtmlToPlainText(htmlFormat);
    }

    public static class SingleValueExtendedProperty {
        public String PropertyId;
        public String Value;
    }

    /**
     * One page of events: nextLink points to the following page and deltaLink to later incremental
     * changes.
     */
    public static class EventsResponse {
        @SerializedName("@odata.nextLink")
        public String nextLink;
        @SerializedName("@odata.deltaLink")
        public String deltaLink;
        public List<Office365Event> value;
    }
}
