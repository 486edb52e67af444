/*
 * Deserialized from the free/busy reply. calendars maps each requested id either to its busy
 * periods, as RFC 3339 strings, or to errors when that calendar could not be read.
 */
package com.android.email.mail.store.gmailapi.calendar;

import java.util.List;
import java.util.Map;

/**
 * Answer of a free/busy query: the busy periods of each calendar asked for, by calendar id.
 */
public class GoogleCalendarFreeTimeResult {
    public String timeMin;
    public String timeMax;
    public Map<String, GoogleFreeTimeAPIResponse> calendars;

    public static class GoogleFreeTimeAPIResponse {
        public List<BusyTime> busy;
        public List<Error> errors;
    }

    public static class BusyTime {
        public String start;
        public String end;
    }

    public static class Error {
        public String domain;
        public String reason;
    }
}
