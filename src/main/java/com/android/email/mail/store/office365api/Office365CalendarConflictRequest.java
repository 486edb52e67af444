/*
 * Finds calendar events that overlap a UTC time window. getCalendarConflictFromNetwork builds a
 * store and a calendar API for the account, fetches the default calendar view for that window, and
 * hands it to processCalendarConflictsApiResponse, which filters the events into EventConflictDTO
 * entries. A network or messaging failure is logged and an empty list is returned, since nothing
 * is added to the list before the fetch completes.
 */
package com.android.email.mail.store.office365api;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.android.email.mail.store.Office365Store;
import com.android.emailcommon.dto.EventConflictDTO;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.Account;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class Office365CalendarConflictRequest {

    /**
     * The pattern has no zone field, so the static block fixes it to UTC; without that, parsed
     * times would be read in the device's zone.
     */
    public static final SimpleDateFormat DATE_FORMAT =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);

    static {
        DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    private Account mAccount;
    private Context mContext;

    public Office365CalendarConflictRequest(Account account, Context context) {
        mAccount = account;
        mContext = context;
    }

    /**
     * utcStart and utcEnd are epoch milliseconds; currentEventId names an event to leave out, such
     * as the one being edited.
     */
    public List<EventConflictDTO> getCalendarConflictFromNetwork(
                long utcStart, long utcEnd, String currentEventId) {
        final List<EventConflictDTO> conflicts = new ArrayList<>();

        try {
            Office365Store office365Store = (Office365Store)
                    Office365Store.newInstance(mAccount, mContext);
            final Office365CalendarApi calendarApi = new Office365CalendarApi(office365Store);
            Office365Event.EventsResponse response =
                    calendarApi.getEvents(null, null, null,
                            new Date(utcStart), new Date(utcEnd));
            processCalendarConflictsApiResponse(response, conflicts, currentEventId,
                     utcStart, utcEnd);
        } catch (IOException | MessagingException e) {
            Log.e("Office365CalConfReq", "Error getting calendar conflicts" + e.toString());
        }
        return conflicts;
    }

    /**
     * Adds to result each event that is not currentEventId, is not shown as "Free", and either
     * overlaps the window or has times that cannot be parsed. A null or empty value list adds
     * nothing.
     */
    private void processCalendarConflictsApiResponse(Office365Event.EventsResponse response,
            List<EventConflictDTO> result, String currentEventId, long utcStart, long utcEnd) {
        if (response.value == null || response.value.isEmpty()) {
            return;
        }
        for (int i = 0; i < response.value.size(); i++) {
            final Office365Event event = response.value.get(i);
            long eventUtcStart = 0;
            long eventUtcEnd = 0;
            // When parsing fails, the event is still reported, because its time cannot rule out a
            // conflict.
            boolean parsedMeetingPoint = true;
            try {
                eventUtcStart = DATE_FORMAT.parse(event.Start.getDateTime()).getTime();
                eventUtcEnd = DATE_FORMAT.parse(event.End.getDateTime()).getTime();
            } catch (ParseException e) {
                parsedMeetingPoint = false;
                Log.e("Office365CalConfReq", "Error parsing meeting time", e);
            }

            // A missing ShowAs counts as "Busy", so only an explicit "Free" excludes an event.
            String showAs = (event.ShowAs != null ? event.ShowAs : "Busy");
            // The overlap test below is strict: with a window of 10:00–11:00, an event from 11:00
            // to 12:00 fails eventUtcStart < utcEnd (11:00 < 11:00) and is not a conflict, while
            // one from 10:30 to 11:30 passes both tests.
            if (!TextUtils.equals(currentEventId, event.Id) &&
                    !(TextUtils.equals(showAs, "Free"))) {
                // Do not add conflict in the following cases
                //  * Currently editing event
                //  * ShowAs == Free
                if (!parsedMeetingPoint ||
                        ((eventUtcStart < utcEnd) && (eventUtcEnd > utcStart))) {
                // The event point was parsed and is in conflict with our
                // meeting point. Or the event point could not be determined.
                    EventConflictDTO newObjectToAdd =
                            new EventConflictDTO(event.Id, event.Subject);
                    // Duplicate detection relies on EventConflictDTO's equals, and each check
                    // scans the whole list.
                    if (!result.contains(newObjectToAdd)) {
                        // skip duplicate conflicts
                        result.add(newObjectToAdd);
                    }
                }
            }
        }
    }
}
