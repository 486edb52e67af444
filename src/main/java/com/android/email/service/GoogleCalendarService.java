/*
 * Keeps a Gmail API account's Google calendars and events in step with the device's
 * CalendarContract provider. onPerformSync finds the mail account by address and calls
 * synchronizeCalendars. That call pages the calendar list, upserts the usable calendars and
 * deletes local ones no longer listed. Then, for each synced calendar, it uploads dirty local
 * events first and pulls server changes by stored sync token, saving all new tokens at the end.
 * The converters between Google's model and content values follow, and the shared SimpleDateFormat
 * instances are used only under the class lock.
 */
package com.android.email.service;

import android.Manifest;
import android.accounts.Account;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.android.calendarcommon2.DateException;
import com.android.calendarcommon2.Duration;
import com.android.email.mail.store.gmailapi.calendar.GoogleAttendee;
import com.android.email.mail.store.gmailapi.calendar.GoogleCalendar;
import com.android.email.mail.store.gmailapi.calendar.GoogleCalendarApi;
import com.android.email.mail.store.gmailapi.calendar.GoogleDate;
import com.android.email.mail.store.gmailapi.calendar.GoogleEvent;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.CalendarOperations;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Sync adapter between Google Calendar (Gmail API accounts) and CalendarContract: the calendar
 * list, then for each synced calendar the events changed on the device go up and the server's
 * changes come down, incrementally by sync token.
 */
public class GoogleCalendarService extends Service {
    private static final String TAG = "GoogleCalendarSvc";

    /**
     * Built lazily and shared. SimpleDateFormat keeps mutable state, so every use holds the class
     * lock.
     */
    private static SimpleDateFormat sDateTimeFormat;
    private static SimpleDateFormat sDateFormat;

    /**
     * Created once in onCreate, so every bind returns the binder of the same adapter.
     */
    private SyncAdapterImpl mSyncAdapter;

    @Override
    public void onCreate() {
        super.onCreate();
        mSyncAdapter = new SyncAdapterImpl(getApplicationContext());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mSyncAdapter.getSyncAdapterBinder();
    }

    /** RFC 3339 date-times as Google writes them, e.g. 2024-01-05T10:00:00-08:00 or ...Z. */
    public static synchronized SimpleDateFormat getDateTimeFormat() {
        if (sDateTimeFormat == null) {
            // The XXX field reads and writes ISO offsets such as -08:00, and Z for UTC.
            sDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
        }
        return sDateTimeFormat;
    }

    /** A date-time, with or without fractional seconds, in UTC millis. */
    public static long parseDateTime(String dateTime) throws ParseException {
        // Drops fractional seconds, which the pattern has no field for, so "…T10:00:00.123Z"
        // becomes "…T10:00:00Z".
        String value = dateTime.replaceFirst("\\.\\d+", "");
        // getDateTimeFormat releases the lock when it returns, so the parse itself is locked here
        // as well.
        synchronized (GoogleCalendarService.class) {
            return getDateTimeFormat().parse(value).getTime();
        }
    }

    /**
     * Date-only values are read as UTC midnight, matching how all-day events are stored.
     */
    private static synchronized long parseDate(String date) throws ParseException {
        if (sDateFormat == null) {
            sDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            sDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        return sDateFormat.parse(date).getTime();
    }

    /**
     * Syncs the calendar list and the events of every synced calendar of the account.
     */
    public static synchronized void synchronizeCalendars(Context context, GoogleCalendarApi api, Account account)
            throws MessagingException, IOException {
        // Fails before any network call when either permission is missing, since the sync both
        // reads and writes the calendar provider.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            throw new MessagingException(14, "Calendar permission not granted");
        }
        ContentResolver cr = context.getContentResolver();
        List<GoogleCalendar> calendars = new ArrayList<>();
        String pageToken = null;
        // Keeps fetching pages until the response has no next page token; a null token and an
        // empty one both end the loop.
        do {
            GoogleCalendar.CalendarListResponse page = api.getCalendarList(null, pageToken);
            if (page.items != null) {
                calendars.addAll(page.items);
            }
            pageToken = page.nextPageToken;
        } while (!TextUtils.isEmpty(pageToken));

        CalendarOperations ops = new CalendarOperations(context, account);
        Set<String> remoteIds = new HashSet<>();
        for (GoogleCalendar calendar : calendars) {
            // Deleted calendars and free/busy-only calendars are skipped. They never enter
            // remoteIds, so their local copies are removed by the delete pass below.
            if (calendar.deleted || "freeBusyReader".equals(calendar.accessRole)) {
                continue;
            }
            remoteIds.add(calendar.id);
            ops.updateCalendar(calendar.id, getCalendarContentValues(account, calendar));
        }
        // The upserts go in first. The second batch then removes every local calendar of the
        // account whose remote id is not in remoteIds.
        ops.apply();
        CalendarOperations deletes = new CalendarOperations(context, account);
        deletes.deleteUnmatchedLocalCalendars(remoteIds);
        deletes.apply();

        Map<String, String> syncTokens = CalendarOperations.loadCalendarSyncTokens(cr, account);
        Map<String, CalendarOperations.LocalCalendar> local =
                CalendarOperations.loadCalendarsByRemoteId(context, account, true);
        for (Map.Entry<String, CalendarOperations.LocalCalendar> entry : local.entrySet()) {
            // Uploading comes before downloading, so a local edit reaches the server before an
            // incoming update can overwrite the dirty row.
            uploadChangedEvents(cr, api, account, entry.getKey(), entry.getValue().id);
            String token = synchronizeEvents(cr, api, account, entry.getKey(), entry.getValue().id,
                    syncTokens.get(entry.getKey()));
            // A null token keeps the calendar's old token, so the next sync resumes from the same
            // point.
            if (token != null) {
                syncTokens.put(entry.getKey(), token);
            }
        }
        // Tokens are saved once, at the end. If an exception escapes earlier, none of this run's
        // new tokens are stored and the next run repeats the fetch.
        CalendarOperations.saveCalendarSyncTokens(cr, account, syncTokens);
    }

    /**
     * Applies the changed events of one calendar (all events of the past year without a sync
     * token) and returns the new sync token.
     */
    static String synchronizeEvents(ContentResolver cr, GoogleCalendarApi api, Account account,
            String remoteCalendarId, long calendarId, String syncToken) throws MessagingException, IOException {
        String pageToken = null;
        String nextSyncToken = null;
        do {
            // Every page is requested with the same starting sync token; only the page token moves
            // on.
            GoogleEvent.EventListResponse page = api.getEventList(remoteCalendarId, syncToken, pageToken, false);
            ArrayList<ContentProviderOperation> ops = new ArrayList<>();
            for (GoogleEvent event : page.items) {
                // Looks up the local row by its Google id within this calendar; null means the
                // event is new here.
                Long localId = findEvent(cr, account, calendarId, event.id);
                // A cancelled event is removed locally if present, and ignored if it was never
                // stored.
                if ("cancelled".equals(event.status)) {
                    if (localId != null) {
                        ops.add(ContentProviderOperation.newDelete(eventUri(account, localId)).build());
                    }
                    continue;
                }
                ContentValues values = getEventContentValues(event, calendarId, account.name);
                // An event with unreadable times is skipped without stopping the rest of the page.
                if (values == null) {
                    continue;
                }
                // backRef is the index the event operation takes in this batch. If ops already
                // holds 3 operations, the event goes in at index 3, and each new attendee row
                // takes its event id from result 3.
                int backRef = ops.size();
                if (localId != null) {
                    ops.add(ContentProviderOperation.newUpdate(eventUri(account, localId)).withValues(values).build());
                    // On update, the event's attendee rows are deleted and inserted again from the
                    // server's list, so guests removed on the server disappear here too.
                    ops.add(ContentProviderOperation.newDelete(asSyncAdapter(CalendarContract.Attendees.CONTENT_URI, account))
                            .withSelection(CalendarContract.Attendees.EVENT_ID + "=?", new String[]{String.valueOf(localId)})
                            .build());
                } else {
                    ops.add(ContentProviderOperation.newInsert(eventUri(account, null)).withValues(values).build());
                }
                if (event.attendees != null) {
                    for (GoogleAttendee attendee : event.attendees) {
                        ContentProviderOperation.Builder insert = ContentProviderOperation
                                .newInsert(asSyncAdapter(CalendarContract.Attendees.CONTENT_URI, account))
                                .withValues(getAttendeeContentValues(attendee));
                        if (localId != null) {
                            insert.withValue(CalendarContract.Attendees.EVENT_ID, localId);
                        } else {
                            insert.withValueBackReference(CalendarContract.Attendees.EVENT_ID, backRef);
                        }
                        ops.add(insert.build());
                    }
                }
            }
            try {
                // Each page is its own batch, so pages already applied stay applied if a later
                // page fails.
                if (!ops.isEmpty()) {
                    cr.applyBatch(CalendarContract.AUTHORITY, ops);
                }
            } catch (RemoteException | OperationApplicationException e) {
                throw new MessagingException("Error saving events of " + remoteCalendarId, e);
            }
            pageToken = page.nextPageToken;
            // The value kept is the last page's sync token, which is what the method returns.
            nextSyncToken = page.nextSyncToken;
        } while (!TextUtils.isEmpty(pageToken));
        return nextSyncToken;
    }

    /**
     * Sends the calendar's events changed on the device to the server: a deleted one is deleted
     * there and then here; a new or edited one (with its guests and their responses, so also the
     * user's own RSVP) is written, and its row takes the server's id and is no longer dirty.
     */
    static void uploadChangedEvents(ContentResolver cr, GoogleCalendarApi api, Account account,
            String remoteCalendarId, long calendarId) throws MessagingException, IOException {
        // Selects this calendar's rows that the device has changed (DIRTY=1), including rows the
        // user deleted.
        try (Cursor c = cr.query(eventUri(account, null), null, CalendarContract.Events.DIRTY + "=1 AND "
                + CalendarContract.Events.CALENDAR_ID + "=?", new String[]{String.valueOf(calendarId)}, null)) {
            while (c != null && c.moveToNext()) {
                long localId = c.getLong(c.getColumnIndexOrThrow(CalendarContract.Events._ID));
                String remoteId = c.getString(c.getColumnIndexOrThrow(CalendarContract.Events._SYNC_ID));
                String originalId = c.getString(c.getColumnIndexOrThrow(CalendarContract.Events.ORIGINAL_SYNC_ID));
                // For a series "abc" whose instance originally started at 10:00:00 UTC, the id
                // becomes "abc_<yyyyMMdd>T100000Z". For an all-day instance it is
                // "abc_<yyyyMMdd>".
                if (TextUtils.isEmpty(remoteId) && !TextUtils.isEmpty(originalId)) {
                    // One instance of a repeating event: Google names it by the series and its start.
                    remoteId = originalId + "_" + instanceId(c.getLong(c.getColumnIndexOrThrow(
                            CalendarContract.Events.ORIGINAL_INSTANCE_TIME)), c.getInt(c.getColumnIndexOrThrow(
                            CalendarContract.Events.ORIGINAL_ALL_DAY)) != 0);
                }
                // The server copy is deleted first, if one exists. If that call throws, the local
                // row stays dirty and is retried on the next sync. The sync-adapter delete then
                // removes the local row for good.
                if (c.getInt(c.getColumnIndexOrThrow(CalendarContract.Events.DELETED)) != 0) {
                    if (!TextUtils.isEmpty(remoteId)) {
                        api.deleteEvent(remoteCalendarId, remoteId);
                    }
                    cr.delete(eventUri(account, localId), null, null);
                    continue;
                }
                // A null id makes the server create the event; otherwise the existing server event
                // is rewritten.
                GoogleEvent saved = api.editEvent(remoteCalendarId, TextUtils.isEmpty(remoteId) ? null : remoteId,
                        toGoogleEvent(cr, c, localId));
                ContentValues values = new ContentValues();
                values.put(CalendarContract.Events._SYNC_ID, saved.id);
                // The write goes through the sync-adapter URI, so clearing DIRTY is not undone by
                // the update itself.
                values.put(CalendarContract.Events.DIRTY, 0);
                cr.update(eventUri(account, localId), values, null, null);
            }
        }
    }

    /** The event of the row (of CalendarContract's events view) with its guests, as Google takes it. */
    static GoogleEvent toGoogleEvent(ContentResolver cr, Cursor c, long localId) {
        GoogleEvent event = new GoogleEvent();
        event.summary = c.getString(c.getColumnIndexOrThrow(CalendarContract.Events.TITLE));
        event.location = c.getString(c.getColumnIndexOrThrow(CalendarContract.Events.EVENT_LOCATION));
        event.description = c.getString(c.getColumnIndexOrThrow(CalendarContract.Events.DESCRIPTION));
        int status = c.getColumnIndexOrThrow(CalendarContract.Events.STATUS);
        // Anything but tentative, including a null status, is sent as confirmed.
        event.status = !c.isNull(status) && c.getInt(status) == CalendarContract.Events.STATUS_TENTATIVE
                ? "tentative" : "confirmed";
        // Only free availability becomes transparent; every other availability is sent as opaque.
        event.transparency = c.getInt(c.getColumnIndexOrThrow(CalendarContract.Events.AVAILABILITY))
                == CalendarContract.Events.AVAILABILITY_FREE ? "transparent" : "opaque";
        event.guestsCanModify = c.getInt(c.getColumnIndexOrThrow(CalendarContract.Events.GUESTS_CAN_MODIFY)) != 0;
        event.guestsCanInviteOthers =
                c.getInt(c.getColumnIndexOrThrow(CalendarContract.Events.GUESTS_CAN_INVITE_OTHERS)) != 0;
        event.guestsCanSeeOtherGuests =
                c.getInt(c.getColumnIndexOrThrow(CalendarContract.Events.GUESTS_CAN_SEE_GUESTS)) != 0;
        boolean allDay = c.getInt(c.getColumnIndexOrThrow(CalendarContract.Events.ALL_DAY)) != 0;
        long start = c.getLong(c.getColumnIndexOrThrow(CalendarContract.Events.DTSTART));
        long end = c.getLong(c.getColumnIndexOrThrow(CalendarContract.Events.DTEND));
        String duration = c.getString(c.getColumnIndexOrThrow(CalendarContract.Events.DURATION));
        // A repeating row stores DURATION instead of DTEND, so the end is start plus duration: a
        // start of 1,000,000 ms with "P3600S" gives 4,600,000. An unparsable duration keeps the
        // DTEND value.
        if (!TextUtils.isEmpty(duration)) {
            Duration d = new Duration();
            try {
                d.parse(duration);
                end = start + d.getMillis();
            } catch (DateException e) {
                Log.w(TAG, "Bad duration " + duration);
            }
        }
        String timeZone = c.getString(c.getColumnIndexOrThrow(CalendarContract.Events.EVENT_TIMEZONE));
        // Both ends carry the row's time zone name. All-day ends carry a bare date instead.
        event.start = toGoogleDate(start, allDay, timeZone);
        event.end = toGoogleDate(end, allDay, timeZone);
        String rrule = c.getString(c.getColumnIndexOrThrow(CalendarContract.Events.RRULE));
        if (!TextUtils.isEmpty(rrule)) {
            event.recurrence = new ArrayList<>();
            // The RRULE column has no prefix, so it is added back. EXDATE is sent only together
            // with a rule.
            event.recurrence.add("RRULE:" + rrule);
            String exdate = c.getString(c.getColumnIndexOrThrow(CalendarContract.Events.EXDATE));
            if (!TextUtils.isEmpty(exdate)) {
                event.recurrence.add("EXDATE:" + exdate);
            }
        }
        String organizer = c.getString(c.getColumnIndexOrThrow(CalendarContract.Events.ORGANIZER));
        if (!TextUtils.isEmpty(organizer)) {
            event.organizer = new GoogleAttendee();
            event.organizer.email = organizer;
        }
        // OWNER_ACCOUNT is one of the calendar columns that the events view joins in. Each
        // attendee's address is compared with it, ignoring case, to mark the user's own row as
        // self.
        String owner = c.getString(c.getColumnIndexOrThrow(CalendarContract.Calendars.OWNER_ACCOUNT));
        event.attendees = new ArrayList<>();
        try (Cursor a = cr.query(CalendarContract.Attendees.CONTENT_URI, null,
                CalendarContract.Attendees.EVENT_ID + "=?", new String[]{String.valueOf(localId)}, null)) {
            while (a != null && a.moveToNext()) {
                GoogleAttendee attendee = new GoogleAttendee();
                attendee.email = a.getString(a.getColumnIndexOrThrow(CalendarContract.Attendees.ATTENDEE_EMAIL));
                attendee.displayName = a.getString(a.getColumnIndexOrThrow(CalendarContract.Attendees.ATTENDEE_NAME));
                attendee.responseStatus = toResponseStatus(
                        a.getInt(a.getColumnIndexOrThrow(CalendarContract.Attendees.ATTENDEE_STATUS)));
                attendee.self = attendee.email != null && attendee.email.equalsIgnoreCase(owner);
                attendee.organizer = a.getInt(a.getColumnIndexOrThrow(CalendarContract.Attendees.ATTENDEE_RELATIONSHIP))
                        == CalendarContract.Attendees.RELATIONSHIP_ORGANIZER;
                int type = a.getInt(a.getColumnIndexOrThrow(CalendarContract.Attendees.ATTENDEE_TYPE));
                attendee.resource = type == CalendarContract.Attendees.TYPE_RESOURCE;
                attendee.optional = type == CalendarContract.Attendees.TYPE_OPTIONAL;
                event.attendees.add(attendee);
            }
        }
        return event;
    }

    /**
     * An all-day value becomes a bare UTC date with no zone. A timed value becomes a date-time
     * string plus the event's zone name.
     */
    private static GoogleDate toGoogleDate(long millis, boolean allDay, String timeZone) {
        GoogleDate date = new GoogleDate();
        if (allDay) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            // All-day events sit at UTC midnight, so formatting in UTC yields their calendar date
            // whatever the device's zone.
            date.date = format.format(millis);
        } else {
            synchronized (GoogleCalendarService.class) {
                date.dateTime = getDateTimeFormat().format(millis);
            }
            date.timeZone = timeZone;
        }
        return date;
    }

    /** The part of a Google instance id after the series id: its original start in UTC. */
    private static String instanceId(long originalStart, boolean allDay) {
        // A timed original start at 09:30:00 UTC yields "<yyyyMMdd>T093000Z".
        SimpleDateFormat format = new SimpleDateFormat(allDay ? "yyyyMMdd" : "yyyyMMdd'T'HHmmss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(originalStart);
    }

    /**
     * The reverse of toAttendeeStatus. Statuses with no Google name here, such as none or invited,
     * become needsAction.
     */
    static String toResponseStatus(int attendeeStatus) {
        switch (attendeeStatus) {
            case CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED:
                return "accepted";
            case CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED:
                return "declined";
            case CalendarContract.Attendees.ATTENDEE_STATUS_TENTATIVE:
                return "tentative";
            default:
                return "needsAction";
        }
    }

    private static Long findEvent(ContentResolver cr, Account account, long calendarId, String remoteId) {
        try (Cursor c = cr.query(asSyncAdapter(CalendarContract.Events.CONTENT_URI, account),
                new String[]{CalendarContract.Events._ID},
                CalendarContract.Events.CALENDAR_ID + "=? AND " + CalendarContract.Events._SYNC_ID + "=?",
                new String[]{String.valueOf(calendarId), remoteId}, null)) {
            // Returns the first matching row's id, or null when no row, or no cursor, is found.
            return c != null && c.moveToFirst() ? c.getLong(0) : null;
        }
    }

    static ContentValues getCalendarContentValues(Account account, GoogleCalendar calendar) {
        ContentValues cv = new ContentValues();
        cv.put(CalendarContract.Calendars.ACCOUNT_NAME, account.name);
        cv.put(CalendarContract.Calendars.ACCOUNT_TYPE, account.type);
        cv.put(CalendarContract.Calendars._SYNC_ID, calendar.id);
        cv.put(CalendarContract.Calendars.NAME, calendar.summary);
        cv.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, calendar.summary);
        // The primary calendar is owned by the account's address; any other calendar uses its own
        // id as the owner.
        cv.put(CalendarContract.Calendars.OWNER_ACCOUNT, calendar.primary ? account.name : calendar.id);
        cv.put(CalendarContract.Calendars.CALENDAR_TIME_ZONE, calendar.timeZone);
        // Falls back to gray when Google gives no color or one that parseColor rejects.
        int color = Color.GRAY;
        try {
            if (calendar.backgroundColor != null) {
                color = Color.parseColor(calendar.backgroundColor);
            }
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Bad calendar color " + calendar.backgroundColor);
        }
        cv.put(CalendarContract.Calendars.CALENDAR_COLOR, color);
        int access;
        // Owner maps to owner access and writer to editor; reader and any other role become
        // read-only.
        if ("owner".equals(calendar.accessRole)) {
            access = CalendarContract.Calendars.CAL_ACCESS_OWNER;
        } else if ("writer".equals(calendar.accessRole)) {
            access = CalendarContract.Calendars.CAL_ACCESS_EDITOR;
        } else {
            access = CalendarContract.Calendars.CAL_ACCESS_READ;
        }
        cv.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, access);
        // A calendar not selected in Google is neither synced nor shown on the device.
        int selected = calendar.selected ? 1 : 0;
        cv.put(CalendarContract.Calendars.SYNC_EVENTS, selected);
        cv.put(CalendarContract.Calendars.VISIBLE, selected);
        cv.put(CalendarContract.Calendars.IS_PRIMARY, calendar.primary ? 1 : 0);
        cv.put(CalendarContract.Calendars.ALLOWED_REMINDERS,
                CalendarContract.Reminders.METHOD_ALERT + "," + CalendarContract.Reminders.METHOD_EMAIL);
        cv.put(CalendarContract.Calendars.ALLOWED_AVAILABILITY,
                CalendarContract.Events.AVAILABILITY_BUSY + "," + CalendarContract.Events.AVAILABILITY_FREE);
        cv.put(CalendarContract.Calendars.ALLOWED_ATTENDEE_TYPES, CalendarContract.Attendees.TYPE_NONE + ","
                + CalendarContract.Attendees.TYPE_REQUIRED + "," + CalendarContract.Attendees.TYPE_OPTIONAL + ","
                + CalendarContract.Attendees.TYPE_RESOURCE);
        cv.put(CalendarContract.Calendars.MAX_REMINDERS, 5);
        cv.put(CalendarContract.Calendars.CAN_ORGANIZER_RESPOND, 1);
        return cv;
    }

    /**
     * The event's columns, or null when its start or end cannot be read. All-day events are stored
     * at UTC midnight as CalendarContract requires.
     */
    static ContentValues getEventContentValues(GoogleEvent event, long calendarId, String accountEmail) {
        ContentValues cv = new ContentValues();
        try {
            // All-day is judged from the start alone, which carries a date rather than a
            // date-time.
            boolean allDay = event.start != null && event.start.date != null;
            long start = toMillis(event.start);
            long end = toMillis(event.end);
            cv.put(CalendarContract.Events.ALL_DAY, allDay ? 1 : 0);
            cv.put(CalendarContract.Events.DTSTART, start);
            cv.put(CalendarContract.Events.EVENT_TIMEZONE, allDay ? "UTC"
                    : (event.start.timeZone != null ? event.start.timeZone : TimeZone.getDefault().getID()));
            if (event.recurrence != null && !event.recurrence.isEmpty()) {
                for (String line : event.recurrence) {
                    if (line.startsWith("RRULE:")) {
                        cv.put(CalendarContract.Events.RRULE, line.substring(6));
                    } else if (line.startsWith("EXDATE")) {
                        // Takes the value after the first colon, so any parameters between EXDATE
                        // and the colon are dropped.
                        cv.put(CalendarContract.Events.EXDATE, line.substring(line.indexOf(':') + 1));
                    }
                }
                // A repeating event gets DURATION instead of DTEND. A start at 10:00 and an end at
                // 11:30 differ by 5,400,000 ms, which is written as "P5400S".
                cv.put(CalendarContract.Events.DURATION, "P" + ((end - start) / 1000) + "S");
            } else {
                cv.put(CalendarContract.Events.DTEND, end);
            }
            // An exception instance is linked to its series row by the Google series id and its
            // original start.
            if (event.originalStartTime != null && event.recurringEventId != null) {
                cv.put(CalendarContract.Events.ORIGINAL_SYNC_ID, event.recurringEventId);
                cv.put(CalendarContract.Events.ORIGINAL_INSTANCE_TIME, toMillis(event.originalStartTime));
                cv.put(CalendarContract.Events.ORIGINAL_ALL_DAY, allDay ? 1 : 0);
            }
        } catch (ParseException | NullPointerException e) {
            Log.w(TAG, "Invalid event times for " + event.id);
            return null;
        }
        cv.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        cv.put(CalendarContract.Events._SYNC_ID, event.id);
        cv.put(CalendarContract.Events.SYNC_DATA2, event.iCalUID);
        cv.put(CalendarContract.Events.TITLE, event.summary);
        cv.put(CalendarContract.Events.EVENT_LOCATION, event.location);
        cv.put(CalendarContract.Events.DESCRIPTION, event.description);
        cv.put(CalendarContract.Events.STATUS, "tentative".equals(event.status)
                ? CalendarContract.Events.STATUS_TENTATIVE : CalendarContract.Events.STATUS_CONFIRMED);
        cv.put(CalendarContract.Events.AVAILABILITY, "transparent".equals(event.transparency)
                ? CalendarContract.Events.AVAILABILITY_FREE : CalendarContract.Events.AVAILABILITY_BUSY);
        // With no organizer from Google, the account's own address is stored as organizer.
        cv.put(CalendarContract.Events.ORGANIZER, event.organizer != null ? event.organizer.email : accountEmail);
        cv.put(CalendarContract.Events.HAS_ATTENDEE_DATA, 1);
        // A missing value means no for guest modifying, and yes for inviting others and seeing
        // other guests.
        cv.put(CalendarContract.Events.GUESTS_CAN_MODIFY, Boolean.TRUE.equals(event.guestsCanModify) ? 1 : 0);
        cv.put(CalendarContract.Events.GUESTS_CAN_INVITE_OTHERS, Boolean.FALSE.equals(event.guestsCanInviteOthers) ? 0 : 1);
        cv.put(CalendarContract.Events.GUESTS_CAN_SEE_GUESTS, Boolean.FALSE.equals(event.guestsCanSeeOtherGuests) ? 0 : 1);
        // Taken from the attendee flagged self, with the last one winning if several are flagged.
        // With none, the status stays NONE.
        int self = CalendarContract.Attendees.ATTENDEE_STATUS_NONE;
        if (event.attendees != null) {
            for (GoogleAttendee attendee : event.attendees) {
                if (attendee.self) {
                    self = toAttendeeStatus(attendee.responseStatus);
                }
            }
        }
        cv.put(CalendarContract.Events.SELF_ATTENDEE_STATUS, self);
        return cv;
    }

    static ContentValues getAttendeeContentValues(GoogleAttendee attendee) {
        ContentValues cv = new ContentValues();
        cv.put(CalendarContract.Attendees.ATTENDEE_EMAIL, attendee.email);
        cv.put(CalendarContract.Attendees.ATTENDEE_NAME, attendee.displayName);
        cv.put(CalendarContract.Attendees.ATTENDEE_STATUS, toAttendeeStatus(attendee.responseStatus));
        cv.put(CalendarContract.Attendees.ATTENDEE_RELATIONSHIP, attendee.organizer
                ? CalendarContract.Attendees.RELATIONSHIP_ORGANIZER : CalendarContract.Attendees.RELATIONSHIP_ATTENDEE);
        // Resource wins over optional; every other attendee is stored as required.
        cv.put(CalendarContract.Attendees.ATTENDEE_TYPE, attendee.resource ? CalendarContract.Attendees.TYPE_RESOURCE
                : attendee.optional ? CalendarContract.Attendees.TYPE_OPTIONAL : CalendarContract.Attendees.TYPE_REQUIRED);
        return cv;
    }

    static int toAttendeeStatus(String responseStatus) {
        // Null and unknown values map to NONE, and needsAction maps to INVITED.
        if (responseStatus == null) {
            return CalendarContract.Attendees.ATTENDEE_STATUS_NONE;
        }
        switch (responseStatus) {
            case "accepted":
                return CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED;
            case "declined":
                return CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED;
            case "tentative":
                return CalendarContract.Attendees.ATTENDEE_STATUS_TENTATIVE;
            case "needsAction":
                return CalendarContract.Attendees.ATTENDEE_STATUS_INVITED;
            default:
                return CalendarContract.Attendees.ATTENDEE_STATUS_NONE;
        }
    }

    private static long toMillis(GoogleDate date) throws ParseException {
        // dateTime wins over date; a timed value goes through parseDateTime, a date-only one
        // through parseDate.
        return date.dateTime != null ? parseDateTime(date.dateTime) : parseDate(date.date);
    }

    /**
     * Caller-is-sync-adapter, with the account's name and type, lets the calls write sync columns
     * and keeps device-change marking off these writes.
     */
    private static Uri asSyncAdapter(Uri uri, Account account) {
        return uri.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, account.name)
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, account.type)
                .build();
    }

    private static Uri eventUri(Account account, Long eventId) {
        // A null id gives the plain events URI, used for inserts and queries.
        Uri base = eventId != null ? ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId)
                : CalendarContract.Events.CONTENT_URI;
        return asSyncAdapter(base, account);
    }

    private static class SyncAdapterImpl extends AbstractThreadedSyncAdapter {
        SyncAdapterImpl(Context context) {
            super(context, true /* autoInitialize */);
        }

        @Override
        public void onPerformSync(Account account, Bundle extras, String authority,
                ContentProviderClient provider, SyncResult syncResult) {
            // Runs only when automatic calendar sync is on for the account, or when the request is
            // manual.
            if (!ContentResolver.getSyncAutomatically(account, CalendarContract.AUTHORITY)
                    && !extras.getBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, false)) {
                return;
            }
            Context context = getContext();
            // The mail account is found by the system account's name, used as its address.
            com.android.emailcommon.provider.Account acct =
                    com.android.emailcommon.provider.Account.restoreAccountWithAddress(context, account.name);
            if (acct == null) {
                Log.w(TAG, "No calendar account for " + account);
                return;
            }
            try {
                synchronizeCalendars(context, new GoogleCalendarApi(context, acct), account);
            } catch (IOException e) {
                Log.e(TAG, "Error syncing calendars for " + account, e);
                ++syncResult.stats.numIoExceptions;
            } catch (MessagingException e) {
                Log.e(TAG, "Error syncing calendars for " + account, e);
                // Authentication failures are counted as auth exceptions; every other messaging
                // error is counted as a parse exception.
                if (e.getExceptionType() == MessagingException.AUTHENTICATION_FAILED) {
                    ++syncResult.stats.numAuthExceptions;
                } else {
                    ++syncResult.stats.numParseExceptions;
                }
            }
        }
    }
}
