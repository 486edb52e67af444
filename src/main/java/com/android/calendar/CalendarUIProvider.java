/*
 * Collects the column lists used to query events, attendees and calendars from the calendar
 * provider. Each array is read by position, so the trailing index comments are the contract.
 * Inserting, removing or reordering a column shifts every later index for the code that reads it.
 */
package com.android.calendar;

import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;

/**
 * Projections the calendar screens read from CalendarContract; the repositories and adapters read
 * their columns by index, so the order is fixed.
 */
public final class CalendarUIProvider {
    /**
     * The class holds only constants, and the private constructor prevents instances.
     */
    private CalendarUIProvider() {
    }

    /**
     * Mixes Events and Calendars columns, because the provider's events table exposes the
     * calendar's columns joined in. One query therefore returns an event together with its
     * calendar's name, account and reminder limits.
     */
    public static final String[] EVENT_PROJECTION = new String[]{
            Events._ID,                       // 0
            Events.TITLE,                     // 1
            Events.RRULE,                     // 2
            Events.ALL_DAY,                   // 3
            Events.CALENDAR_ID,               // 4
            Events.DTSTART,                   // 5
            Events._SYNC_ID,                  // 6
            Events.EVENT_TIMEZONE,            // 7
            Events.DESCRIPTION,               // 8
            Events.EVENT_LOCATION,            // 9
            Calendars.CALENDAR_ACCESS_LEVEL,  // 10
            Events.CALENDAR_COLOR,            // 11
            Events.EVENT_COLOR,               // 12
            Events.HAS_ATTENDEE_DATA,         // 13
            Events.ORGANIZER,                 // 14
            Events.HAS_ALARM,                 // 15
            Calendars.MAX_REMINDERS,          // 16
            Calendars.ALLOWED_REMINDERS,      // 17
            Events.CUSTOM_APP_PACKAGE,        // 18
            Events.CUSTOM_APP_URI,            // 19
            Events.DTEND,                     // 20
            Events.DURATION,                  // 21
            Events.ORIGINAL_SYNC_ID,          // 22
            Events.AVAILABILITY,              // 23
            Events.ACCESS_LEVEL,              // 24
            Events.SELF_ATTENDEE_STATUS,      // 25
            Calendars.CALENDAR_DISPLAY_NAME,  // 26
            Calendars.OWNER_ACCOUNT,          // 27
            Calendars.CAN_ORGANIZER_RESPOND,  // 28
            Calendars.ACCOUNT_NAME,           // 29
            Calendars.ACCOUNT_TYPE,           // 30
            Calendars.ALLOWED_ATTENDEE_TYPES, // 31
            Calendars.ALLOWED_AVAILABILITY,   // 32
            Events.ORIGINAL_INSTANCE_TIME,    // 33
            Events.GUESTS_CAN_MODIFY,         // 34
    };

    /**
     * Each attendee row read with this array has eight columns; ATTENDEE_TYPE at index 7 holds the
     * required, optional or resource kind.
     */
    public static final String[] ATTENDEES_PROJECTION = new String[]{
            Attendees._ID,                     // 0
            Attendees.ATTENDEE_NAME,           // 1
            Attendees.ATTENDEE_EMAIL,          // 2
            Attendees.ATTENDEE_RELATIONSHIP,   // 3
            Attendees.ATTENDEE_STATUS,         // 4
            Attendees.ATTENDEE_IDENTITY,       // 5 (photo uri, when the sync adapter stores one)
            Attendees.ATTENDEE_ID_NAMESPACE,   // 6 (contact id namespace)
            Attendees.ATTENDEE_TYPE,           // 7
    };

    /**
     * CAN_ORGANIZER_RESPOND sits at index 6 here but at 28 in EVENT_PROJECTION; indices apply only
     * to their own array.
     */
    public static final String[] CALENDARS_PROJECTION = new String[]{
            Calendars._ID,                     // 0
            Calendars.CALENDAR_DISPLAY_NAME,   // 1
            Calendars.OWNER_ACCOUNT,           // 2
            Calendars.CALENDAR_COLOR,          // 3
            Calendars.ACCOUNT_NAME,            // 4
            Calendars.ACCOUNT_TYPE,            // 5
            Calendars.CAN_ORGANIZER_RESPOND,   // 6
    };
}
