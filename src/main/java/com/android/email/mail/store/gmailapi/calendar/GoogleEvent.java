/*
 * Holds one Google Calendar API event as mapped from JSON, with nested holders for its reminders
 * and for one page of a list call. No field carries logic. Fields absent from the JSON are meant
 * to stay null, or keep the defaults given here.
 */
package com.android.email.mail.store.gmailapi.calendar;

import java.util.ArrayList;
import java.util.List;

/**
 * A Google Calendar event, with the fields GoogleCalendarApi asks for.
 */
public class GoogleEvent {
    public String id;
    /** "confirmed", "tentative" or "cancelled". */
    public String status;
    public String summary;
    public String colorId;
    public String location;
    public String description;
    /** RRULE, EXRULE, RDATE and EXDATE lines. */
    public List<String> recurrence;
    public String recurringEventId;
    public String hangoutLink;
    public String iCalUID;
    /** "opaque" (busy) or "transparent" (free). */
    public String transparency;
    public String visibility;
    public Boolean guestsCanInviteOthers;
    public Boolean guestsCanModify;
    public Boolean guestsCanSeeOtherGuests;
    public GoogleDate start;
    public GoogleDate end;
    /**
     * For one instance of a recurring event, the start it has in the series; recurringEventId
     * names that series.
     */
    public GoogleDate originalStartTime;
    public GoogleAttendee organizer;
    public List<GoogleAttendee> attendees;
    public Reminders reminders;

    public static class Reminders {
        public boolean useDefault;
        public List<Reminder> overrides;
    }

    public static class Reminder {
        /** "email" or "popup". */
        public String method;
        public int minutes;
    }

    public static class EventListResponse {
        public List<GoogleEvent> items = new ArrayList<>();
        /**
         * nextPageToken is set while more pages remain; nextSyncToken comes with the last page,
         * for a later incremental sync.
         */
        public String nextPageToken;
        public String nextSyncToken;
        public List<Reminder> defaultReminders;
    }
}
