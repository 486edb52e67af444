/*
 * Asks Google's free/busy query, through GoogleCalendarApi, for the busy periods of a list of
 * attendees over a time range. It turns the answer into a CalendarBusyResponse for the free time
 * search. getBusyTimesFromNetwork makes the network call and turns any failure into null.
 * toBusyResponse does the conversion on its own, so it works on any GoogleCalendarFreeTimeResult.
 * The account given at construction supplies both the credentials of the call and getAccountId.
 */
package com.android.email.mail.store.gmailapi.calendar;

import android.content.Context;
import android.util.Log;

import com.android.emailcommon.dto.CalendarBusyResponse;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.CalendarFreeTimeProvider;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Busy times of attendees from Google's free/busy query, for the free time search.
 */
public class GoogleCalendarBusyRequest implements CalendarFreeTimeProvider.CalendarBusyRequest {
    private static final String TAG = "GoogleCalBusyReq";

    private final Context mContext;
    private final Account mAccount;

    public GoogleCalendarBusyRequest(Context context, Account account) {
        mContext = context;
        mAccount = account;
    }

    /**
     * The busy periods of each attendee, sorted; attendees Google reports an error for (unknown
     * or not shared) are excluded. Null when the query fails.
     */
    @Override
    public CalendarBusyResponse getBusyTimesFromNetwork(long startMillis, long endMillis, List<String> attendeeEmails) {
        try {
            // A fresh GoogleCalendarApi is built on every call from the context and account kept
            // at construction; this class caches nothing between calls.
            GoogleCalendarFreeTimeResult result = new GoogleCalendarApi(mContext, mAccount)
                    .getCalendarFreetime(startMillis, endMillis, attendeeEmails);
            if (result == null) {
                return null;
            }
            // A ParseException from any one busy time escapes toBusyResponse and lands in the
            // catch below, so a single unreadable time makes the whole answer null.
            return toBusyResponse(result);
        } catch (IOException | MessagingException | ParseException e) {
            Log.e(TAG, "Error getting busy times " + e);
            return null;
        }
    }

    static CalendarBusyResponse toBusyResponse(GoogleCalendarFreeTimeResult result) throws ParseException {
        // Each busy start and end string is parsed with this format into a Date, then read as
        // epoch milliseconds through getTime().
        SimpleDateFormat format = GoogleCalendarApi.getFreeTimeDateFormat();
        List<String> excluded = new ArrayList<>();
        Map<String, List<CalendarBusyResponse.CalendarBusyTime>> busy = new HashMap<>();
        if (result.calendars != null) {
            for (Map.Entry<String, GoogleCalendarFreeTimeResult.GoogleFreeTimeAPIResponse> entry : result.calendars.entrySet()) {
                GoogleCalendarFreeTimeResult.GoogleFreeTimeAPIResponse value = entry.getValue();
                // A null entry, or one with any error, counts as excluded and not as free. An
                // entry with a null busy list is kept with an empty list, meaning no busy period
                // in the range.
                if (value == null || (value.errors != null && !value.errors.isEmpty())) {
                    excluded.add(entry.getKey());
                    continue;
                }
                List<CalendarBusyResponse.CalendarBusyTime> times = new ArrayList<>();
                if (value.busy != null) {
                    for (GoogleCalendarFreeTimeResult.BusyTime time : value.busy) {
                        times.add(new CalendarBusyResponse.CalendarBusyTime(
                                format.parse(time.start).getTime(), format.parse(time.end).getTime()));
                    }
                }
                // Sorted by CalendarBusyTime's own compareTo, so each attendee's list comes out
                // ordered whatever order Google sent.
                Collections.sort(times);
                busy.put(entry.getKey(), times);
            }
        }
        return new CalendarBusyResponse(excluded, busy);
    }

    @Override
    public String getAccountId() {
        return mAccount.getEmailAddress();
    }
}
