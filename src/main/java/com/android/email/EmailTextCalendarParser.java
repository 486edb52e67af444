package com.android.email;

import android.text.TextUtils;
import android.util.Log;

import com.android.emailcommon.mail.PackedString;
import com.android.emailcommon.provider.EmailContent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

public class EmailTextCalendarParser {

    private static final String TAG = "EmailTextCalendarParser";
    /**
     * Shared across calls. Each conversion sets the time zone first, so no zone carries over from
     * the previous call.
     */
    private static java.text.SimpleDateFormat formatStartEndTime = new java.text.SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US);
    private static java.text.SimpleDateFormat formatTimeStamp = new java.text.SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);

    /**
     * Stores meeting info on the message only for a non-cancelled event with a UID. On parse or
     * conversion errors the message is left unchanged.
     */
    public static void parser(EmailContent.Message message, String input) {
        final com.android.calendarcommon2.ICalendar.Component calendar;
        PackedString.Builder addInfo = new PackedString.Builder();

        try {
            calendar = com.android.calendarcommon2.ICalendar.parseCalendar(input);
        } catch (com.android.calendarcommon2.ICalendar.FormatException ex) {
            Log.d(TAG, "Error parsing ics", ex);
            return;
        }

        final String method = calendar.getFirstPropertyValue("METHOD");

        // Ignore calendars without a method and methods that carry no invite to show.
        if (TextUtils.isEmpty(method) || TextUtils.equals(method, "REFRESH")
                || TextUtils.equals(method, "COUNTER")
                || TextUtils.equals(method, "DECLINECOUNTER")
                || TextUtils.equals(method, "CANCEL")) {
            return;
        }

        String uid = null;
        String dtstart = null;
        String dtend = null;
        String rrule = null;
        String dtstamp = null;
        String organizer = null;
        String title = null;
        String recurrenceId = null;
        String location = null;
        String tzid = null;
        String description = null;
        String cancelledStatus = null;
        String tzOffsetTo = null;

        // With several VEVENTs the last one's values are kept. Any VEVENT without DTSTART ends the
        // whole parse.
        for (com.android.calendarcommon2.ICalendar.Component component : calendar.getComponents()) {
            if (component.getName().equals("VEVENT")) {
                dtstart = component.getFirstPropertyValue("DTSTART");

                if (TextUtils.isEmpty(dtstart)) {
                    // A DTSTART, is mandatory. So, if this is empty,
                    // there is no point in further processing the ical data.
                    return;
                }
                dtend = component.getFirstPropertyValue("DTEND");
                rrule = component.getFirstPropertyValue("RRULE");
                dtstamp = component.getFirstPropertyValue("DTSTAMP");
                organizer = component.getFirstPropertyValue("ORGANIZER");
                uid = component.getFirstPropertyValue("UID");
                title = component.getFirstPropertyValue("SUMMARY");
                location = component.getFirstPropertyValue("LOCATION");
                description = component.getFirstPropertyValue("DESCRIPTION");
                cancelledStatus = component.getFirstPropertyValue("STATUS");
                recurrenceId = component.getFirstPropertyValue("RECURRENCE-ID");
            }
            if (component.getName().equals("VTIMEZONE")) {
                tzid = component.getFirstPropertyValue("TZID");
                List<com.android.calendarcommon2.ICalendar.Component> standardTime =
                        component.getComponents();
                if (standardTime == null) {
                    // This timezone isn't properly defined, and is thus invalid
                    return;
                }
                for (com.android.calendarcommon2.ICalendar.Component dateTimeComponent :
                        standardTime) {
                    if (dateTimeComponent.getName().equals("STANDARD")) {
                        // With several STANDARD blocks, the last TZOFFSETTO wins.
                        tzOffsetTo = dateTimeComponent.getFirstPropertyValue("TZOFFSETTO");
                    }
                }
            }
        }

        TimeZone timezoneObject = null;
        if (tzid != null) {
            // Decode the TZID: it is either UTC's name (GMT) or an ID
            // (such as Europe/Amsterdam or Central Time).
            boolean isGMT = tzid.equals("GMT");
            timezoneObject = TimeZone.getTimeZone(tzid);
            // TimeZone.getTimeZone returns GMT for an unknown ID, so GMT here means the lookup
            // failed unless the TZID really was GMT.
            if (timezoneObject.getID().equals("GMT") && !isGMT) {
                // The TZID is not a known Java ID and not GMT,
                // so try to resolve it as a Windows time zone name.
                timezoneObject = TimeZoneUtil.getTimeZoneFromWindowsName(tzid);
                // A UTC result from these lookups is treated as no match.
                if (timezoneObject.getID().equals("UTC")) {
                    // Try again with the non-standard Windows names.
                    timezoneObject = TimeZoneUtil.getTimeZoneFromNonStandardWindowsName(tzid);
                    if (timezoneObject.getID().equals("UTC")) {
                        // Finally fall back to the TZOFFSETTO offset of the standard time.
                        if (tzOffsetTo != null) {
                            // A non-numeric offset throws NumberFormatException here, outside the
                            // try below, and it reaches the caller.
                            timezoneObject = buildTimeZoneObject(tzOffsetTo, tzid);
                        }
                    }
                }
            }

        } else {
            // Assume the times are in UTC. This is only a fallthrough value
            // if no time zone definition was found.
            timezoneObject = TimeZone.getTimeZone("GMT");
        }

        try {
            // An 8-character DTSTART is a date only (yyyyMMdd). The event is then all day, and
            // DTSTART/DTEND are stored unconverted.
            if (dtstart != null && dtstart.length() == 8) {
                addInfo.put("ALLDAY", "1");
            } else {
                if (dtstart != null) {
                    dtstart = convertDateTimeFormat(dtstart, timezoneObject,formatStartEndTime);
                }
                if (dtend != null) {
                    dtend = convertDateTimeFormat(dtend, timezoneObject,formatStartEndTime);
                }
            }
            // DTSTAMP is required. A null or non-'Z' value throws, and no meeting info is stored.
            dtstamp = convertDateTimeFormat(dtstamp, TimeZone.getTimeZone("UTC"),formatTimeStamp);
            if(recurrenceId != null) {
                recurrenceId = convertRecurrenceIdToUTCTimezone(recurrenceId,timezoneObject,formatStartEndTime);
            }

            addInfo.put("DTSTART", dtstart);
            addInfo.put("DTSTAMP", dtstamp);
            addInfo.put("DTEND", dtend);
            if (organizer != null)
                addInfo.put("ORGMAIL", organizer.split(":")[1]);
            addInfo.put("UID", uid);

            if (!TextUtils.isEmpty(description)) {
                final String[] descStringSep = {"-::~:~::", "\\n"};
                final String googleCalUrl = "https://www.google.com/calendar/event?action=VIEW";
                String description_updated = description;
                // Text from the "-::~:~::" marker on is dropped. A description starting with it
                // counts as none.
                int index = description.indexOf(descStringSep[0]);

                // If this descrition string starts with this substring,
                // treat this as if there is no description present.
                if(index == 0) {
                    description_updated = null;
                } else if(index > 0) {
                    description_updated = description_updated.substring(0, index);
                }

                // CASE : This description contains a google calendar URL
                // Cut off the last line of the description if it holds the google cal url.
                if (!TextUtils.isEmpty(description_updated)) {
                    // "\\n" is the two characters backslash and n, not a newline. The text after
                    // the last one is treated as the last line.
                    int descindex = description_updated.lastIndexOf(descStringSep[1]);
                    if (descindex == -1) {
                        descindex = 0;
                    }
                    String descriptionSubstring =
                            description_updated.substring(descindex,
                                    description_updated.length() - 1);
                    if (descriptionSubstring.contains(googleCalUrl)) {
                        // Without any "\\n" the whole description is the last line, so it is
                        // dropped entirely.
                        if (descindex == 0) {
                            description_updated = null;
                        } else {
                            description_updated = description_updated.substring(0, descindex);
                        }
                    }
                }
                description = description_updated;
            }
            addInfo.put("DESCRIPTION", description);
            addInfo.put("TITLE", title);
            addInfo.put("LOC", location);
            addInfo.put("RRULE", rrule);
            addInfo.put("RECURRENCE_ID", recurrenceId);

            // If there is a cancelled status then add a boolean which indicates this event is
            // cancelled. Otherwise don't add it.
            if (TextUtils.equals(cancelledStatus, "CANCELLED")) {
                addInfo.put("CANCELLED", "1");
            }

            // Only non-cancelled events with a UID are stored as invites
            if (!TextUtils.equals(cancelledStatus, "CANCELLED") && uid != null) {
                // Set the incoming meeting invite flag.
                message.mFlags |= 4;
                message.mMeetingInfo = addInfo.toString();
            }

        } catch (Exception ex) {
            Log.d(TAG, "Error processing ics", ex);
            return;
        }

    }

    /**
     * Parses local time in timeZone and returns UTC as "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'". For
     * example, 090000 at +0100 gives 08:00:00.000Z. Null input throws ParseException.
     */
    private static String convertDateTimeFormat( String time, TimeZone timeZone,
            SimpleDateFormat icalFormat )
            throws ParseException {
        if (time == null) throw new ParseException("No dateTime", 0);

        icalFormat.setTimeZone(timeZone);

        java.util.Date date = icalFormat.parse(time);
        SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",Locale.US);
        utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        return utcFormat.format(date);
    }

    /**
    *
    * Converts a date-time in the given time zone to a UTC iCalendar date-time string.
    * @throws ParseException
    */
   private static String convertRecurrenceIdToUTCTimezone(String time, TimeZone timeZone,
           SimpleDateFormat formatDateTime) throws ParseException {
       // Output uses the compact iCalendar UTC form, unlike convertDateTimeFormat.
       formatDateTime.setTimeZone(timeZone);

       java.util.Date date = formatDateTime.parse(time);
       SimpleDateFormat utcFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'",Locale.US);
       utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

       return utcFormat.format(date);
   }
    /*
     * This function is used when the TimeZone Offset To property is provided,
     * it simply converts this offset to a readable Java object
     */
    private static TimeZone buildTimeZoneObject(String tzOffsetTo, String tzid) {
        // Reads a signed HHMM offset. For example, "-0530" gives hours -5 and minutes -30, so
        // -19800000 ms. Java's % keeps the sign, so both parts subtract.
        int offsetHours = Integer.parseInt(tzOffsetTo) / 100;
        int offsetMinutes = Integer.parseInt(tzOffsetTo) % 100;
        int offsetInMillis = 3600000 * offsetHours + 60000 * offsetMinutes;
        return new SimpleTimeZone(offsetInMillis, tzid);
    }

}
