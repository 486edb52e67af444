/*
 * Plain JSON holder with no logic; readers must check dateTime for null before parsing it.
 */
package com.android.email.mail.store.gmailapi.calendar;

/**
 * Start or end of a Google Calendar event: date ("2024-01-05") for all-day events, else dateTime
 * (RFC 3339), with an optional time zone.
 */
public class GoogleDate {
    public String date;
    public String dateTime;
    public String timeZone;
}
