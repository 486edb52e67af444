/*
 * Keeps Office 365 calendars and their events in step with the Android calendar provider in both
 * directions. The bound sync adapter calls synchronizeCalendars, which pages the remote calendar
 * list, upserts each calendar, drops local calendars the server no longer lists and then calls
 * synchronizeEvents. For each local calendar synchronizeEvents first pushes dirty local rows to
 * the server and then pulls events by delta token. Occurrences and exceptions are gathered in a
 * map keyed by series master id, so EXDATE can be derived once the series masters are written. The
 * public sync entry points are static synchronized and share sCalendarsRequiringFullSync, which
 * queues calendars for a second, wider pass.
 */
package com.android.email.service;

import android.Manifest;
import android.accounts.Account;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Entity;
import android.content.EntityIterator;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.android.calendarcommon2.DateException;
import com.android.calendarcommon2.Duration;
import com.android.calendarcommon2.RecurrenceProcessor;
import com.android.calendarcommon2.RecurrenceSet;
import com.android.email.TimeZoneUtil;
import com.android.email.mail.store.Office365Store;
import com.android.email.mail.store.office365api.Office365ApiException;
import com.android.email.mail.store.office365api.Office365Calendar;
import com.android.email.mail.store.office365api.Office365CalendarApi;
import com.android.email.mail.store.office365api.Office365Event;
import com.android.email.mail.store.office365api.Office365Message;
import com.android.email.mail.store.office365api.Office365Utils;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.CalendarEventOperations;
import com.android.emailcommon.provider.CalendarOperations;
import com.android.emailcommon.utility.Utility;
import com.calvovik.android.data.CrashLogger;
import com.calvovik.android.data.network.NetworkUtil;
import com.calvovik.android.data.providers.Recipients;
import com.calvovik.tracking.StopWatch;
import com.calvovik.tracking.TrackingClient;

import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;

/**
 * Sync adapter service that synchronizes Office 365 calendars and events with the Android
 * calendar provider, and upsyncs locally added, edited, deleted and RSVP'd events.
 */
public class Office365CalendarService extends Service {

    /**
     * Maps the server's calendar color names to opaque ARGB ints. A name missing from this map
     * falls back to a color chosen from the calendar id in getAndroidColor.
     */
    private static final Map<String, Integer> CALENDAR_COLOR_MAP = new HashMap<>();
    /**
     * Holds the same colors in the map's iteration order, not in insertion order. getAndroidColor
     * indexes it by a hash of the calendar id, so that order decides which color an unknown
     * calendar gets.
     */
    private static final Integer[] CALENDAR_COLOR_ARRAY;

    /**
     * Turns the server's week ordinal words into RFC 5545 BYDAY ordinals, with "Last" as -1. For
     * example, Index "Second" with a Tuesday gives BYDAY=2TU.
     */
    private static final Map<String, Integer> WEEKLY_RELATIVE_RECURRENCE_OFFICE_TO_RFC;
    /**
     * Reverse of the map above, used when a local RRULE is converted back into a server pattern.
     * It is built in the static block, and each ordinal maps back to exactly one word.
     */
    private static final Map<Integer, String> WEEKLY_RELATIVE_RECURRENCE_RFC_TO_OFFICE;

    private static final TimeZone TIME_ZONE_UTC = TimeZone.getTimeZone("UTC");
    /**
     * Both formats are created lazily and shared. Each getter resets the time zone on every call,
     * so a caller must use the returned format before another getter call changes its zone.
     */
    private static SimpleDateFormat sAllDayFormat;
    private static SimpleDateFormat sRecurrenceEndDateFormat;

    // Calendars that need a second sync pass over the full window.
    private static List<String> sCalendarsRequiringFullSync = new ArrayList<>();

    static {
        CALENDAR_COLOR_MAP.put("LightBlue", Color.argb(255, 0, 0, 220));
        CALENDAR_COLOR_MAP.put("LightGreen", Color.argb(255, 0, 160, 0));
        CALENDAR_COLOR_MAP.put("LightOrange", Color.argb(255, 255, 140, 0));
        CALENDAR_COLOR_MAP.put("LightGray", Color.argb(255, 128, 128, 128));
        CALENDAR_COLOR_MAP.put("LightYellow", Color.argb(255, 255, 215, 0));
        CALENDAR_COLOR_MAP.put("LightTeal", Color.argb(255, 0, 128, 128));
        CALENDAR_COLOR_MAP.put("LightPink", Color.argb(255, 240, 105, 180));
        CALENDAR_COLOR_MAP.put("LightBrown", Color.argb(255, 160, 82, 45));
        CALENDAR_COLOR_MAP.put("LightRed", Color.argb(255, 200, 0, 0));
        // The array is sized from the map and filled from values(), so it always has exactly as
        // many entries as there are named colors (nine here).
        CALENDAR_COLOR_ARRAY = new Integer[CALENDAR_COLOR_MAP.size()];
        CALENDAR_COLOR_MAP.values().toArray(CALENDAR_COLOR_ARRAY);

        WEEKLY_RELATIVE_RECURRENCE_OFFICE_TO_RFC = new HashMap<>();
        WEEKLY_RELATIVE_RECURRENCE_OFFICE_TO_RFC.put("First", 1);
        WEEKLY_RELATIVE_RECURRENCE_OFFICE_TO_RFC.put("Second", 2);
        WEEKLY_RELATIVE_RECURRENCE_OFFICE_TO_RFC.put("Third", 3);
        WEEKLY_RELATIVE_RECURRENCE_OFFICE_TO_RFC.put("Fourth", 4);
        WEEKLY_RELATIVE_RECURRENCE_OFFICE_TO_RFC.put("Last", -1);

        WEEKLY_RELATIVE_RECURRENCE_RFC_TO_OFFICE = new HashMap<>();
        // Inverting works because the five ordinals are distinct, so no word overwrites another.
        // For example, -1 maps back to "Last".
        for (Map.Entry<String, Integer> entry : WEEKLY_RELATIVE_RECURRENCE_OFFICE_TO_RFC.entrySet()) {
            WEEKLY_RELATIVE_RECURRENCE_RFC_TO_OFFICE.put(entry.getValue(), entry.getKey());
        }
    }

    /**
     * Created once in onCreate and handed to the framework through onBind. All sync work runs
     * through this adapter's onPerformSync.
     */
    private SyncAdapterImpl mSyncAdapter;

    @Override
    public void onCreate() {
        super.onCreate();
        // The application context is passed, so the adapter does not hold on to the service
        // instance.
        mSyncAdapter = new SyncAdapterImpl(getApplicationContext());
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The framework binds to this binder to run syncs for the account type this service is
        // registered for.
        return mSyncAdapter.getSyncAdapterBinder();
    }

    /**
     * Synchronize calendars:
     *  - Fetch the entire list of calendars from the server
     *  - Update CalendarProvider database
     *  - Synchronize the events of each calendar
     */
    public static synchronized int synchronizeCalendars(Office365Store store, boolean manualSync)
            throws MessagingException {

        Context context = store.getContext();

        // Both read and write access are needed because the sync queries dirty rows and also
        // inserts, updates and deletes them. Failing here throws before any network request is
        // made.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            throw new MessagingException(14, "Calendar permission not granted");
        }

        Account account = store.getAccountManagerAccount();
        ContentResolver cr = context.getContentResolver();
        // One API instance is used for the calendar list. Event sync creates its own instances per
        // calendar.
        Office365CalendarApi api = new Office365CalendarApi(store);
        Set<String> remoteCalendarIds = new HashSet<>();

        // Load the saved delta tokens by remote calendar id
        Map<String, String> calendarSyncTokens =
                CalendarOperations.loadCalendarSyncTokens(cr, account);

        // The stopwatch covers only fetching the list and updating the provider. Event sync is
        // timed separately inside synchronizeEventsForCalendar.
        StopWatch sw = new StopWatch("o365cal_fullsync");
        sw.start();

        List<Office365Calendar> calendarList;
        try {
            // Fetch the calendar list from the server
            calendarList = fetchAllCalendars(api);
        } catch (Office365ApiException e) {
            // API errors are wrapped without a type. The IOException branch uses IOERROR, which
            // onPerformSync counts in syncResult.stats.numIoExceptions.
            throw new MessagingException("Error fetching calendar list", e);
        } catch (IOException e) {
            throw new MessagingException(MessagingException.IOERROR, "Error fetching calendar list", e);
        }

        // With an empty list no calendar is upserted, but the deletion below still runs, with an
        // empty id set.
        if (!calendarList.isEmpty()) {

            // Update the Calendar Provider
            CalendarOperations ops = new CalendarOperations(context, account);

            // Each remote calendar id is collected so the deletion pass can tell which local
            // calendars still exist on the server.
            for (Office365Calendar cal : calendarList) {
                remoteCalendarIds.add(cal.Id);

                // getCalendarContentValues also sets SYNC_EVENTS and VISIBLE from
                // IsDefaultCalendar on every run, so a calendar that is not the default is written
                // with 0 for both each time.
                ContentValues calendarContentValues = getCalendarContentValues(account, cal);
                ops.updateCalendar(cal.Id, calendarContentValues);
            }

            // Apply updates
            ops.apply();
        }

        // A separate operations batch runs after the upserts are applied, so deletions only see
        // calendars that are already stored.
        CalendarOperations ops = new CalendarOperations(context, account);
        ops.deleteUnmatchedLocalCalendars(remoteCalendarIds);
        ops.apply();

        sw.stop();
        TrackingClient.logTimeMeasurement(sw);

        // The token map was loaded before the calendars were changed. Event sync mutates it in
        // place and saves it after each calendar.
        synchronizeEvents(store, calendarSyncTokens, manualSync);

        // Failures surface as exceptions, so the return value is always 0.
        return 0;
    }


    /**
     * Fetch all calendars from the Office365 API.
     */
    public static List<Office365Calendar> fetchAllCalendars(Office365CalendarApi api) throws IOException, MessagingException {

        // Pages accumulate in order. Empty or null page values are skipped, but paging still
        // follows nextLink.
        List<Office365Calendar> calendars = new ArrayList<>();

        String nextPageSkipToken = null;

        while (true) {
            Office365Calendar.CalendarsResponse resp = api.getCalendars(nextPageSkipToken);

            // A null page aborts the whole list fetch, so calendars from earlier pages are not
            // returned either.
            if(resp == null) {
                throw new MessagingException("Error getting calendars");
            }

            if(resp.value != null && !resp.value.isEmpty()) {
                calendars.addAll(resp.value);
            }

            // An empty or missing nextLink marks the last page. The loop has no other exit except
            // exceptions.
            if(TextUtils.isEmpty(resp.nextLink)) {
                return calendars;
            }

            // Only the "$skip" query value is carried to the next request, not the whole nextLink
            // URL. Event paging uses "$skiptoken" instead.
            nextPageSkipToken = Office365Utils.getQueryValueFromUrl(resp.nextLink, "$skip");
        }
    }

    /**
     * Synchronize events for each calendar using delta links.
     */
    public static synchronized int synchronizeEvents(Office365Store store, Map<String, String> calendarSyncTokens, boolean manualSync)
            throws MessagingException {

        // The list is static and filled by synchronizeEventsForCalendar during the first pass, so
        // leftovers from an earlier run are cleared first.
        sCalendarsRequiringFullSync.clear();

        Context context = store.getContext();
        Account account = store.getAccountManagerAccount();

        // Load all calendar sync info
        Map<String, CalendarOperations.LocalCalendar> localCalendars =
                CalendarOperations.loadCalendarsByRemoteId(context, account, true);

        // Loop through each local calendar and upsync any changes to the server,
        // then synchronize calendar events from the Office365 server.
        for (String remoteCalendarId : localCalendars.keySet()) {
            // Every local calendar from loadCalendarsByRemoteId is visited, including ones whose
            // download is skipped by the throttle below.
            CalendarOperations.LocalCalendar localCal = localCalendars.get(remoteCalendarId);

            // Local changes are upsynced before the download, so the download can overwrite the
            // local rows with the server's view of those edits. Upsync runs even when the throttle
            // then skips the download.
            upsyncDirtyEventsForCalendar(store, remoteCalendarId, localCal.id);

            // Don't sync if it's too soon to do a background sync
            long now = System.currentTimeMillis();
            long timeSinceLastSync = now - localCal.lastSyncTime;
            // Background syncs within three minutes (180000 ms) of the last one are skipped. For
            // example, a last sync 100 s ago gives 100000 < 180000 and the calendar is skipped. A
            // lastSyncTime in the future fails the second test and forces a sync. A manual sync
            // always proceeds.
            if (timeSinceLastSync < (3 * 60 * 1000) && localCal.lastSyncTime <= now && !manualSync) {
                continue;
            }

            // fullSync=true lets a calendar without a delta token take the narrow three-day first
            // pass and join the full-sync queue.
            synchronizeEventsForCalendar(store, remoteCalendarId, localCal.id, calendarSyncTokens, true);
            // The time stamp is taken before the download started, so changes made during the
            // download still count as newer than it.
            CalendarOperations.updateLastSyncTime(context.getContentResolver(), account, localCal.id, now);
        }

        // This second pass handles only the calendars queued during the loop above. fullSync=false
        // selects the 364-day window and makes the saved token the real delta token.
        for (String remoteCalendarId : sCalendarsRequiringFullSync) {
            CalendarOperations.LocalCalendar localCal = localCalendars.get(remoteCalendarId);
            long nowTime = System.currentTimeMillis();
            synchronizeEventsForCalendar(store, remoteCalendarId, localCal.id, calendarSyncTokens, false);
            CalendarOperations.updateLastSyncTime(context.getContentResolver(), account, localCal.id, nowTime);
        }

        // The queue is emptied so nothing from this run leaks into the next call.
        sCalendarsRequiringFullSync.clear();

        return 0;
    }

    /**
     * Synchronize events for the specified calendar.
     */
    public static synchronized int synchronizeEventsForCalendar(Office365Store store, String remoteCalendarId, long calendarId,
                                                     Map<String, String> calendarSyncTokens, boolean fullSync) throws MessagingException {
        Account account = store.getAccountManagerAccount();
        Context context = store.getContext();
        ContentResolver cr = context.getContentResolver();

        // A null or empty token means no incremental state: either the first sync, or a token
        // dropped after a 410 or a first pass.
        String deltaLink = calendarSyncTokens.get(remoteCalendarId);
        boolean fullSyncRequired = false;
        Office365CalendarApi api = new Office365CalendarApi(store);

        // Collects the ids of single and deleted events from every page. Series masters and
        // exceptions are not added here. After a 410 resync, local events missing from this set
        // are deleted.
        Set<String> calendarEventSet = new HashSet<>();

        // Keyed by series master id. Each list holds the start millis of instances the server
        // returned: Start for occurrences and OriginalStart for exceptions.
        HashMap<String, List<Long>> occurrenceMap = new HashMap<>();
        // Series masters and exceptions are collected here and processed after all pages
        // have been read, once all occurrences are known.
        Map<String, Office365Event> seriesMasters = new HashMap<>();
        Map<String, Office365Event> exceptions = new HashMap<>();

        String nextPageSkipToken = null;

        // Taken once so every window computed in this call, including the one after a 410, is
        // measured from the same instant.
        long nowTime = System.currentTimeMillis();

        Date windowStart;
        Date windowEnd;

        // First pass without a token: a window of 3 days each side, 259200000 ms each way, so
        // nearby events appear quickly. The calendar is then queued for the wide pass.
        if(TextUtils.isEmpty(deltaLink) && fullSync) {
            // Full sync
            // Start with a window of 3 days before and after today; the calendar is
            // then queued for a second pass over the full window
            windowStart = new Date(nowTime - DateUtils.DAY_IN_MILLIS * 3);
            windowEnd = new Date(nowTime + DateUtils.DAY_IN_MILLIS * 3);

            // This entry is also what makes the token stored at the end of this call null.
            sCalendarsRequiringFullSync.add(remoteCalendarId);

        } else {
            // Periodic sync window is 364 days before and after today
            windowStart = new Date(nowTime - (DateUtils.DAY_IN_MILLIS * 364));
            // 364 days is 31449600000 ms on each side. The window is also passed when a delta
            // token is sent.
            windowEnd = new Date(nowTime + (DateUtils.DAY_IN_MILLIS * 364));
        }

        // The metric name depends only on whether a token existed at the start, not on a later
        // 410.
        String slot1 = TextUtils.isEmpty(deltaLink) ? "o365cal_events_fullsync" : "o365cal_events_incrementalsync";
        StopWatch sw = new StopWatch(slot1);
        sw.start();

        while (true) {
            Office365Event.EventsResponse resp;
            boolean deltaTokenExpired = false;

            try {
                resp = api.getEvents(remoteCalendarId, nextPageSkipToken, deltaLink, windowStart, windowEnd);
            } catch (Office365ApiException e) {
                // HTTP 410 with a token means the token is no longer usable, and the code resyncs
                // instead of failing. A 410 without a token, and every other code, ends the
                // calendar sync with a MessagingException.
                if (e.getResponseCode() == 410 && deltaLink != null) {
                    // The delta token is no longer valid, so remove the saved token
                    // and do a full sync
                    deltaTokenExpired = true;
                    resp = null;
                } else {
                    throw new MessagingException("Error fetching calendar events (remoteCalendarId=" + remoteCalendarId + ", deltaToken=" + deltaLink + ", skipToken=" + nextPageSkipToken + ")", e);
                }
            } catch (IOException e) {
                throw new MessagingException(MessagingException.IOERROR,"Error fetching calendar events (remoteCalendarId=" + remoteCalendarId + ", deltaToken=" + deltaLink + ", skipToken=" + nextPageSkipToken + ")", e);
            }

            // Recovery order matters: the stale token is cleared and saved first, so a failure
            // during the refetch does not leave it to be reused. The window shrinks to three days,
            // the calendar is queued for the wide pass, and the refetch sends neither skip nor
            // delta token.
            if (deltaTokenExpired) {
                // Reset the delta link if an invalid sync token is encountered
                calendarSyncTokens.put(remoteCalendarId, null);

                windowStart = new Date(nowTime - (DateUtils.DAY_IN_MILLIS * 3));
                windowEnd = new Date(nowTime + (DateUtils.DAY_IN_MILLIS * 3));

                sCalendarsRequiringFullSync.add(remoteCalendarId);
                CalendarOperations.saveCalendarSyncTokens(cr, account, calendarSyncTokens);

                try {
                    resp = api.getEvents(remoteCalendarId, null, null, windowStart, windowEnd);
                    // Set only when the refetch succeeds. It enables the deletion of unmatched
                    // local events after paging ends.
                    fullSyncRequired = true;
                } catch (IOException e) {
                    throw new MessagingException(MessagingException.IOERROR,"Error fetching calendar events (remoteCalendarId=" + remoteCalendarId + ", deltaToken=null, skipToken=" + nextPageSkipToken + ")", e);
                }
            }

            // The first page with no events ends paging, even if it carries a nextLink.
            if(resp.value == null || resp.value.isEmpty()) {
                break;
            }

            // Each page overwrites the token, so the token from the last non-empty page is the one
            // saved. A page without a deltaLink clears it.
            if(resp.deltaLink != null) {
                deltaLink = Office365Utils.getQueryValueFromUrl(resp.deltaLink, "$deltatoken");
            } else {
                deltaLink = null;
            }

            // When there is no nextLink the skip token becomes null, and the next request carries
            // only the new delta token. The loop then stops at the first response with no events.
            if(resp.nextLink != null) {
                nextPageSkipToken = Office365Utils.getQueryValueFromUrl(resp.nextLink, "$skiptoken");
            } else {
                nextPageSkipToken = null;
            }

            // Synchronize calendar events from Office365 server. Include recently-deleted events.
            Set<String> responseEventSet = new HashSet<>();
            // An explicit iterator is used so occurrences, masters and exceptions can be removed
            // from resp.value, leaving only standalone and deleted events for
            // processEventsForSync.
            Iterator<Office365Event> it = resp.value.iterator();
            while (it.hasNext()) {
                Office365Event event = it.next();

                // Keep track of all occurrences/exceptions and modify them once we've processed
                // all the events
                if ("Occurrence".equals(event.Type)) {
                    // Occurrences are never written as rows of their own. They only record which
                    // instances of a series exist, which later drives EXDATE.
                    addOccurrenceToMap(occurrenceMap, event, false);
                    it.remove();
                } else if ("SeriesMaster".equals(event.Type)) {
                    // Masters are held back until every page has been read, because EXDATE needs
                    // the full occurrence map. Keying by Id means a master repeated on a later
                    // page replaces the earlier copy.
                    seriesMasters.put(event.Id, event);
                    it.remove();
                } else if ("Exception".equals(event.Type)) {
                    // An exception is recorded by its OriginalStart, so its original slot counts
                    // as present and is not added to EXDATE. The exception itself is written later
                    // as a row of its own.
                    addOccurrenceToMap(occurrenceMap, event, true);
                    exceptions.put(event.Id, event);
                    it.remove();
                } else {
                    // Entries here may be deletion markers without an Id, whose id is read from
                    // the lowercase id field. The set feeds both this page's operations and the
                    // resync deletion.
                    String deletedEventId = office365DeletedEventId(event);

                    if (event.Id != null) {
                        responseEventSet.add(event.Id);
                    } else if (deletedEventId != null){
                        responseEventSet.add(deletedEventId);
                    }
                }
            }

            calendarEventSet.addAll(responseEventSet);

            // This page's standalone and deleted events are written now. Recurring rows here, if
            // any, use the occurrence map as it stands so far.
            processEventsForSync(context, account, calendarId, windowStart, windowEnd, responseEventSet, resp.value, occurrenceMap);
        }

        // After a full resync, delete the local events that the server did not return
        if(fullSyncRequired) {
            // An empty known-id set is passed because this batch only deletes rows whose sync id
            // is absent from calendarEventSet.
            CalendarEventOperations ops = new CalendarEventOperations(context, account, calendarId, new HashSet<String>());
            ops.deleteUnmatchedLocalEvents(calendarEventSet);
            ops.apply();
        }

        // We collected series masters and exceptions separately since we can't process them
        // the same as we process occurrences.
        processEventsForSync(context, account, calendarId, windowStart, windowEnd, new HashSet<String>(seriesMasters.keySet()), seriesMasters.values(), occurrenceMap);
        // Exceptions are written after their masters. Each is linked to its master by
        // ORIGINAL_SYNC_ID in getEventContentValues.
        processEventsForSync(context, account, calendarId, windowStart, windowEnd, new HashSet<String>(exceptions.keySet()), exceptions.values(), occurrenceMap);

        // On a fullSync pass for a calendar in the queue, null is stored, so the wide second pass
        // fetches by window. Otherwise the last delta token is stored. For example, a first sync
        // stores null, and the second pass then stores the real token.
        calendarSyncTokens.put(remoteCalendarId, fullSync && sCalendarsRequiringFullSync.contains(remoteCalendarId) ? null : deltaLink);
        CalendarOperations.saveCalendarSyncTokens(cr, account, calendarSyncTokens);

        sw.stop();
        TrackingClient.logTimeMeasurement(sw);

        return 0;
    }

    /**
     * Turns one batch of server events into provider operations and applies them in a single batch
     * at the end. calendarEventSet is handed to CalendarEventOperations as the set of known remote
     * ids for this batch.
     */
    private static void processEventsForSync(Context context, Account account, long calendarId, Date windowStart,
                                             Date windowEnd, Set<String> calendarEventSet, Collection<Office365Event> responseEventList,
                                             Map<String, List<Long>> occurrenceMap) {

        CalendarEventOperations ops = new CalendarEventOperations(context, account, calendarId, calendarEventSet);
        // The owner email from the calendars table decides which attendee row is "self". Without
        // it the account name is used.
        String calendarOwnerEmail = getCalendarOwnerEmail(context, calendarId);
        String organizerEmail = TextUtils.isEmpty(calendarOwnerEmail) ? account.name : calendarOwnerEmail;

        for (Office365Event event : responseEventList) {

            // Deletion markers are handled before any field mapping, since they carry only an id.
            if ("deleted".equals(event.reason)) {
                String deletedEventId = office365DeletedEventId(event);
                if (!TextUtils.isEmpty(deletedEventId)) {
                    ops.deleteEvent(deletedEventId);
                }
                continue;
            }

            // Calculate attendee relationship and status from the info on the event
            AttendeeContentValueInfo attendeeInfo = getAttendeeContentValueInfo(event, organizerEmail);
            // These rows are also what Recipients.insertNewContacts scans for new contacts.
            List<ContentValues> attendeeValues = attendeeInfo.attendeeValues;

            // Update contact table with any new attendee info we've found
            Recipients.insertNewContacts(context, attendeeValues);

            // Calculate reminder from the info on the event
            // Office365 has a boolean for if a reminder is set or not, and a value for minutes
            // before event start to trigger
            List<ContentValues> reminderValues = getReminderContentValues(event);

            // selfAttendeeStatus is stored in SYNC_DATA3. Upsync later compares it with the local
            // status to detect RSVP changes.
            ContentValues eventValues = getEventContentValues(event, calendarId, attendeeInfo.selfAttendeeStatus);

            // A missing DTSTART reads as 0. That makes the age check below treat the event as very
            // old, and isValidEventValues would reject it anyway.
            long startTime = getAsLong(eventValues, CalendarContract.Events.DTSTART, 0);
            // Recurring means an RRULE was produced. Occurrences and exceptions never get one,
            // because only events with Recurrence set are given an RRULE.
            boolean isRecurring = !TextUtils.isEmpty(eventValues.getAsString(CalendarContract.Events.RRULE));

            // The id check comes after the value mapping, so an event without an id is still
            // logged by subject.
            if (TextUtils.isEmpty(event.Id)) {
                Log.w("Office365CalendarSvc", "Invalid event, no id " + event.Subject);
                continue;
            }

            // Exceptions stay even when cancelled, so the cancelled instance is kept as a row of
            // its own rather than removed.
            if (event.IsCancelled && !"Exception".equals(event.Type)) {
                // Cancelled events are deleted locally, except for exceptions, which are
                // updated like any other event
                ops.deleteEvent(event.Id);
                continue;
            }

            // if event is not recurring (single) skip locally if event start date is more than two years old
            if (!isRecurring && (System.currentTimeMillis() - startTime) > (DateUtils.DAY_IN_MILLIS * 730)) {
                // 730 days is 63072000000 ms. A one-off event that started 731 days ago is
                // skipped, while a recurring series of any age is kept.
                continue;
            }

            // The check rejects events with no start, an end before the start, no sync id, or a
            // series link without an original instance time.
            if (!isValidEventValues(eventValues)) {
                Log.w("Office365CalendarSvc", "Invalid event " + eventValues);
                continue;
            }

            // EXDATE is worked out from the instances the server did not return inside the current
            // window.
            if (isRecurring && occurrenceMap != null) {
                // Update EXDATE on recurring event from the occurrences returned by the server
                processRecurringEventExceptions(occurrenceMap, eventValues, windowStart, windowEnd);
            }

            // Writes the event together with its attendee and reminder rows in one batch, keyed by
            // the server id.
            ops.updateEvent(event.Id, eventValues, attendeeValues, reminderValues, null);
        }

        ops.apply();
    }

    /**
     * Lists every instance the RRULE yields inside the window, drops those the server reported as
     * occurrences or exception slots, and writes the rest as EXDATE. An instance missing from the
     * server is taken as deleted.
     */
    private static void processRecurringEventExceptions(Map<String, List<Long>> occurrenceMap,
                                                        ContentValues eventValues, Date windowStart, Date windowEnd) {
        List<Long> occurrences;
        // The key is the master's own id, matching the SeriesMasterId its occurrences were filed
        // under in addOccurrenceToMap.
        occurrences = occurrenceMap.get(eventValues.getAsString(CalendarContract.Events._SYNC_ID));
        if (occurrences == null) {
            // A master with no reported instances gets an empty list, so every expanded instance
            // in the window becomes an EXDATE.
            occurrences = Collections.emptyList();
        }
        // The merge below needs both lists ascending. This sorts the list stored in the map in
        // place.
        Collections.sort(occurrences);

        if(!TextUtils.isEmpty(eventValues.getAsString(CalendarContract.Events.RRULE))) {
            RecurrenceProcessor processor = new RecurrenceProcessor();
            // The set is built from the row values, so an RRULE and any EXDATE already in
            // eventValues both shape the expansion.
            RecurrenceSet recur = new RecurrenceSet(eventValues);
            // Expansion starts at DTSTART, read in the event's own zone so wall-clock rules such
            // as weekly on Monday land correctly.
            Time firstDateToGetRecurrencesFor = new Time(eventValues.getAsString(CalendarContract.Events.EVENT_TIMEZONE));
            firstDateToGetRecurrencesFor.set(getAsLong(eventValues, CalendarContract.Events.DTSTART, 0));
            try {
                // calculate the full list of recurring times so we can figure out our list
                long[] rawList = processor.expand(firstDateToGetRecurrencesFor, recur, windowStart.getTime(), windowEnd.getTime());
                List<Long> exceptions = new ArrayList<>();
                // Two-pointer merge over sorted lists. For example, expanded [1,2,3,4] against
                // reported [1,3,4] gives exceptions [2]. Each match consumes one reported entry,
                // so a duplicated reported time covers only one expanded instance.
                int knownExceptionsIdx = 0;
                for (long raw : rawList) {
                    while(knownExceptionsIdx < occurrences.size() && occurrences.get(knownExceptionsIdx) < raw) {
                        knownExceptionsIdx++;
                    }
                    // A reported time that is not exactly equal to an expanded millisecond counts
                    // as absent.
                    if(!(knownExceptionsIdx < occurrences.size() && occurrences.get(knownExceptionsIdx) == raw)) {
                        exceptions.add(raw);
                    } else {
                        // consume the matching occurrence
                        knownExceptionsIdx++;
                    }
                }
                Log.d("Office365CalendarSvc", "Processed recurrence set for: " + eventValues.getAsString(CalendarContract.Events._SYNC_ID) +
                        " found exceptions: " + NetworkUtil.sGson.toJson(exceptions));

                // With no exceptions this writes an empty string, which replaces any EXDATE
                // already in the values.
                String exDateString = generateExdate(exceptions);
                Log.d("Office365CalendarSvc", "EXDATE: " + exDateString);
                eventValues.put(CalendarContract.Events.EXDATE, exDateString);
            } catch (DateException e) {
                Log.e("Office365CalendarSvc", "Error processing event recurrence", e);
            }
        }
    }

    static ContentValues getCalendarContentValues(Account account, Office365Calendar cal) {
        // The color falls back to a choice seeded by the calendar id, so an unknown color name
        // still gives the same color on each run.
        int color = getAndroidColor(cal.Color, cal.Id);

        // If the owner of the calendar is not available set owner email to the
        // users email
        String calendarEmail = cal.Owner != null && !TextUtils.isEmpty(cal.Owner.Address)
                ? cal.Owner.Address : account.name;
        // The owner address is lowercased so it can be compared with attendee addresses, but the
        // account-name check below ignores case anyway.
        calendarEmail = calendarEmail.toLowerCase(Locale.US);

        int calendarAccessLevel;
        // The account's own calendars get owner access. Shared calendars get editor access only
        // when CanEdit is set, and read-only otherwise.
        if (calendarEmail.equalsIgnoreCase(account.name)) { // Full permissions for account owner
            calendarAccessLevel = CalendarContract.Calendars.CAL_ACCESS_OWNER;
        } else if (cal.CanEdit){ // Can edit if calendar was shared by another user
            calendarAccessLevel = CalendarContract.Calendars.CAL_ACCESS_EDITOR;
        } else { // Otherwise read only
            calendarAccessLevel = CalendarContract.Calendars.CAL_ACCESS_READ;
        }

        // Only alert reminders are allowed, matching getReminderContentValues, which only ever
        // builds METHOD_ALERT rows.
        String allowedReminders = String.valueOf(CalendarContract.Reminders.METHOD_ALERT);

        // IsDefaultCalendar drives three columns below: SYNC_EVENTS, VISIBLE and IS_PRIMARY.
        int selectedVal = cal.IsDefaultCalendar ? 1 : 0;

        // See CalendarContract.Calendars for description of these values
        ContentValues cv = new ContentValues();

        cv.put(CalendarContract.Calendars.ACCOUNT_NAME, account.name);
        cv.put(CalendarContract.Calendars.ACCOUNT_TYPE, account.type);

        cv.put(CalendarContract.Calendars.OWNER_ACCOUNT, calendarEmail);
        cv.put(CalendarContract.Calendars.NAME, cal.Name);
        cv.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, cal.Name);
        cv.put(CalendarContract.Calendars.CALENDAR_COLOR, color);
        cv.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, calendarAccessLevel);
        // _SYNC_ID carries the remote calendar id. Event sync loads local calendars keyed by it.
        cv.put(CalendarContract.Calendars._SYNC_ID, cal.Id);

        cv.put(CalendarContract.Calendars.ALLOWED_REMINDERS, allowedReminders);
        // The provider expects allowed values as a comma-separated list of the integer constants.
        cv.put(CalendarContract.Calendars.ALLOWED_AVAILABILITY, (CalendarContract.Attendees.AVAILABILITY_BUSY + "," + CalendarContract.Attendees.AVAILABILITY_FREE + "," + CalendarContract.Attendees.AVAILABILITY_TENTATIVE));
        cv.put(CalendarContract.Calendars.ALLOWED_ATTENDEE_TYPES, (CalendarContract.Attendees.TYPE_NONE + "," + CalendarContract.Attendees.TYPE_REQUIRED + "," + CalendarContract.Attendees.TYPE_OPTIONAL + "," + CalendarContract.Attendees.TYPE_RESOURCE));

        // Only the default calendar is synced and visible initially
        cv.put(CalendarContract.Calendars.SYNC_EVENTS, selectedVal);
        cv.put(CalendarContract.Calendars.VISIBLE, selectedVal);

        // Don't allow organizers to change the timezone of events
        cv.put(CalendarContract.Calendars.CAN_MODIFY_TIME_ZONE, 0);

        // Mark the default calendar as primary
        cv.put(CalendarContract.Calendars.IS_PRIMARY, String.valueOf(selectedVal));
        // A single reminder per event matches the server model, which has one on/off flag and one
        // lead time.
        cv.put(CalendarContract.Calendars.MAX_REMINDERS, 1);
        // Set to 0, so the organizer's own response on this calendar is not offered for change.
        cv.put(CalendarContract.Calendars.CAN_ORGANIZER_RESPOND, 0);

        return cv;
    }

    /**
     * Maps one server event to provider columns. Time zone sources are tried in order:
     * Start.TimeZone, OriginalStartTimeZone, the recurrence time zone, and finally an extended
     * property. Whatever is left, UTC included, ends up in EVENT_TIMEZONE.
     */
    static ContentValues getEventContentValues(Office365Event event, long calendarLocalId, int selfAttendeeStatus) {
        // -1 marks an unparsed time. A start still at -1 after the adjustments fails
        // isValidEventValues.
        long start = -1;
        long end = -1;
        TimeZone zone = TIME_ZONE_UTC;

        StringBuilder msg = new StringBuilder(50);

        if (event.Start != null && event.Start.DateTime != null) {
            // The DateTime text is parsed as UTC by appending "Z". Start.TimeZone only chooses the
            // zone stored with the event, not the instant.
            String start_utc = event.Start.getDateTime() + "Z";
            try {
                start = Utility.parseEmailDateTimeToMillis(start_utc);
            } catch (ParseException pe) {
                Log.w("Office365CalendarSvc", "Error parsing event.Start " + start_utc, pe);
            }

            if (event.Start.TimeZone != null) {
                zone = TimeZoneUtil.getTimeZoneFromWindowsName(event.Start.TimeZone);
                msg.append("Start.TimeZone: ").append(zone.getID()).append(' ');
            }
        }

        if (event.End != null && event.End.DateTime != null) {
            String end_utc = event.End.getDateTime() + "Z";
            try {
                end = Utility.parseEmailDateTimeToMillis(end_utc);
            } catch (ParseException pe) {
                Log.w("Office365CalendarSvc", "Error parsing event.End " + end_utc, pe);
            }
        }

        // Parsed as given, without adding "Z". It supplies a missing start and becomes
        // ORIGINAL_INSTANCE_TIME for occurrences.
        long originalStart = -1;
        if (event.OriginalStart != null) {
            try {
                originalStart = Utility.parseEmailDateTimeToMillis(event.OriginalStart);
            } catch (ParseException pe) {
                Log.w("Office365CalendarSvc", "Error parsing event.OriginalStart " + event.OriginalStart, pe);
            }
        }

        // Adjustments
        if (start == -1 && originalStart > 0) {
            // If above value for start not set use originalstart
            start = originalStart;
        }

        // A missing end defaults to 30 minutes, 1800000 ms, after start. If start is also -1 the
        // end becomes 1799999, and validation later rejects the event for its start.
        if (end <= 0) {
            // end time not set, so use 30 minutes after start
            end = start + (DateUtils.MINUTE_IN_MILLIS * 30);
        }

        String organizerEmail = null;

        if(event.Organizer != null && event.Organizer.EmailAddress != null && !TextUtils.isEmpty(event.Organizer.EmailAddress.Address)) {
            organizerEmail = event.Organizer.EmailAddress.Address;
        }

        // Two-stage mapping: WorkingElsewhere and Oof collapse to busy. Unknown and unrecognized
        // values leave -1, which the second switch turns into free.
        int calAvailability;
        if (event.ShowAs != null) {
            int value = -1;
            switch (event.ShowAs) {
                case "Busy":
                    value = CalendarContract.Attendees.AVAILABILITY_BUSY;
                    break;
                case "WorkingElsewhere":
                    value = CalendarContract.Attendees.AVAILABILITY_BUSY;
                    break;
                case "Oof":
                    value = CalendarContract.Attendees.AVAILABILITY_BUSY;
                    break;
                case "Tentative":
                    value = CalendarContract.Attendees.AVAILABILITY_TENTATIVE;
                    break;
                case "Free":
                    value = CalendarContract.Attendees.AVAILABILITY_FREE;
                    break;
                case "Unknown":
                    value = CalendarContract.Attendees.AVAILABILITY_FREE;
                    break;
            }
            switch (value) {
                case CalendarContract.Attendees.AVAILABILITY_BUSY:
                    calAvailability = CalendarContract.Reminders.AVAILABILITY_BUSY;
                    break;
                case CalendarContract.Attendees.AVAILABILITY_TENTATIVE:
                    calAvailability = CalendarContract.Reminders.AVAILABILITY_TENTATIVE;
                    break;
                default:
                    calAvailability = CalendarContract.Reminders.AVAILABILITY_FREE;
                    break;
            }
        } else {
            // Default free
            calAvailability = CalendarContract.Reminders.AVAILABILITY_FREE;
        }

        // OriginalStartTimeZone overrides Start.TimeZone when both are present.
        if (!TextUtils.isEmpty(event.OriginalStartTimeZone)) {
            zone = TimeZoneUtil.getTimeZoneFromWindowsName(event.OriginalStartTimeZone);
            msg.append("OriginalStartTimeZone: ").append(zone.getID()).append(' ');
        }

        // default to No repetition (null == RRULE is not included)
        String rrule = null;
        // The RRULE is built whenever a Recurrence object exists. getRRuleForO365Event reads both
        // Pattern and Range from it.
        if (event.Recurrence != null) {

            // Process RRule (recurrence params)
            rrule = getRRuleForO365Event(event);

            if (event.Recurrence.Range != null && !TextUtils.isEmpty(event.Recurrence.Range.RecurrenceTimeZone)) {
                // For series the recurrence zone wins over both start zones, so expansion uses the
                // series' wall-clock zone.
                zone = TimeZoneUtil.getTimeZoneFromWindowsName(event.Recurrence.Range.RecurrenceTimeZone);
                msg.append("RecurrenceTimeZone: ").append(zone.getID()).append(' ');
            }
        }

        // The fallback is checked only while the zone is still UTC, so it never overrides a zone
        // found earlier.
        if (zone.getID().equals("UTC") && event.SingleValueExtendedProperties != null && !event.SingleValueExtendedProperties.isEmpty()) {
            // Fall back to the timezone stored in the extended property
            for (Office365Event.SingleValueExtendedProperty extProp : event.SingleValueExtendedProperties) {
                if (extProp != null &&
                        "String {00062002-0000-0000-c000-000000000046} Id 0x8234".equalsIgnoreCase(extProp.PropertyId)) {
                    // When the standard lookup still gives UTC, the non-standard lookup is tried
                    // on the same value.
                    zone = TimeZoneUtil.getTimeZoneFromWindowsName(extProp.Value);
                    if (zone.getID().equals("UTC")) {
                        // use non-standard tz transform if tz is still UTC
                        zone = TimeZoneUtil.getTimeZoneFromNonStandardWindowsName(extProp.Value);
                    }
                    msg.append("ExtPropertyTimeZone: ").append(zone.getID());
                }
            }
        }

        // If we still don't have a time zone report an error so we can diagnose problem events
        if (zone.getID().equals("UTC")) {
            // A Throwable is thrown and caught at once so CrashLogger receives one with a stack
            // trace. The event is still stored with UTC.
            try {
                throw new Throwable("Office365 event timezone is UTC: " + msg.toString());
            } catch (Throwable t) {
                CrashLogger.reportException(t);
            }
        }

        int calAccess;
        // Unrecognized or missing sensitivity maps to the default access level, the same as
        // "Normal".
        if("Normal".equals(event.Sensitivity)) {
            calAccess = CalendarContract.Events.ACCESS_DEFAULT;
        } else if("Private".equals(event.Sensitivity)) {
            calAccess = CalendarContract.Events.ACCESS_PRIVATE;
        } else if("Confidential".equals(event.Sensitivity)) {
            calAccess = CalendarContract.Events.ACCESS_CONFIDENTIAL;
        } else {
            calAccess = CalendarContract.Events.ACCESS_DEFAULT;
        }

        // Determine event status
        int calEventStatus = event.IsCancelled ? CalendarContract.Events.STATUS_CANCELED : CalendarContract.Events.STATUS_CONFIRMED;

        // Empty strings are stored instead of null for location and description. Upsync wraps any
        // non-null description into a body object.
        String location = event.Location != null && event.Location.DisplayName != null ? event.Location.DisplayName : "";
        String description = event.Body != null && event.Body.Content != null ? event.Body.Content : "";

        ContentValues cv = new ContentValues();

        cv.put(CalendarContract.Events.CALENDAR_ID, calendarLocalId);
        // _SYNC_ID is the key for updates, deletions and EXDATE lookup.
        cv.put(CalendarContract.Events._SYNC_ID, event.Id);

        cv.put(CalendarContract.Events.HAS_ATTENDEE_DATA, 1);
        cv.put(CalendarContract.Events.STATUS, calEventStatus);
        cv.put(CalendarContract.Events.TITLE,  event.Subject != null ? event.Subject : "");
        cv.put(CalendarContract.Events.EVENT_LOCATION, location);
        cv.put(CalendarContract.Events.DESCRIPTION, description);

        cv.put(CalendarContract.Events.DTSTART, start);
        cv.put(CalendarContract.Events.DTEND, end);
        cv.put(CalendarContract.Events.ALL_DAY, event.IsAllDay ? 1 : 0);
        cv.put(CalendarContract.Events.EVENT_TIMEZONE, zone.getID());
        cv.put(CalendarContract.Events.AVAILABILITY, calAvailability);
        cv.put(CalendarContract.Events.ACCESS_LEVEL, calAccess);
        cv.put(CalendarContract.Events.HAS_ALARM, event.IsReminderOn ? 1 : 0);

        // Default to disable modification of properties from attendees
        cv.put(CalendarContract.Events.GUESTS_CAN_MODIFY, 0);
        cv.put(CalendarContract.Events.GUESTS_CAN_INVITE_OTHERS, 0);
        cv.put(CalendarContract.Events.GUESTS_CAN_SEE_GUESTS, 1);

        // The local user's attendance status, stored in the SYNC_DATA3 column
        cv.put(CalendarContract.Events.SYNC_DATA3, selfAttendeeStatus);

        if (organizerEmail != null) {
            cv.put(CalendarContract.Events.ORGANIZER, organizerEmail);
        }

        // DURATION is written only for series. An all-day span of 2 days gives "P2D", while a
        // timed hour gives 3600000 / 60000 = "P60M". Integer division drops any remainder, so 90
        // seconds becomes "P1M".
        if (!TextUtils.isEmpty(rrule)) {
            cv.put(CalendarContract.Events.RRULE, rrule);
            if (event.IsAllDay) {
                cv.put(CalendarContract.Events.DURATION, "P" + ((end - start) / DateUtils.DAY_IN_MILLIS) + "D");
            } else {
                cv.put(CalendarContract.Events.DURATION, "P" + ((end - start) / DateUtils.MINUTE_IN_MILLIS) + "M"); // Minutes
            }
        }

        // Links the instance row to its master row. originalStart stays -1 when OriginalStart was
        // missing or unparsable, and validation then rejects the row.
        if (!TextUtils.isEmpty(event.SeriesMasterId)) {
            // Link the occurrence to its series master event
            cv.put(CalendarContract.Events.ORIGINAL_SYNC_ID, event.SeriesMasterId);
            cv.put(CalendarContract.Events.ORIGINAL_INSTANCE_TIME, originalStart);
            cv.put(CalendarContract.Events.ORIGINAL_ALL_DAY, event.IsAllDay ? 1 : 0);
        }

        // The iCalUId is kept in SYNC_DATA2 only when present. Otherwise the column is left unset.
        if(event.iCalUId != null) {
            // Store the iCalUId in the local provider as data2
            cv.put(CalendarContract.Events.SYNC_DATA2, event.iCalUId);
        }

        return cv;
    }

    /**
     * Returns an empty list when the reminder is off, otherwise a single alert row with the
     * server's lead time in minutes.
     */
    static List<ContentValues> getReminderContentValues(Office365Event event) {
        List<ContentValues> values = new ArrayList<>();

        if (!event.IsReminderOn) {
            return values;
        }

        ContentValues reminder = new ContentValues();
        reminder.put(CalendarContract.Reminders.MINUTES, event.ReminderMinutesBeforeStart);
        reminder.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
        values.add(reminder);

        return values;
    }

    /**
     * The second argument is whichever address the caller treats as the local user: the calendar
     * owner, or the account name as a fallback. The result pairs the attendee rows with that
     * user's mapped status, which stays NONE if the user is absent.
     */
    static AttendeeContentValueInfo getAttendeeContentValueInfo(Office365Event event, String calendarOwnerEmail) {
        List<ContentValues> values = new ArrayList<>();
        int selfAttendeeStatus = CalendarContract.Attendees.ATTENDEE_STATUS_NONE;

        // Clean up event.Organizer
        String organizerEmail = null;
        if (event.Organizer != null && event.Organizer.EmailAddress != null && !TextUtils.isEmpty(event.Organizer.EmailAddress.Address)) {
            organizerEmail = event.Organizer.EmailAddress.Address;
        }

        // Clean up event.Attendees
        // Look for the local user in the attendees list and create attendee
        // records for each element of the list.
        boolean foundSelfAttendee = false;
        if (event.Attendees != null && !event.Attendees.isEmpty()) {
            for (Office365Event.Attendee attendee : event.Attendees) {

                // An attendee with no email object produces no row at all.
                if (attendee.EmailAddress == null) {
                    continue;
                }

                ContentValues attendeeValues = new ContentValues();

                if (!TextUtils.isEmpty(attendee.EmailAddress.Address)) {
                    attendeeValues.put(CalendarContract.Attendees.ATTENDEE_EMAIL, attendee.EmailAddress.Address);
                }

                if (!TextUtils.isEmpty(attendee.EmailAddress.Name)) {
                    attendeeValues.put(CalendarContract.Attendees.ATTENDEE_NAME, attendee.EmailAddress.Name);
                }

                // An attendee counts as organizer by a response of "Organizer" or by an address
                // matching the organizer, ignoring case. foundSelfAttendee is set only in this
                // case, and it suppresses the extra organizer row below.
                if((attendee.Status != null && "Organizer".equals(attendee.Status.Response)) ||
                        (!TextUtils.isEmpty(organizerEmail) && organizerEmail.equalsIgnoreCase(attendee.EmailAddress.Address))) {
                    attendeeValues.put(CalendarContract.Attendees.ATTENDEE_RELATIONSHIP,
                            CalendarContract.Attendees.RELATIONSHIP_ORGANIZER);
                    foundSelfAttendee = true;
                } else {
                    attendeeValues.put(CalendarContract.Attendees.ATTENDEE_RELATIONSHIP,
                            CalendarContract.Attendees.RELATIONSHIP_ATTENDEE);
                }

                // Any type other than Resource or Optional, null included, is stored as required.
                if ("Resource".equals(attendee.Type)) {
                    attendeeValues.put(CalendarContract.Attendees.ATTENDEE_TYPE,
                            CalendarContract.Attendees.TYPE_RESOURCE);
                } else if ("Optional".equals(attendee.Type)) {
                    attendeeValues.put(CalendarContract.Attendees.ATTENDEE_TYPE,
                            CalendarContract.Attendees.TYPE_OPTIONAL);
                } else {
                    attendeeValues.put(CalendarContract.Attendees.ATTENDEE_TYPE,
                            CalendarContract.Attendees.TYPE_REQUIRED);
                }

                String status = "None";
                boolean isCurrentUser = false;
                // For the local user the event-level ResponseStatus wins over the per-attendee
                // status. A response time equal to that constant string is read as not responded,
                // whatever Response says.
                if (!TextUtils.isEmpty(attendee.EmailAddress.Address) &&
                        attendee.EmailAddress.Address.equalsIgnoreCase(calendarOwnerEmail)) {
                    // Prefer ResponseStatus, but treat an unset response time as not responded
                    if(event.ResponseStatus != null) {
                        if(TextUtils.equals("0001-01-01T00:00:00Z", event.ResponseStatus.Time)) {
                            status = "NotResponded";
                        } else {
                            status = event.ResponseStatus.Response;
                        }
                    } else if(attendee.Status != null && attendee.Status.Response != null) {
                        status = attendee.Status.Response;
                    }

                    isCurrentUser = true;
                } else if (attendee.Status != null && attendee.Status.Response != null) {
                    status = attendee.Status.Response;
                }

                // Unmatched strings, including "None", stay ATTENDEE_STATUS_NONE. "Organizer" is
                // treated as accepted.
                int prefStatus = CalendarContract.Attendees.ATTENDEE_STATUS_NONE;
                if ("NotResponded".equals(status)) {
                    prefStatus = CalendarContract.Attendees.ATTENDEE_STATUS_INVITED;
                } else if ("Accepted".equals(status)) {
                    prefStatus = CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED;
                } else if ("TentativelyAccepted".equals(status)) {
                    prefStatus = CalendarContract.Attendees.ATTENDEE_STATUS_TENTATIVE;
                } else if ("Declined".equals(status)) {
                    prefStatus = CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED;
                } else if ("Organizer".equals(status)) {
                    prefStatus = CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED;
                }

                attendeeValues.put(CalendarContract.Attendees.ATTENDEE_STATUS, prefStatus);

                if (isCurrentUser) {
                    // When several attendee rows match the user's address, the last one decides
                    // the status.
                    selfAttendeeStatus = prefStatus;
                }

                values.add(attendeeValues);
            }
        }

        // Add the organizer as an attendee entry if it wasn't found in the attendee list
        if (!foundSelfAttendee && event.Organizer != null && event.Organizer.EmailAddress != null) {
            ContentValues attendeeValues = new ContentValues();

            if (!TextUtils.isEmpty(event.Organizer.EmailAddress.Address)) {
                attendeeValues.put(CalendarContract.Attendees.ATTENDEE_EMAIL, event.Organizer.EmailAddress.Address);
            }

            if (!TextUtils.isEmpty(event.Organizer.EmailAddress.Name)) {
                attendeeValues.put(CalendarContract.Attendees.ATTENDEE_NAME, event.Organizer.EmailAddress.Name);
            }

            attendeeValues.put(CalendarContract.Attendees.ATTENDEE_RELATIONSHIP, CalendarContract.Attendees.RELATIONSHIP_ORGANIZER);
            attendeeValues.put(CalendarContract.Attendees.ATTENDEE_TYPE, CalendarContract.Attendees.TYPE_REQUIRED);
            attendeeValues.put(CalendarContract.Attendees.ATTENDEE_STATUS, CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED);

            // Update selfAttendeeStatus, if organizer is current user
            if (TextUtils.equals(event.Organizer.EmailAddress.Address, calendarOwnerEmail)) {
                selfAttendeeStatus = CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED;
            }

            values.add(attendeeValues);
        }

        return new AttendeeContentValueInfo(values, selfAttendeeStatus);
    }

    /**
     * Gatekeeper before writing a row. For example, start 1000 with end 500 fails, and start 0
     * fails whatever the end is.
     */
    static boolean isValidEventValues(ContentValues eventValues) {
        long startTime = getAsLong(eventValues, CalendarContract.Events.DTSTART, 0);
        long endTime = getAsLong(eventValues, CalendarContract.Events.DTEND, 0);

        // do not insert into CalendarProvider if start date not set
        if (startTime <= 0) {
            return false;
        }

        // end must be greater or equal to start
        if (startTime > endTime) {
            return false;
        }

        // do not insert into CalendarProvider if event has no _sync_id.
        String _syncId = eventValues.getAsString(CalendarContract.Events._SYNC_ID);
        if (TextUtils.isEmpty(_syncId)) {
            return false;
        }

        // occurrences linked to a series must have an original instance time
        return !eventValues.containsKey(CalendarContract.Events.ORIGINAL_SYNC_ID) ||
                getAsLong(eventValues, CalendarContract.Events.ORIGINAL_INSTANCE_TIME, 0) > 0;
    }

    /**
     * An absent or null value returns the default.
     */
    private static boolean getAsBoolean(ContentValues values, String key, boolean defaultValue) {
        final Boolean value;
        value = values.getAsBoolean(key);
        return value != null ? value : defaultValue;
    }

    /**
     * An absent or null value, and 0, read as false. Any other integer reads as true.
     */
    public static boolean getIntegerValueAsBoolean (ContentValues values, String key) {
        Integer value = values.getAsInteger (key);
        return value != null && value != 0;
    }

    /**
     * getAsInteger returns null for a missing key, so the default applies then.
     */
    private static int getAsInt(ContentValues values, String key, int defaultValue) {
        final Integer value;
        value = values.getAsInteger(key);
        return value != null ? value : defaultValue;
    }

    /**
     * Used wherever a time may be missing. For example, DTSTART falls back to 0 here and is then
     * rejected downstream.
     */
    private static long getAsLong( ContentValues values, String key, long defaultValue) {
        final Long value;
        value = values.getAsLong(key);
        return value != null ? value : defaultValue;
    }

    /**
     * A date-only format for EndDate and StartDate. The zone given decides which calendar day an
     * instant falls on.
     */
    static SimpleDateFormat getAllDayDateFormat(TimeZone zone) {
        if (sAllDayFormat == null) {
            // yyyy-MM-dd - 2014-10-08
            sAllDayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        }
        sAllDayFormat.setTimeZone(zone);
        return sAllDayFormat;
    }

    /**
     * The pattern ends in a literal 'Z' and adds no offset, so the text is UTC only when the zone
     * passed is UTC, as it is at every call here.
     */
    private static SimpleDateFormat getRecurrenceEndDateFormat(TimeZone zone) {
        if (sRecurrenceEndDateFormat == null) {
            // The "yyyyMMdd'T'HHmmss'Z'" is the format followed by UNTIL element.
            // It is used in recur-rule like "RRULE=FREQ=WEEKLY;UNTIL=yyyyMMdd'T'HHmmss'Z'".
            // See RFC5545 3.3.10 for recurrence rule
            sRecurrenceEndDateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
        }
        sRecurrenceEndDateFormat.setTimeZone(zone);
        return sRecurrenceEndDateFormat;
    }

    /**
     * Builds RRULE text from the server's pattern and range. Relative monthly and yearly types
     * become BYDAY rules with an ordinal, and Absolute types rely on DTSTART for the day. An
     * unrecognized pattern type adds no FREQ, so the text then begins with any ";INTERVAL" or
     * ";BYDAY" part.
     */
    public static synchronized String getRRuleForO365Event(Office365Event event) {
        String rruleStr = "";

        Office365Event.RecurrencePattern pattern = event.Recurrence.Pattern;
        Office365Event.RecurrenceRange range = event.Recurrence.Range;

        if ("Daily".equals(pattern.Type)) {
            rruleStr += "FREQ=DAILY";
        } else if ("Weekly".equals(pattern.Type)) {
            rruleStr += "FREQ=WEEKLY";
        } else if ("AbsoluteMonthly".equals(pattern.Type)) {
            rruleStr += "FREQ=MONTHLY";
        } else if ("RelativeMonthly".equals(pattern.Type)) {
            rruleStr += "FREQ=MONTHLY";
        } else if ("AbsoluteYearly".equals(pattern.Type)) {
            rruleStr += "FREQ=YEARLY";
        } else if ("RelativeYearly".equals(pattern.Type)) {
            rruleStr += "FREQ=YEARLY";
        }

        // Process recurrence interval --------------------
        if (pattern.Interval > 1) {
            rruleStr += ";INTERVAL=" + pattern.Interval;
        }


        // Weekly days are cut to their first two letters and uppercased. For example, Monday and
        // Wednesday give ";BYDAY=MO,WE".
        if ("Weekly".equals(pattern.Type) && pattern.DaysOfWeek != null && pattern.DaysOfWeek.size() > 0) {
            boolean first = true;
            rruleStr += ";BYDAY=";
            for (String byDay : pattern.DaysOfWeek) {
                if (first) {
                    first = false;
                } else {
                    rruleStr += ",";

                }

                rruleStr += byDay.substring(0, 2).toUpperCase();
            }

        } else if ("RelativeMonthly".equals(pattern.Type)) {
            int ordinal = 0;
            // An unknown or null Index gives ordinal 0, so Index null with Tuesday would produce
            // "0TU".
            if (WEEKLY_RELATIVE_RECURRENCE_OFFICE_TO_RFC.containsKey(pattern.Index)) {
                ordinal = WEEKLY_RELATIVE_RECURRENCE_OFFICE_TO_RFC.get(pattern.Index);
            }

            if (!pattern.DaysOfWeek.isEmpty()) {
                // Only the first day of the list is used. For example, Index "Last" with Friday
                // gives ";BYDAY=-1FR".
                rruleStr += ";BYDAY=" + ordinal + pattern.DaysOfWeek.get(0).substring(0, 2).toUpperCase();
            }
        } else if ("RelativeYearly".equals(pattern.Type)) {

            // BYMONTH comes before BYDAY. A month of 0 means unset and is left out.
            if (pattern.Month != 0) {
                rruleStr += ";BYMONTH=" + pattern.Month;
            }

            int ordinal = 0;
            if (WEEKLY_RELATIVE_RECURRENCE_OFFICE_TO_RFC.containsKey(pattern.Index)) {
                ordinal = WEEKLY_RELATIVE_RECURRENCE_OFFICE_TO_RFC.get(pattern.Index);
            }

            if (!pattern.DaysOfWeek.isEmpty()) {
                rruleStr += ";BYDAY=" + ordinal + pattern.DaysOfWeek.get(0).substring(0, 2).toUpperCase();
            }

        }

        // A count wins over an end date. A count of 0 or less adds no limit at all.
        if("Numbered".equals(range.Type) && range.NumberOfOccurrences > 0) {

            rruleStr += ";COUNT=" + range.NumberOfOccurrences;
        } else if("EndDate".equals(range.Type) && range.EndDate != null) {

            TimeZone timeZone = !TextUtils.isEmpty(range.RecurrenceTimeZone)
                    ? TimeZoneUtil.getTimeZoneFromWindowsName(range.RecurrenceTimeZone)
                    : TIME_ZONE_UTC;
            // The end date is read as midnight in the recurrence zone. UNTIL is then always
            // written in UTC.
            SimpleDateFormat allDayDateFormat = getAllDayDateFormat(timeZone);

            SimpleDateFormat recurrenceEndDateFormat = getRecurrenceEndDateFormat(TIME_ZONE_UTC);

            try {
                Date recurEnd = allDayDateFormat.parse(range.EndDate);

                // Set the time to one minute before midnight
                if (!event.IsAllDay) {
                    // For timed events the end is moved to 23:59 of that day in the recurrence
                    // time zone, and UNTIL is written as that instant in UTC. Instances starting
                    // later that day fall outside the rule.
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeZone(timeZone);
                    cal.setTime(recurEnd);

                    cal.set(Calendar.HOUR_OF_DAY, 23);
                    cal.set(Calendar.MINUTE, 59);

                    recurEnd = cal.getTime();
                }

                // For example, in a zone at UTC+2 a timed series ending on day D becomes 23:59
                // local, which is 21:59 UTC on D. An all-day series keeps local midnight, which is
                // 22:00 UTC on the day before D.
                String endDateFmtStr = recurrenceEndDateFormat.format(recurEnd);
                rruleStr += ";UNTIL=" + endDateFmtStr;
            } catch (ParseException e) {
                // If the date cannot be parsed, UNTIL is left out, so the series has no end.
                Log.w("Office365CalendarSvc", "Error parsing recurrence.EndDate " + range.EndDate, e);
            }
        }

        return rruleStr;
    }

    /**
     * The reverse of the status mapping used on download. Any other status, and "Organizer", has
     * no entry, and null is returned.
     */
    static String getOffice365ResponseStatus(int type) {
        String attendeeResponse = null;
        switch (type) {
            case CalendarContract.Attendees.ATTENDEE_STATUS_NONE:
                attendeeResponse = "None";
                break;
            case CalendarContract.Attendees.ATTENDEE_STATUS_INVITED:
                attendeeResponse = "NotResponded";
                break;
            case CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED:
                attendeeResponse = "Accepted";
                break;
            case CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED:
                attendeeResponse = "Declined";
                break;
            case CalendarContract.Attendees.ATTENDEE_STATUS_TENTATIVE:
                attendeeResponse = "TentativelyAccepted";
                break;
        }

        return attendeeResponse;
    }

    /**
     * Unknown names get a color from the seed's hash. The loop runs at most once, since the
     * remainder is never below -length. For example, a hash remainder of -7 with 9 colors gives
     * index 2.
     */
    private static int getAndroidColor(String office365color, String seed) {
        int color;

        // Unrecognized calendar color, so use its ID to assign one
        if (CALENDAR_COLOR_MAP.containsKey(office365color)) {
            color = CALENDAR_COLOR_MAP.get(office365color);
        } else {
            // Modulo of hash code to scale id number to size of
            // colors list to get a color
            int index = seed.hashCode() % CALENDAR_COLOR_ARRAY.length;

            // Ensure the modulo portion is positive
            while (index < 0) {
                index += CALENDAR_COLOR_ARRAY.length;
            }
            color = CALENDAR_COLOR_ARRAY[index];
        }
        return color;
    }

    /**
     * The parameter named account is a store, and it supplies both the Android account and the
     * context. Each dirty row becomes one delete, add, RSVP or edit call. Success clears or
     * removes the row through clearDirtyFlag, and API failures are handled per row according to
     * their status code.
     */
    private static void upsyncDirtyEventsForCalendar(Office365Store account, String remoteCalendarId,
                                                     long calendarId) throws MessagingException {

        Account emailAccount = account.getAccountManagerAccount();

        Uri uri = buildEventUri(emailAccount, null);
        ContentResolver cr = account.getContext().getContentResolver();

        // The sync-adapter URI is used, so rows flagged DELETED are returned as well as edited and
        // new ones.
        Cursor c = cr.query(uri, null, CalendarContract.Events.DIRTY + " =1 AND " + CalendarContract.Events.CALENDAR_ID + " =?", new String[]{String.valueOf(calendarId)}, null);
        if (c == null) {
            return;
        }

        // The entity iterator yields each event together with its attendee and reminder sub-rows,
        // which office365EventFromEntity reads.
        EntityIterator iterator = CalendarContract.EventsEntity.newEntityIterator(c, cr);

        Office365CalendarApi api = new Office365CalendarApi(account);

        // If there are no attendees/organizer just use the email account user
        String calendarOwnerEmail = getCalendarOwnerEmail(account.getContext(), calendarId);
        // This address decides which attendee row is the local user and fills a missing organizer.
        String organizerEmail = TextUtils.isEmpty(calendarOwnerEmail) ? emailAccount.name : calendarOwnerEmail;

        while (iterator.hasNext()) {
            Entity entity = iterator.next();
            ContentValues entityValues = entity.getEntityValues();

            Office365EventInfo eventInfo = office365EventFromEntity(account, entity, organizerEmail);
            Office365Event local = eventInfo.event;
            int eventAttendeeStatus = eventInfo.currentSelfAttendeeStatus;

            // -1 means no status has been cached, so any known current status differs and can
            // produce an RSVP.
            int cachedAttendeeStatus = getAsInt(entityValues, CalendarContract.Events.SYNC_DATA3, -1);

            boolean deleteIntent = getAsBoolean(entityValues, CalendarContract.EventsEntity.DELETED, false);

            // A cancelled occurrence of a series is treated as a delete
            if (!TextUtils.isEmpty(local.SeriesMasterId)) {
                // A cancelled local instance of a series is sent as a delete of that instance, not
                // as an edit.
                deleteIntent |= local.IsCancelled;
            }

            // A row with no sync id and no master link is new and will be created on the server.
            boolean insertEvent = TextUtils.isEmpty(local.Id) && TextUtils.isEmpty(local.SeriesMasterId);
            boolean hasRecurrence = local.Recurrence != null;
            String remoteEventId = local.Id;

            // -1 means the row had no _ID. clearDirtyFlag and restoreEventFromServer both return
            // early in that case.
            long localEventId = getAsLong(entityValues, CalendarContract.Events._ID, -1);

            // Keep the original id so exceptions of a deleted series can be removed
            String originalEventId = local.Id;
            // This label only appears in log and crash messages. It switches to "rsvp" below when
            // a response change is found.
            String action = deleteIntent ? "delete" : insertEvent ? "add" : "edit";

            Office365Event originalEventFromServer = null;

            try {
                if (!insertEvent) {
                    // For a single occurrence of a series, fetch that occurrence from the server.
                    // If the local attendance status differs we'll send an Rsvp instead of update.
                    originalEventFromServer = getOriginalEvent(entityValues, local, api);
                    if (originalEventFromServer != null) {
                        // Found this particular occurrence, so update the id for processing
                        remoteEventId = originalEventFromServer.Id;
                    }

                    // No instance was found on the server, so the local row is deleted without a
                    // replacement and no API call is made.
                    if (originalEventFromServer == null) {
                        // The occurrence no longer exists on the server, so drop the local copy
                        restoreEventFromServer(account, cr, calendarId, localEventId, null);
                        continue;
                    }

                    if(TextUtils.isEmpty(remoteEventId)) {
                        // This IOException reaches the outer handler, which closes the iterator
                        // and aborts the whole upsync.
                        throw new IOException("remoteEventId is null or empty");
                    }
                }

                // Checked before the id is cleared. For inserts the server copy is null, so no
                // RSVP is produced.
                String rsvpChange = getRsvpChange(originalEventFromServer, local,
                        cachedAttendeeStatus, eventAttendeeStatus);

                // Clear id for any update operations
                local.Id = null;

                if (rsvpChange != null) {
                    action = "rsvp";
                }

                if (deleteIntent) {
                    // A delete uses the resolved instance id, so deleting one occurrence removes
                    // only that instance on the server.
                    api.deleteEvent(remoteEventId);
                } else if(insertEvent) {
                    // The id returned by the add call becomes the row's sync id. A null id leaves
                    // the row dirty.
                    remoteEventId = api.addEvent(remoteCalendarId, local);
                } else if(rsvpChange != null) {
                    api.rsvpEvent(remoteEventId, rsvpChange);

                    // Reminder time and visibility flags that may have been changed locally
                    // go as a separate subsequent update call.
                    // LIMITATION: Other locally-made changes to the event will not be upsynced
                    Office365Event onlyEventAttributes = new Office365Event();
                    onlyEventAttributes.ReminderMinutesBeforeStart = local.ReminderMinutesBeforeStart;
                    onlyEventAttributes.IsReminderOn = local.IsReminderOn;
                    onlyEventAttributes.Sensitivity = local.Sensitivity;
                    api.editEvent(remoteEventId, onlyEventAttributes);
                } else {
                    // A plain edit sends the whole local event with its id cleared. The target
                    // comes only from remoteEventId.
                    api.editEvent(remoteEventId, local);
                }

                // Rows of a deleted series also have their local exceptions removed, matched by
                // the original sync id.
                clearDirtyFlag(emailAccount, cr, deleteIntent, localEventId, remoteEventId, hasRecurrence, originalEventId);
            } catch (Office365ApiException e) {
                // 403 and 410 restore the server copy and only log a warning. A 404 restores
                // nothing and clears nothing, so the event stays dirty. A 429 or 5xx also leaves
                // the event dirty for a later run. Any other code restores
                // and is reported. No API error stops the loop; an IOException ends the whole run
                // after closing the iterator.
                int responseCode = e.getResponseCode();
                boolean removeIntent = responseCode == 403;
                boolean clearIntent = responseCode == 404;
                boolean goneIntent = responseCode == 410;
                // Any 5xx counts as a retry, as does 429. These rows stay dirty with nothing
                // restored.
                boolean retryIntent = responseCode == 429 || responseCode >= 500;

                if (retryIntent) {
                    Log.w("Office365CalendarSvc", "Deferred calendar event " + action + " (" + responseCode + ")", e);
                } else if (!removeIntent && !clearIntent && !goneIntent) {
                    restoreEventFromServer(account, cr, calendarId, localEventId, originalEventFromServer);

                    Log.e("Office365CalendarSvc", "Error in calendar event " + action + " (" + responseCode + ")", e);
                    CrashLogger.log("Error in calendar event " + action + " (" + responseCode + ")");
                    CrashLogger.reportException(e);
                } else if (!clearIntent) {
                    restoreEventFromServer(account, cr, calendarId, localEventId, originalEventFromServer);
                    Log.w("Office365CalendarSvc", "Aborted calendar event " + action, e);
                }

            } catch (IOException e) {
                // The iterator wraps the provider cursor, so it is closed before the exception
                // ends the loop.
                iterator.close();
                throw new MessagingException(MessagingException.IOERROR,"Error in calendar event " + action, e);
            }
        }
        iterator.close();
    }

    /**
     * Rebuilds a server event object from a provider row and its sub-rows for upload. The returned
     * info also carries the local user's attendee status, which is -1 when the user has no
     * attendee row.
     */
    private static Office365EventInfo office365EventFromEntity(Office365Store store, Entity entity, String calendarOwnerEmail) {

        Office365Event event = new Office365Event();
        ContentValues entityValues = entity.getEntityValues();

        // A null sync id marks a row that was never uploaded.
        event.Id = entityValues.getAsString(CalendarContract.Events._SYNC_ID);
        event.Subject = entityValues.getAsString(CalendarContract.Events.TITLE);

        String eventLocation = entityValues.getAsString(CalendarContract.Events.EVENT_LOCATION);
        if (eventLocation != null) {
            event.Location = new Office365Event.Location();
            event.Location.DisplayName = eventLocation;
        }

        String eventDescription = entityValues.getAsString(CalendarContract.Events.DESCRIPTION);
        if (eventDescription != null) {
            event.Body = new Office365Message.BodyData();
            event.Body.Content = eventDescription;
            // HTML is detected only by a leading "<html>". Anything else is sent as Text.
            event.Body.ContentType = eventDescription.startsWith("<html>") ? "HTML" : "Text";
        }

        TimeZone timeZone;

        event.IsAllDay = getIntegerValueAsBoolean(entityValues, CalendarContract.Events.ALL_DAY);
        // All-day rows default to UTC and timed rows to the device zone. A non-empty
        // EVENT_TIMEZONE then overrides either one.
        if (event.IsAllDay) {
            timeZone = TimeZone.getTimeZone("UTC");
        } else {
            timeZone = TimeZone.getDefault();
        }

        // The event's own timezone takes precedence when set
        String eventTimezone = entityValues.getAsString(CalendarContract.Events.EVENT_TIMEZONE);
        if(!TextUtils.isEmpty(eventTimezone)) {
            timeZone = TimeZone.getTimeZone(eventTimezone);
        }

        // Writes wall-clock time in the chosen zone with no offset. The zone goes separately in
        // the Start and End TimeZone fields.
        SimpleDateFormat dtSdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        dtSdf.setTimeZone(timeZone);

        long start = getAsLong(entityValues, CalendarContract.Events.DTSTART, 0);
        // A missing DTEND defaults to one hour after start, unless a DURATION is present. For
        // example, "P1D" adds 86400000 ms.
        long end = getAsLong(entityValues, CalendarContract.Events.DTEND, start + DateUtils.HOUR_IN_MILLIS);

        // Get the event end time from duration if end is missing.
        if (!entityValues.containsKey(CalendarContract.Events.DTEND) && entityValues.containsKey(CalendarContract.Events.DURATION)) {
            try {
                Duration duration = new Duration();
                duration.parse(entityValues.getAsString(CalendarContract.Events.DURATION));
                end = start + duration.getMillis();
            } catch (DateException e) {
                Log.w("Office365CalendarSvc", "Error parsing Events.Duration " + entityValues.getAsString(CalendarContract.Events.DURATION));
            }
        }

        event.Start = new Office365Event.DateTimeTimeZone();
        event.Start.DateTime = dtSdf.format(start);

        event.End = new Office365Event.DateTimeTimeZone();
        event.End.DateTime = dtSdf.format(end);

        // All day events are sent with the device timezone
        if (event.IsAllDay) {
            event.Start.TimeZone = TimeZone.getDefault().getID();
            event.End.TimeZone = TimeZone.getDefault().getID();
        } else {
            event.Start.TimeZone = timeZone.getID();
            event.End.TimeZone = timeZone.getID();
        }

        // A missing status counts as confirmed, so only an explicit canceled status sets
        // IsCancelled.
        int status = getAsInt(entityValues, CalendarContract.Events.STATUS, CalendarContract.Events.STATUS_CONFIRMED);
        if (status == CalendarContract.Events.STATUS_CANCELED) {
            event.IsCancelled = true;
        } else {
            event.IsCancelled = false;
        }

        // Set only on occurrences of a series; links back to the series master event
        event.SeriesMasterId = entityValues.getAsString(CalendarContract.Events.ORIGINAL_SYNC_ID);

        // Sensitivity
        int accessLevel = getAsInt(entityValues, CalendarContract.Events.ACCESS_LEVEL,
                CalendarContract.Events.ACCESS_DEFAULT);
        // Default and public access both map to "Normal", so confidential and private are the only
        // levels sent as such.
        String Sensitivity;
        switch (accessLevel) {
            case CalendarContract.Events.ACCESS_CONFIDENTIAL:
                Sensitivity = "Confidential";
                break;
            case CalendarContract.Events.ACCESS_PRIVATE:
                Sensitivity = "Private";
                break;
            default:
                Sensitivity = "Normal";
                break;
        }
        event.Sensitivity = Sensitivity;

        // A missing availability means free for all-day rows and busy for timed rows. A stored
        // value wins over either default.
        int calAvailability = getAsInt(entityValues, CalendarContract.Events.AVAILABILITY,
                event.IsAllDay ?
                        CalendarContract.Events.AVAILABILITY_FREE : CalendarContract.Events.AVAILABILITY_BUSY);
        switch (calAvailability) {
            case CalendarContract.Events.AVAILABILITY_BUSY:
                event.ShowAs = "Busy";
                break;
            case CalendarContract.Events.AVAILABILITY_TENTATIVE:
                event.ShowAs = "Tentative";
                break;
            default:
                event.ShowAs = "Free";
                break;
        }

        // Cancelled events always show as free, whatever availability was stored.
        if (event.IsCancelled) {
            event.ShowAs = "Free";
        }

        // Only the first complete reminder is sent. Without one, IsReminderOn keeps the object's
        // default value.
        Integer minutes = office365ReminderFromContentValues(entity.getSubValues());
        if (minutes != null) {
            event.IsReminderOn = true;
            event.ReminderMinutesBeforeStart = minutes;
        }

        AttendeeInfo attendeeInfo = office365AttendeesFromContentValues(entity.getSubValues(), calendarOwnerEmail);

        int eventAttendeeStatus = attendeeInfo.currentSelfAttendeeStatus;
        event.Attendees = attendeeInfo.attendees;

        // The organizer is never null. When no row is marked organizer, the owner's address is
        // used.
        event.Organizer = office365OrganizerFromContentValues(entity.getSubValues(), calendarOwnerEmail);

        if(event.Organizer != null && event.Organizer.EmailAddress != null && !TextUtils.isEmpty(event.Organizer.EmailAddress.Address)) {
            event.Organizer.EmailAddress.Address.equalsIgnoreCase(calendarOwnerEmail);
        }

        if (!TextUtils.isEmpty(entityValues.getAsString(CalendarContract.Events.RRULE))) {
            // Built only from a non-empty RRULE. The conversion returns null if the rule has no
            // FREQ.
            event.Recurrence = office365RecurrenceFromContentValues(entityValues, timeZone, start);
        }

        return new Office365EventInfo(event, eventAttendeeStatus);
    }

    /**
     * Returns the first attendee sub-row marked as organizer. Otherwise it returns an object
     * holding only calendarOwnerEmail as the address, with no name.
     */
    private static Office365Message.SingleEmailData office365OrganizerFromContentValues(List<Entity.NamedContentValues> subValues, String calendarOwnerEmail) {
        Office365Message.SingleEmailData organizer = new Office365Message.SingleEmailData();
        organizer.EmailAddress = new Office365Message.EmailData();

        if (subValues != null && !subValues.isEmpty()) {

            for (Entity.NamedContentValues subs : subValues) {
                Uri subUri = subs.uri;
                ContentValues subValue = subs.values;
                // Reminder sub-rows share the list, so only rows under the attendees URI are
                // considered.
                if (!subUri.equals(CalendarContract.Attendees.CONTENT_URI)) {
                    continue;
                }
                if (getAsInt(subValue, CalendarContract.Attendees.ATTENDEE_RELATIONSHIP, CalendarContract.Attendees.RELATIONSHIP_ATTENDEE) == CalendarContract.Attendees.RELATIONSHIP_ORGANIZER) {
                    organizer.EmailAddress.Address = subValue.getAsString(CalendarContract.Attendees.ATTENDEE_EMAIL);
                    organizer.EmailAddress.Name = subValue.getAsString(CalendarContract.Attendees.ATTENDEE_NAME);
                    return organizer;
                }
           }
        }

        // Use the current user's address if the organizer slot isn't filled
        organizer.EmailAddress.Address = calendarOwnerEmail;

        return organizer;
    }

    /**
     * Converts the attendee sub-rows other than the organizer into server attendees. It also
     * records the local user's status, matched by address ignoring case, as -1 when absent.
     */
    private static AttendeeInfo office365AttendeesFromContentValues(List<Entity.NamedContentValues> subValues, String calendarOwnerEmail) {
        List<Office365Event.Attendee> attendees = new ArrayList<>();
        int eventAttendeeStatus = -1;

        if (subValues != null && !subValues.isEmpty()) {

            for (Entity.NamedContentValues subs : subValues) {
                Uri subUri = subs.uri;
                ContentValues subValue = subs.values;
                if (!subUri.equals(CalendarContract.Attendees.CONTENT_URI)) {
                    continue;
                }

                if (getAsInt(subValue, CalendarContract.Attendees.ATTENDEE_RELATIONSHIP, CalendarContract.Attendees.RELATIONSHIP_ATTENDEE) == CalendarContract.Attendees.RELATIONSHIP_ORGANIZER) {
                    continue; // skip the organizer -- this is handled separately
                }

                int status = getAsInt(subValue, CalendarContract.Attendees.ATTENDEE_STATUS, CalendarContract.Attendees.ATTENDEE_STATUS_NONE);

                // Statuses with no server string, such as an unknown code, produce a null
                // Response.
                String respStatus = getOffice365ResponseStatus(status);

                int attendeeType = getAsInt(subValue, CalendarContract.Attendees.ATTENDEE_TYPE, CalendarContract.Attendees.TYPE_REQUIRED);

                String type;
                switch (attendeeType) {
                    case CalendarContract.Attendees.TYPE_OPTIONAL:
                        type = "Optional";
                        break;
                    case CalendarContract.Attendees.TYPE_RESOURCE:
                        type = "Resource";
                        break;
                    default:
                        type = "Required";
                }

                String email = subValue.getAsString(CalendarContract.Attendees.ATTENDEE_EMAIL);
                // Called with calendarOwnerEmail first, and every caller here passes a non-null
                // address because it falls back to the account name. A row with a null email
                // matches nothing.
                if (calendarOwnerEmail.equalsIgnoreCase(email)) {
                    eventAttendeeStatus = status;
                }

                Office365Event.Attendee attendee = new Office365Event.Attendee();
                attendee.EmailAddress = new Office365Message.EmailData();
                attendee.EmailAddress.Address = email;
                attendee.EmailAddress.Name = subValue.getAsString(CalendarContract.Attendees.ATTENDEE_NAME);
                attendee.Status = new Office365Event.AttendeeStatus();
                attendee.Status.Response = respStatus;
                attendee.Type = type;
                attendees.add(attendee);
            }
        }

        return new AttendeeInfo(attendees, eventAttendeeStatus);
    }

    /**
     * Returns the minutes of the first reminder row that has both MINUTES and METHOD, or null when
     * there is none.
     */
    private static Integer office365ReminderFromContentValues(List<Entity.NamedContentValues> subValues) {
        if (subValues != null && !subValues.isEmpty()) {

            for (Entity.NamedContentValues subs : subValues) {
                Uri subUri = subs.uri;
                ContentValues subValue = subs.values;
                if (!subUri.equals(CalendarContract.Reminders.CONTENT_URI)) {
                    continue;
                }

                if (subValue.containsKey(CalendarContract.Reminders.MINUTES) &&
                        subValue.containsKey(CalendarContract.Reminders.METHOD)) {
                    int minutes = getAsInt(subValue, CalendarContract.Reminders.MINUTES, 0);
                    return minutes;
                }
            }
        }

        return null;
    }

    /**
     * Formats each instant as yyyyMMdd'T'HHmmss'Z' in UTC and joins them with commas. An empty
     * list gives an empty string.
     */
    static String generateExdate(List<Long> recurrencesToExclude) {
        SimpleDateFormat df = getRecurrenceEndDateFormat(TIME_ZONE_UTC);
        Date myDate = new Date();
        StringBuilder sb = new StringBuilder();
        for (Long aLong : recurrencesToExclude) {
            myDate.setTime(aLong);
            sb.append(df.format(myDate));
            sb.append(",");
        }
        if (sb.length() > 0) {
            // Removes the trailing comma left after the last entry.
            sb.setLength(sb.length() - 1);
        }
        return sb.toString();
    }

    /**
     * Parses RRULE text back into a server recurrence. FREQ, INTERVAL, BYMONTH, BYDAY, COUNT and
     * UNTIL are read, and the rest is ignored. A BYDAY on a monthly or yearly rule turns it into
     * the Relative variant. Returns null when there is no FREQ.
     */
    static Office365Event.PatternedRecurrence office365RecurrenceFromContentValues(ContentValues cv, TimeZone timeZone,
                                                                                   long eventStartTime) {
        Office365Event.PatternedRecurrence recur = new Office365Event.PatternedRecurrence();
        recur.Pattern = new Office365Event.RecurrencePattern();

        String recurStr = cv.getAsString(CalendarContract.Events.RRULE);
        Properties props = new Properties();
        try {
            // Replacing semicolons with newlines turns each rule part into a Properties line. For
            // example, "FREQ=WEEKLY;BYDAY=MO,WE" loads FREQ=WEEKLY and BYDAY=MO,WE.
            String propsStr = recurStr.replace(";", "\n");
            props.load(new StringReader(propsStr));
        } catch (IOException e) {
            Log.w("Office365CalendarSvc", "Unable to load recurrence rule " + recurStr);
        }

        // Without FREQ, null is returned, and the uploaded event then carries no recurrence.
        if (props.get("FREQ") == null) {
            return null;
        }

        String freqVal = ((String) props.get("FREQ")).toUpperCase();
        switch (freqVal) {
            case "DAILY":
                recur.Pattern.Type = "Daily";
                break;
            case "WEEKLY":
                recur.Pattern.Type = "Weekly";
                break;
            case "MONTHLY":
                recur.Pattern.Type = "AbsoluteMonthly";
                break;
            case "YEARLY":
                recur.Pattern.Type = "AbsoluteYearly";
                break;
            // An unrecognized frequency leaves Pattern.Type null, and the rest of the pattern is
            // still filled in.
            default:
                break;
        }

        if (props.containsKey("INTERVAL")) {
            recur.Pattern.Interval = Integer.parseInt((String) props.get("INTERVAL"));
        } else {
            // A missing INTERVAL is sent as 1, the RFC default.
            recur.Pattern.Interval = 1;
        }

        // Set month value for year recurrence types
        if (props.containsKey("BYMONTH")) {
            recur.Pattern.Month = Integer.valueOf((String) props.get("BYMONTH"));
        }

        if (props.containsKey("BYDAY")) {
            // BYDAY=2SU --> Relative monthly of the second sunday
            recur.Pattern.FirstDayOfWeek = "Sunday";
            recur.Pattern.DaysOfWeek = new ArrayList<>();

            String[] bydays = ((String) props.get("BYDAY")).split(",");
            for (String byday : bydays) {
                // Only monthly and yearly rules have ordinals stripped. For example, "2SU" sets
                // Index "Second" and leaves "SU", and "-1FR" sets "Last". A bare "SU" fails to
                // parse, is logged, and still adds Sunday. An ordinal such as -2 leaves Index
                // unset.
                if ("MONTHLY".equals(freqVal) || "YEARLY".equals(freqVal)) {
                    try {
                        Integer index = Integer.parseInt(byday.substring(0, byday.length() - 2));
                        byday = byday.substring(byday.length() - 2);
                        if (WEEKLY_RELATIVE_RECURRENCE_RFC_TO_OFFICE.containsKey(index)) {
                            recur.Pattern.Index = WEEKLY_RELATIVE_RECURRENCE_RFC_TO_OFFICE.get(index);
                        }
                    } catch(Exception ex) {
                        Log.w("Office365CalendarSvc", "Unable to parse ordinal from BYDAY=" + props.get("BYDAY"));
                    }
                }

                // Unknown day codes are dropped without a warning.
                switch (byday) {
                    case "MO":
                        recur.Pattern.DaysOfWeek.add("Monday");
                        break;
                    case "TU":
                        recur.Pattern.DaysOfWeek.add("Tuesday");
                        break;
                    case "WE":
                        recur.Pattern.DaysOfWeek.add("Wednesday");
                        break;
                    case "TH":
                        recur.Pattern.DaysOfWeek.add("Thursday");
                        break;
                    case "FR":
                        recur.Pattern.DaysOfWeek.add("Friday");
                        break;
                    case "SA":
                        recur.Pattern.DaysOfWeek.add("Saturday");
                        break;
                    case "SU":
                        recur.Pattern.DaysOfWeek.add("Sunday");
                        break;
                }
            }
        }

        // A monthly rule with any days becomes RelativeMonthly. Without days it stays
        // AbsoluteMonthly and takes its day from the start.
        if ("AbsoluteMonthly".equals(recur.Pattern.Type) && recur.Pattern.DaysOfWeek != null &&
                !recur.Pattern.DaysOfWeek.isEmpty()) {
            // Monthly rules with days of the week are RelativeMonthly
            recur.Pattern.Type = "RelativeMonthly";
        }

        // A yearly rule becomes relative only if it has both a BYMONTH and days.
        if ("AbsoluteYearly".equals(recur.Pattern.Type) && recur.Pattern.Month != 0 &&
                recur.Pattern.DaysOfWeek != null && !recur.Pattern.DaysOfWeek.isEmpty()) {
            // Yearly rules with a month and days of the week are RelativeYearly
            recur.Pattern.Type = "RelativeYearly";
        }

        if ("AbsoluteMonthly".equals(recur.Pattern.Type)) {
            // Set DayOfMonth
            Calendar c = Calendar.getInstance(timeZone);
            c.setTimeInMillis(eventStartTime);
            // The day of month is taken from the event start in the event's zone, so a start near
            // midnight UTC can land on a different day than in UTC.
            recur.Pattern.DayOfMonth = c.get(Calendar.DAY_OF_MONTH);
        }

        if ("AbsoluteYearly".equals(recur.Pattern.Type)) {
            // Set DayOfMonth and Month
            Calendar c = Calendar.getInstance(timeZone);
            c.setTimeInMillis(eventStartTime);
            recur.Pattern.DayOfMonth = c.get(Calendar.DAY_OF_MONTH);
            // Calendar.MONTH counts from 0, so 1 is added to give months 1 to 12.
            recur.Pattern.Month = (c.get(Calendar.MONTH) + 1);
        }

        recur.Range = new Office365Event.RecurrenceRange();
        // The range starts as NoEnd. COUNT or UNTIL below can narrow it.
        recur.Range.Type = "NoEnd";
        recur.Range.RecurrenceTimeZone = TimeZoneUtil.getWindowsNameFromTimeZone(timeZone);
        // Start date is sent as a date only
        recur.Range.StartDate = getAllDayDateFormat(timeZone).format(eventStartTime);

        // COUNT wins over UNTIL when both are present. An unparsable COUNT keeps NoEnd and does
        // not fall back to UNTIL.
        if (props.containsKey("COUNT")) {
            try {
                recur.Range.NumberOfOccurrences = Integer.parseInt((String) props.get("COUNT"));
                recur.Range.Type = "Numbered";
            } catch (NumberFormatException nfe) {
                Log.w("Office365CalendarSvc", "Unable to parse recurrence COUNT=" + props.get("COUNT"));
            }
        } else if (props.containsKey("UNTIL")) {
            String recurEndDateByCal = (String) props.get("UNTIL");
            Date recurEnd;

            try {
                // Parse the UTC UNTIL value
                recurEnd = getRecurrenceEndDateFormat(TIME_ZONE_UTC).parse(recurEndDateByCal);

                // The end date is sent in the format yyyy-MM-dd, as the day in the event's zone
                SimpleDateFormat allDay = getAllDayDateFormat(timeZone);
                // UNTIL is turned back into a date in the event zone. For example, 21:59 UTC in a
                // zone at UTC+2 is 23:59 local, which stays on the same date and mirrors
                // getRRuleForO365Event.
                recur.Range.EndDate = allDay.format(recurEnd);
                recur.Range.Type = "EndDate";

            } catch (ParseException e) {
                Log.w("Office365CalendarSvc", "Unable to parse recurrence date UNTIL=" + recurEndDateByCal);
            }
        }

        return recur;
    }

    /**
     * Reads the lowercase id field, not Id, and strips the wrapper. For example,
     * "CalendarView('X')" gives "X". A null id gives null.
     */
    private static String office365DeletedEventId(Office365Event event) {
        String deletedEventId;
        if(event.id == null) {
            return null;
        }

        deletedEventId = event.id.replace("CalendarView('", "");
        deletedEventId = deletedEventId.replace("')", "");
        return deletedEventId;
    }

    /**
     * Retrieve the server event that matches the local event.
     * If this is an occurrence of a recurring series without its own id, this fetches that
     * occurrence from the server; otherwise the given event is returned.
     */
    private static Office365Event getOriginalEvent(ContentValues eventValues, Office365Event event, Office365CalendarApi api) throws MessagingException, IOException {
        // Returns one of three things: the passed event itself for non-series rows and instances
        // with their own id, the first server instance at the original time, or null when none is
        // found.
        Office365Event eventFromServer = null;

        // If we're not dealing with an occurrence return the given event
        // this ends the processing and prevents more server calls than necessary
        String originalEventSyncId = event.SeriesMasterId;
        if(originalEventSyncId == null || originalEventSyncId.equals(event.Id)) {
            return event;
        }

        // Look up the specific occurrence on the server
        if (TextUtils.isEmpty(event.Id)) {
            // The lookup window starts at ORIGINAL_INSTANCE_TIME and spans the row's duration. A
            // negative span is clamped to 0.
            long start = getAsLong(eventValues, CalendarContract.Events.DTSTART, 0);
            long end = getAsLong(eventValues, CalendarContract.Events.DTEND, start);

            long duration = Math.max(end - start, 0);
            long originalStart = getAsLong(eventValues, CalendarContract.Events.ORIGINAL_INSTANCE_TIME, 0);

            Date occurrenceTime = new Date(originalStart);
            Date occurrenceTimeEnd = new Date(originalStart + duration);

            Office365Event.EventsResponse resp = api.getEventInstances(event.SeriesMasterId, occurrenceTime, occurrenceTimeEnd);

            if(resp.value != null && !resp.value.isEmpty()) {
                eventFromServer = resp.value.get(0);
                // The found id is also written into the local object, so later code sees an
                // instance with an id.
                event.Id = eventFromServer.Id;
            }
        } else {
            eventFromServer = event;
        }

        return eventFromServer;
    }

    /**
     * Returns a server RSVP command or null. When the server copy is the local object itself, the
     * cached status is compared. Otherwise the server's recorded response is compared with the
     * local status.
     */
    private static String getRsvpChange(Office365Event originalEventFromServer,
                                        Office365Event localEvent,
                                        int cachedAttendeeStatus,
                                        int currentAttendeeStatus) {
        String rsvpChange = null;

        // Check for changes in attendee response
        if(originalEventFromServer == localEvent) { // same instance: no separate occurrence was fetched
            // Compare with the cached status
            if (cachedAttendeeStatus != currentAttendeeStatus) {
                // Only accepted, declined and tentative produce a command. A change to NONE or
                // INVITED sends nothing.
                rsvpChange = getOffice365ApiRSVPCommand(currentAttendeeStatus);
            }
        } else if (originalEventFromServer != null){
            // Not the same event, have to fall back to what the server has
            Office365Event.ResponseTime serverResponseStatus = originalEventFromServer.ResponseStatus;
            if(serverResponseStatus != null && serverResponseStatus.Response != null) {
                String serverResponseStatusStr = getOffice365ResponseStatus(currentAttendeeStatus);
                // For example, a server response of "Accepted" with a local declined status gives
                // "decline". A local status with no server string gives null.
                if(serverResponseStatusStr != null && !originalEventFromServer.ResponseStatus.Response.equals(serverResponseStatusStr)) {
                    rsvpChange = getOffice365ApiRSVPCommand(currentAttendeeStatus);
                }
            }
        }

        return rsvpChange;
    }

    /**
     * Finishes a successful upsync. Deletes remove the row, and for series also every row linked
     * by ORIGINAL_SYNC_ID. Other actions clear DIRTY and store the server id.
     */
    private static void clearDirtyFlag(Account emailAccount, ContentResolver cr, boolean delete, long localEventId, String remoteEventId, boolean isRecurring, String seriesId) {
        if (localEventId == -1) {
            return;
        }

        // With no server id the row stays dirty, so it is retried on the next upsync.
        if (!delete && remoteEventId == null) {
            return;
        }

        Uri eventUri = buildEventUri(emailAccount, localEventId);

        if (delete) {
            // Deleting through the sync-adapter URI removes the row outright instead of just
            // flagging it as deleted.
            cr.delete(eventUri, null, null);

            if (isRecurring) {
                // Also delete any local exceptions belonging to the deleted series
                Uri uri = buildEventUri(emailAccount, null);
                cr.delete(uri, CalendarContract.Events.ORIGINAL_SYNC_ID + " =?", new String[]{String.valueOf(seriesId)});
            }
        } else {
            ContentValues extendedValues = new ContentValues(2);
            extendedValues.put(CalendarContract.Events.DIRTY, 0);
            extendedValues.put(CalendarContract.Events._SYNC_ID, remoteEventId);

            // Writing _SYNC_ID ties a newly added row to its server id, so the next download
            // updates it instead of duplicating it.
            cr.update(eventUri, extendedValues, null, null);
        }
    }

    // Restores the event in its prior state, by first deleting the local event, then processing
    // what the server has, except in the case where the event is a cancellation.
    private static void restoreEventFromServer(Office365Store account,
                                               ContentResolver cr,
                                               long calendarId,
                                               long localEventId,
                                               Office365Event eventFromServer) throws MessagingException {
        // Without a local id there is no row to replace, so nothing is deleted or inserted.
        if (localEventId == -1) {
            return;
        }

        Account emailAccount = account.getAccountManagerAccount();
        Uri eventUri = buildEventUri(emailAccount, localEventId);

        // Delete the local event
        cr.delete(eventUri, null, null);

        // With no server copy the local row is only deleted. The next download can bring it back.
        if(eventFromServer == null || TextUtils.isEmpty(eventFromServer.Id)) {
            return;
        }

        // Ignore cancelled occurrences of a series
        if(eventFromServer.IsCancelled && eventFromServer.SeriesMasterId != null) {
            return;
        }

        // If there are no attendees/organizer just use the email account user
        String calendarOwnerEmail = getCalendarOwnerEmail(account.getContext(), calendarId);
        String organizerEmail = TextUtils.isEmpty(calendarOwnerEmail) ? emailAccount.name : calendarOwnerEmail;

        // An empty known-id set, since this batch only inserts or updates the one event.
        Set<String> eventSet = new HashSet<>();

        // Process the incoming event as an insert
        AttendeeContentValueInfo attendeeInfo = getAttendeeContentValueInfo(eventFromServer, organizerEmail);
        List<ContentValues> attendees = attendeeInfo.attendeeValues;
        List<ContentValues> reminders = getReminderContentValues(eventFromServer);
        // The same mapping as the download path, so a restored row matches what a normal sync
        // would write.
        ContentValues event = getEventContentValues(eventFromServer, calendarId, attendeeInfo.selfAttendeeStatus);

        // Insert the event from the server into the CP local db
        if (isValidEventValues(event)) {
            CalendarEventOperations ops = new CalendarEventOperations(account.getContext(),
                    emailAccount, calendarId, eventSet);

            ops.updateEvent(
                    eventFromServer.Id,
                    event,
                    attendees,
                    reminders,
                    null);

            ops.apply();
        } else {
            Log.w("Office365CalendarSvc", "Invalid event " + event);
        }
    }

    /**
     * Adds CALLER_IS_SYNCADAPTER and the account name and type. With the sync-adapter flag, the
     * provider needs the account parameters and allows the sync-only columns and hard deletes used
     * here.
     */
    private static Uri buildEventUri(Account emailAccount, Long eventId) {

        Uri.Builder eventUri = eventId != null ?
                ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId).buildUpon() :
                CalendarContract.Events.CONTENT_URI.buildUpon();

        return eventUri
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, emailAccount.name)
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, emailAccount.type)
                .build();
    }

    /**
     * Creates the list for a series on first use. Occurrences are filed by Start with "Z" added,
     * and exceptions by OriginalStart, so an exception marks its original slot as present.
     */
    static void addOccurrenceToMap(Map<String, List<Long>> map, Office365Event event, boolean isException) {
        if (!map.containsKey(event.SeriesMasterId)) {
            map.put(event.SeriesMasterId, new ArrayList<Long>());
        }

        String start_utc = null;
        if (isException) {
            start_utc = event.OriginalStart;
        } else if(event.Start != null && event.Start.DateTime != null) {
            start_utc = event.Start.getDateTime() + "Z";
        }

        // A missing or unparsable time still leaves the series' list created, possibly empty, and
        // that empty list makes every expanded instance an EXDATE.
        if(start_utc != null) {
            try {
                long lvalue = Utility.parseEmailDateTimeToMillis(start_utc);
                map.get(event.SeriesMasterId).add(lvalue);
            } catch (ParseException pe) {
                Log.w("Office365CalendarSvc", "Error parsing event.Start for occurrence " + start_utc, pe);
            }
        }
    }

    /**
     * Pairs the attendee rows built from a server event with the local user's mapped status, which
     * defaults to ATTENDEE_STATUS_NONE.
     */
    static class AttendeeContentValueInfo {
        List<ContentValues> attendeeValues;
        int selfAttendeeStatus;

        AttendeeContentValueInfo(List<ContentValues> attendeeValues, int selfAttendeeStatus) {
            this.attendeeValues = attendeeValues;
            this.selfAttendeeStatus = selfAttendeeStatus;
        }
    }

    /**
     * Pairs the attendees rebuilt from provider rows with the local user's stored status, or -1
     * when the user has none.
     */
    static class AttendeeInfo {
        List<Office365Event.Attendee> attendees;
        int currentSelfAttendeeStatus;

        AttendeeInfo(List<Office365Event.Attendee> attendees, int currentSelfAttendeeStatus) {
            this.attendees = attendees;
            this.currentSelfAttendeeStatus = currentSelfAttendeeStatus;
        }
    }

    /**
     * Returned by office365EventFromEntity. The status is the local user's current one, which
     * upsync compares with SYNC_DATA3.
     */
    static class Office365EventInfo {
        Office365Event event;
        int currentSelfAttendeeStatus;

        Office365EventInfo(Office365Event event, int currentSelfAttendeeStatus) {
            this.event = event;
            this.currentSelfAttendeeStatus = currentSelfAttendeeStatus;
        }
    }

    /**
     * Returns the calendar's OWNER_ACCOUNT, or null if the query finds no row or returns no
     * cursor. The cursor is closed in every case.
     */
    private static String getCalendarOwnerEmail(Context context, long calendarId) {
        String calendarOwnerEmail = null;

        Cursor ownerAccountCursor = context.getContentResolver().query(
                CalendarContract.Calendars.CONTENT_URI,
                new String[]{CalendarContract.Calendars.OWNER_ACCOUNT},
                CalendarContract.Calendars._ID + "=?",
                new String[]{String.valueOf(calendarId)},
                null);

        try {
            if (ownerAccountCursor != null && ownerAccountCursor.moveToNext()) {
                calendarOwnerEmail = ownerAccountCursor.getString(0);
            }
        } finally {
            if (ownerAccountCursor != null) {
                ownerAccountCursor.close();
            }
        }

        return calendarOwnerEmail;
    }

    /**
     * Maps a local status to the API's RSVP verb. Any other status returns null, which means no
     * RSVP is sent.
     */
    static String getOffice365ApiRSVPCommand(int attendeeStatus) {

        String response = null;

        switch (attendeeStatus) {
            case CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED:
                response = "accept";
                break;
            case CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED:
                response = "decline";
                break;
            case CalendarContract.Attendees.ATTENDEE_STATUS_TENTATIVE:
                response = "tentativelyaccept";
                break;
        }

        return response;
    }

    /**
     * Implementation of AbstractThreadedSyncAdapter for calendar syncing.
     */
    private static class SyncAdapterImpl extends AbstractThreadedSyncAdapter {
        /**
         * autoInitialize is true, so the framework can ask this adapter to set up syncing for a
         * newly added account.
         */
        SyncAdapterImpl(Context context) {
            super(context, true /* autoInitialize */);
        }

        @Override
        public void onPerformSync(Account account, Bundle extras, String authority,
                                  ContentProviderClient provider, SyncResult syncResult) {

            // When automatic calendar sync is off for the account, every request returns here,
            // manual ones included.
            boolean cal_auto_sync = ContentResolver.getSyncAutomatically(account, CalendarContract.AUTHORITY);
            if (!cal_auto_sync) {
                return;
            }

            boolean manualSync = extras.getBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, false);
            Context context = getContext();
            try {
                // The local mail account is found by address. Without it, or without its incoming
                // server record, the sync ends with only a warning and no stats are changed.
                com.android.emailcommon.provider.Account acct = com.android.emailcommon.provider.Account.restoreAccountWithAddress(context, account.name);
                if (acct == null || acct.getOrCreateHostAuthRecv(context) == null) {
                    Log.w("Office365CalendarSvc", "Error calendar account not found for " + account);
                    return;
                }

                // The cast assumes the store built for this account is an Office365Store.
                Office365Store store = (Office365Store) Office365Store.newInstance(acct, context);

                // Synchronize calendars, fetching calendar list from the server via api call.
                // when synchronizing calendars, fetch and update events.
                Office365CalendarService.synchronizeCalendars(store, manualSync);
            } catch (MessagingException ae) {
                Log.e("Office365CalendarSvc", "Error syncing calendars for " + account + ": " + ae.getClass().getSimpleName() + ": " + ae.getMessage(), ae);
                // Only two exception types change the sync stats: IOERROR as an I/O error and type
                // 5 as an auth error. Every MessagingException is still logged and reported.
                switch (ae.getExceptionType()) {
                    case MessagingException.IOERROR:
                        ++syncResult.stats.numIoExceptions;
                        break;
                    case 5:
                        ++syncResult.stats.numAuthExceptions;
                        break;
                }
                CrashLogger.log("Error syncing calendars for " + account);
                CrashLogger.reportException(ae);
            } catch (Exception e) {
                Log.e("Office365CalendarSvc", "Error syncing calendars for " + account + ": " + e.getClass().getSimpleName() + ": " + e.getMessage(), e);
                CrashLogger.log("Error syncing calendars for " + account);
                CrashLogger.reportException(e);
            }
        }
    }
}
