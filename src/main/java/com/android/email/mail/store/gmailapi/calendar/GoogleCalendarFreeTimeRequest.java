/*
 * Serialized as the JSON body of the free/busy call; each GoogleCalendarId names one calendar by
 * its id.
 */
package com.android.email.mail.store.gmailapi.calendar;

import java.util.List;

/**
 * Body of a free/busy query: the time range (RFC 3339, UTC) and the calendars (emails) to ask for.
 */
public class GoogleCalendarFreeTimeRequest {
    public String timeMin;
    public String timeMax;
    public List<GoogleCalendarId> items;

    public static class GoogleCalendarId {
        public String id;
    }
}
