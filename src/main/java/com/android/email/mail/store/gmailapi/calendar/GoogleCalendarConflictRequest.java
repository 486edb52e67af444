/*
 * Reads the events of the account's primary Google calendar for a time range through
 * GoogleCalendarApi and returns the ones that would clash with an invitation, as
 * EventConflictDTOs. getCalendarConflictFromNetwork first drops the invitation itself and events
 * that do not block time. It then asks overlaps whether each remaining event really intersects the
 * range. Whenever overlaps cannot compare times, it reports a conflict.
 */
package com.android.email.mail.store.gmailapi.calendar;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.android.email.service.GoogleCalendarService;
import com.android.emailcommon.dto.EventConflictDTO;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.Account;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds the events of the account's primary Google calendar that overlap an invitation's time.
 */
public class GoogleCalendarConflictRequest {
    private static final String TAG = "GoogleCalConfReq";

    private final Account mAccount;
    private final Context mContext;

    public GoogleCalendarConflictRequest(Account account, Context context) {
        mAccount = account;
        mContext = context;
    }

    /**
     * Events overlapping [utcStart, utcEnd), other than the invitation itself (matched by iCalUID)
     * and events marked free or cancelled. Errors are logged and give an empty list.
     */
    public List<EventConflictDTO> getCalendarConflictFromNetwork(long utcStart, long utcEnd, String currentEventUid) {
        List<EventConflictDTO> conflicts = new ArrayList<>();
        try {
            GoogleEvent.EventListResponse response = new GoogleCalendarApi(mContext, mAccount)
                    .getCalendarConflicts("primary", utcStart, utcEnd);
            if (response == null || response.items == null) {
                return conflicts;
            }
            for (GoogleEvent event : response.items) {
                // TextUtils.equals treats two nulls as equal, so with a null currentEventUid every
                // event that also lacks an iCalUID is skipped too.
                if (TextUtils.equals(currentEventUid, event.iCalUID)
                        || "transparent".equals(event.transparency)
                        || "cancelled".equals(event.status)) {
                    continue;
                }
                if (overlaps(event, utcStart, utcEnd)) {
                    EventConflictDTO conflict = new EventConflictDTO(event.id, event.summary);
                    // contains relies on EventConflictDTO's equals to drop repeats; the list
                    // otherwise keeps the API's order.
                    if (!conflicts.contains(conflict)) {
                        conflicts.add(conflict);
                    }
                }
            }
        } catch (IOException | MessagingException e) {
            Log.e(TAG, "Error getting calendar conflicts " + e);
        }
        return conflicts;
    }

    /** Timed events are compared by time; an all-day or unreadable one counts as overlapping. */
    private static boolean overlaps(GoogleEvent event, long utcStart, long utcEnd) {
        if (event.start == null || event.end == null || event.start.dateTime == null || event.end.dateTime == null) {
            return true;
        }
        try {
            long start = GoogleCalendarService.parseDateTime(event.start.dateTime);
            long end = GoogleCalendarService.parseDateTime(event.end.dateTime);
            // Half-open test. Example: an event 10:00–11:00 against an invitation 11:00–12:00
            // gives 10 < 12 but 11 > 11 is false, so back-to-back events do not conflict.
            return start < utcEnd && end > utcStart;
        } catch (ParseException e) {
            return true;
        }
    }
}
