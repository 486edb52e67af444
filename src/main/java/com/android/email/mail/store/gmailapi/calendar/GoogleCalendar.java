/*
 * Holds one calendar of the user's Google calendar list, with its color, access role and
 * visibility flags, plus one page of the list call's result.
 */
package com.android.email.mail.store.gmailapi.calendar;

import java.util.ArrayList;
import java.util.List;

/**
 * An entry of the user's Google calendar list.
 */
public class GoogleCalendar {
    public String id;
    public String summary;
    public String timeZone;
    /** "#rrggbb". */
    public String backgroundColor;
    /** "freeBusyReader", "reader", "writer" or "owner". */
    public String accessRole;
    public boolean primary;
    /** Whether the user shows the calendar in Google Calendar; the selected ones are synced. */
    public boolean selected;
    public boolean deleted;

    /**
     * One page of the calendar list: nextPageToken is set while more pages remain, and
     * nextSyncToken comes with the last page.
     */
    public static class CalendarListResponse {
        /**
         * Starts as an empty list so a page without items is never null.
         */
        public List<GoogleCalendar> items = new ArrayList<>();
        public String nextPageToken;
        public String nextSyncToken;
    }
}
