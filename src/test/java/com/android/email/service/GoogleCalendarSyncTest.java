/*
 * Checks that the calendar sync adapter keeps a GoogleCalendarStandIn server and the
 * CalendarContract provider in step in both directions. It also checks that synced events show in
 * the agenda, the month view, the event details and the editor. setUp starts the server, points
 * GoogleCalendarApi.sApiHost at it and registers two accounts with their tokens. Most tests call
 * signedIn for a provider and a stored account, seed server events built by event(), and run sync.
 * They then act through the UI or the provider and sync again to push changes up. Helpers match
 * server events to local rows through _sync_id, which the sync writes.
 */
package com.android.email.service;

import static com.android.calendar.CalendarTestSupport.findViews;
import static com.android.calendar.CalendarTestSupport.openAgendaOnMainScreen;
import static com.android.calendar.CalendarTestSupport.setUpCalendarProvider;
import static com.android.calendar.CalendarTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.app.Application;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.calendar.EventInfoActivity;
import com.android.calendar.event.EditEventActivity;
import com.android.calendar.agenda.AgendaFragment;
import com.android.calendar.month.RIQMonthView;
import com.android.email.mail.store.gmailapi.calendar.GoogleCalendarApi;
import com.android.email.mail.store.gmailapi.calendar.GoogleTestAccount;
import com.android.providers.calendar.CalendarProviderStandIn;
import com.calvovik.android.R;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.googleapis.standin.GoogleCalendarStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** J23: Google Calendar and CalendarContract kept in step by the calendar sync adapter, both ways. */
@RunWith(RobolectricTestRunner.class)
public class GoogleCalendarSyncTest {
    /**
     * Shared with GmailTestAccount, so the stored mail account, the server account and the
     * calendar ownerAccount all use the same address.
     */
    private static final String ME = GmailTestAccount.EMAIL;
    private GoogleCalendarStandIn mServer;

    @Before
    public void setUp() throws Exception {
        mServer = GoogleCalendarStandIn.start(0);
        // The host is static, so every GoogleCalendarApi built after this talks to this server
        // until it is set again.
        GoogleCalendarApi.sApiHost = mServer.getUrl();
        // Ann's account serves only the direct synchronizeEvents test; ME's serves the tests that
        // go through the sync adapter.
        mServer.addAccount("ann@acme.test", "token-ann", false);
        mServer.addAccount(ME, "token-me", false);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void eventsAreAddedThenACancelledOneIsRemoved() throws Exception {
        Application app = setUpCalendarProvider();
        // Returns the local calendar row id that the synchronizeEvents calls write into.
        long calendarId = CalendarProviderStandIn.addCalendar(app.getContentResolver(), "ann@acme.test", "Ann", 0xff3366cc);
        JsonObject kept = mServer.addEvent("ann@acme.test", JsonParser.parseString("{\"summary\":\"Demo\","
                + "\"start\":{\"dateTime\":\"2030-03-04T10:00:00Z\"},\"end\":{\"dateTime\":\"2030-03-04T11:00:00Z\"},"
                + "\"attendees\":[{\"email\":\"ann@acme.test\",\"self\":true,\"responseStatus\":\"accepted\"},"
                + "{\"email\":\"bob@x.test\",\"responseStatus\":\"tentative\"}]}").getAsJsonObject());
        JsonObject dropped = mServer.addEvent("ann@acme.test", JsonParser.parseString("{\"summary\":\"Lunch\","
                + "\"start\":{\"date\":\"2030-03-05\"},\"end\":{\"date\":\"2030-03-06\"}}").getAsJsonObject());
        Account account = new Account("ann@acme.test", "com.example.test");
        GoogleCalendarApi api = new GoogleCalendarApi(app, GoogleTestAccount.signedIn("ann@acme.test", "token-ann"));

        // A null sync token makes this a full fetch; the token it returns is kept for the
        // incremental call below.
        String token = GoogleCalendarService.synchronizeEvents(app.getContentResolver(), api, account, "ann@acme.test",
                calendarId, null);
        assertEquals(2, count(app, null));
        // The date-only Lunch event is stored as all-day, and Ann's own accepted answer becomes
        // selfAttendeeStatus on Demo.
        assertEquals(1, count(app, "allDay=1"));
        assertEquals(1, count(app, "selfAttendeeStatus=" + CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED));

        // The copy keeps Lunch's id, so the server now reports that event as cancelled, and the
        // incremental sync with the token must remove its local row.
        mServer.addEvent("ann@acme.test", cancelled(dropped));
        GoogleCalendarService.synchronizeEvents(app.getContentResolver(), api, account, "ann@acme.test", calendarId, token);
        assertEquals(1, count(app, null));
        // The remaining row is Demo, found by the server id written into _sync_id.
        assertEquals(1, count(app, "_sync_id='" + kept.get("id").getAsString() + "'"));
    }

    /** J19 / J23: after a sync the server's two events of today are in the agenda and marked in the month. */
    @Test
    public void theServersEventsShowInTheAgendaAndMonthAfterASync() throws Exception {
        Application app = signedIn();
        Calendar today = Calendar.getInstance();
        mServer.addEvent(ME, event("Pipeline review", today, 10, null));
        mServer.addEvent(ME, event("Renewal call", today, 14, null));
        // The events are due at 10:00 and 14:00 today, so both fall in today's agenda.
        sync(app);

        AgendaFragment fragment = openAgendaOnMainScreen();
        View root = fragment.requireView();
        ListView list = root.findViewById(R.id.agenda_list);
        // The list fills only after its data loads, so the count is polled instead of read once.
        waitFor(() -> list.getCount() == 2);
        // Column 1 of the agenda cursor holds the title, and rows come in start order, so the
        // 10:00 event comes first.
        assertEquals("Pipeline review", ((Cursor) list.getItemAtPosition(0)).getString(1));
        assertEquals("Renewal call", ((Cursor) list.getItemAtPosition(1)).getString(1));
        // The tree can hold several month views; this picks the one showing the current month.
        RIQMonthView month = (RIQMonthView) findViews(root, v -> v instanceof RIQMonthView
                && ((RIQMonthView) v).getMonth() == today.get(Calendar.MONTH)).get(0);
        List<Set<Integer>> days = fragment.getEvents(month.getYear(), month.getMonth());
        // getEvents gives one set per day starting from index 0, so day N is at N - 1; the set for
        // today holds a single entry although two events fall on it.
        assertEquals(1, days.get(today.get(Calendar.DAY_OF_MONTH) - 1).size());
    }

    /** J23: an event made on the device, one edited and one deleted there reach the server by the next sync. */
    @Test
    public void aNewAnEditedAndADeletedEventReachTheServer() throws Exception {
        Application app = signedIn();
        Calendar day = Calendar.getInstance();
        // Two days ahead, so the events do not collide with today's.
        day.add(Calendar.DATE, 2);
        JsonObject edited = mServer.addEvent(ME, event("Demo", day, 9, null));
        JsonObject deleted = mServer.addEvent(ME, event("Lunch", day, 12, null));
        sync(app);

        ContentValues title = new ContentValues();
        title.put(CalendarContract.Events.TITLE, "Demo with Acme");
        // These changes go through the provider as an ordinary caller, which marks the rows for
        // the next sync to push.
        app.getContentResolver().update(eventUri(app, edited), title, null, null);
        app.getContentResolver().delete(eventUri(app, deleted), null, null);
        ContentValues made = new ContentValues();
        made.put(CalendarContract.Events.CALENDAR_ID, calendarId(app));
        made.put(CalendarContract.Events.TITLE, "Follow-up");
        made.put(CalendarContract.Events.DTSTART, day.getTimeInMillis());
        made.put(CalendarContract.Events.DTEND, day.getTimeInMillis() + 3600 * 1000L);
        // CalendarContract requires EVENT_TIMEZONE when inserting an event that does not recur.
        made.put(CalendarContract.Events.EVENT_TIMEZONE, "UTC");
        app.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, made);
        sync(app);

        assertEquals("Demo with Acme", serverEvent(edited).get("summary").getAsString());
        // A delete on the device reaches the server as a cancellation, so the event is still
        // listed there with status cancelled.
        assertEquals("cancelled", serverEvent(deleted).get("status").getAsString());
        assertEquals(1, mServer.events(ME).stream().filter(e -> e.get("summary").getAsString().equals("Follow-up")).count());
        // After the push both rows left, the edited Demo and the new Follow-up, are clean and
        // carry server ids; the deleted row is gone.
        assertEquals(2, count(app, "dirty=0 AND _sync_id IS NOT NULL"));
        assertEquals(2, count(app, null));
    }

    /** J20 / J23: the user's answer to an invitation, given in the event's details, reaches the server. */
    @Test
    public void anRsvpInTheDetailsReachesTheServer() throws Exception {
        Application app = signedIn();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, 1);
        // Bob organises the event and ME still owes an answer, which is why the details screen
        // shows the response controls.
        JsonObject invite = mServer.addEvent(ME, event("Quarterly review", day, 11, "[{\"email\":\"bob@acme.test\","
                + "\"organizer\":true,\"responseStatus\":\"accepted\"},{\"email\":\"" + ME + "\",\"self\":true,"
                + "\"responseStatus\":\"needsAction\"}]"));
        sync(app);

        EventInfoActivity details = Robolectric.buildActivity(EventInfoActivity.class,
                new android.content.Intent(android.content.Intent.ACTION_VIEW, eventUri(app, invite))
                        .setClass(app, EventInfoActivity.class)).setup().get();
        waitFor(() -> details.findViewById(R.id.event_info_response) != null
                && details.findViewById(R.id.event_info_response).getVisibility() == View.VISIBLE);
        // Tapping Going writes the accepted status locally; the wait holds the sync until the
        // provider shows that status.
        details.findViewById(R.id.event_info_going).performClick();
        waitFor(() -> count(app, "selfAttendeeStatus=" + CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED) == 1);
        sync(app);

        // Only ME's attendee entry is checked; Bob's entry stays as the server had it.
        for (JsonElement attendee : serverEvent(invite).getAsJsonArray("attendees")) {
            if (ME.equals(attendee.getAsJsonObject().get("email").getAsString())) {
                assertEquals("accepted", attendee.getAsJsonObject().get("responseStatus").getAsString());
            }
        }
    }

    /** J23: a second calendar the user shows in Google Calendar is offered in the editor, its events in the agenda. */
    @Test
    public void aSecondSelectedCalendarIsInThePickerAndItsEventsInTheAgenda() throws Exception {
        Application app = signedIn();
        // A second calendar on the server for ME with writer access, which the sync has to create
        // locally.
        mServer.addCalendar(ME, "team@group.calendar.google.com", "Team", "writer", false, true);
        mServer.addEvent("team@group.calendar.google.com", event("Team standup", Calendar.getInstance(), 9, null));
        sync(app);

        EditEventActivity editor = Robolectric.buildActivity(EditEventActivity.class, new android.content.Intent(
                android.content.Intent.ACTION_VIEW).setClass(app, EditEventActivity.class)
                .putExtra("calendar_id", calendarId(app))).setup().get();
        waitFor(() -> editor.findViewById(R.id.edit_event_calendar) != null);
        editor.findViewById(R.id.edit_event_calendar).performClick();
        // Finding "Team" shown by name in the picker means the sync created a local calendar row
        // for it.
        waitFor(() -> !findViews(editor.getWindow().getDecorView(), v -> v instanceof TextView
                && "Team".contentEquals(((TextView) v).getText()) && v.isShown()).isEmpty());
        ListView list = openAgendaOnMainScreen().requireView().findViewById(R.id.agenda_list);
        // Team standup is the only event seeded, so it must be the agenda's single row.
        waitFor(() -> list.getCount() == 1 && "Team standup".equals(((Cursor) list.getItemAtPosition(0)).getString(1)));
    }

    /** J20 / J23: Maybe on one instance of a weekly event reaches the server, and later syncs go on. */
    @Test
    public void maybeOnOneInstanceOfAWeeklyEventReachesTheServer() throws Exception {
        Application app = signedIn();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, 1);
        JsonObject weekly = event("Team sync", day, 11, "[{\"email\":\"bob@acme.test\",\"organizer\":true,"
                + "\"responseStatus\":\"accepted\"},{\"email\":\"" + ME + "\",\"self\":true,"
                + "\"responseStatus\":\"needsAction\"}]");
        // A weekly recurrence turns the event into a series, so the details screen can act on a
        // single instance.
        weekly.add("recurrence", JsonParser.parseString("[\"RRULE:FREQ=WEEKLY\"]"));
        JsonObject series = mServer.addEvent(ME, weekly);
        sync(app);

        // begin is the series start plus 7 * 24 * 3600 * 1000 = 604,800,000 ms, which is the
        // second occurrence; the details screen opens on that instance.
        long begin = GoogleCalendarService.parseDateTime(series.getAsJsonObject("start").get("dateTime").getAsString())
                + 7 * 24 * 3600 * 1000L;
        EventInfoActivity details = Robolectric.buildActivity(EventInfoActivity.class, new android.content.Intent(
                android.content.Intent.ACTION_VIEW, eventUri(app, series)).setClass(app, EventInfoActivity.class)
                .putExtra("beginTime", begin).putExtra("endTime", begin + 3600 * 1000L)).setup().get();
        waitFor(() -> details.findViewById(R.id.event_info_response) != null
                && details.findViewById(R.id.event_info_response).getVisibility() == View.VISIBLE);
        details.findViewById(R.id.event_info_maybe).performClick();
        // Maybe on a recurring event asks which occurrences to change, in a bottom sheet that
        // offers two choices.
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.bottom_sheet_list_view) != null);
        RecyclerView choices = ShadowDialog.getLatestDialog().findViewById(R.id.bottom_sheet_list_view);
        waitFor(() -> choices.getChildCount() == 2);
        choices.getChildAt(0).performClick(); // "This event"
        // Changing only this instance makes an exception row whose original_sync_id points at the
        // series.
        waitFor(() -> count(app, "original_sync_id IS NOT NULL") == 1);
        // The first sync pushes the exception; the second shows that a following sync still ends
        // without errors, which runSyncAdapter asserts.
        sync(app);
        sync(app);

        // The pushed exception is the only server event that has recurringEventId.
        JsonObject instance = mServer.events(ME).stream().filter(e -> e.has("recurringEventId")).findFirst().get();
        assertEquals(series.get("id"), instance.get("recurringEventId"));
        // The server records the same instance start that the details screen was opened on.
        assertEquals(begin, GoogleCalendarService.parseDateTime(
                instance.getAsJsonObject("originalStartTime").get("dateTime").getAsString()));
        assertTrue(instance.get("attendees").toString().contains("\"tentative\""));
    }

    /** The calendar permission given, and the Google account as provisioning stores it. */
    private Application signedIn() {
        // The account is stored with gmail_api receive, no send protocol and a bare host, and its
        // token-me matches the one setUp registered for ME.
        Application app = setUpCalendarProvider();
        GmailTestAccount.create(app, "gmail_api", null, "127.0.0.1", "token-me");
        return app;
    }

    /** Runs the calendar sync adapter of the Google accounts, as the system does on a manual sync. */
    public static void sync(Application app) throws Exception {
        // Robolectric builds and creates the service, so the sync adapter held in its field exists
        // before it is called.
        runSyncAdapter(Robolectric.buildService(GoogleCalendarService.class).create().get(),
                new Account(ME, app.getString(R.string.account_manager_type_gmail_api)));
    }

    /**
     * Calls the service's private mSyncAdapter directly on this thread through reflection, with
     * the manual extra set as a user-started sync sets it and a null provider client. Any IO, auth
     * or parse exception the adapter counts fails the test.
     */
    public static void runSyncAdapter(Service service, Account account) throws Exception {
        Field adapter = service.getClass().getDeclaredField("mSyncAdapter");
        adapter.setAccessible(true);
        Bundle extras = new Bundle();
        extras.putBoolean(android.content.ContentResolver.SYNC_EXTRAS_MANUAL, true);
        SyncResult result = new SyncResult();
        ((AbstractThreadedSyncAdapter) adapter.get(service)).onPerformSync(account, extras,
                CalendarContract.AUTHORITY, null, result);
        assertEquals(0, result.stats.numIoExceptions + result.stats.numAuthExceptions + result.stats.numParseExceptions);
    }

    /**
     * Builds a one-hour server event on day's date starting at hour:00 in the default time zone,
     * written in RFC 3339 with an offset. For example, hour 10 on 2030-03-04 in UTC gives a start
     * of 2030-03-04T10:00:ss Z and an end of 11:00:ss Z. Seconds are not cleared, so ss is carried
     * over from day. summary and attendees are spliced into the JSON as they are, so attendees
     * must already be a JSON array.
     */
    private static JsonObject event(String summary, Calendar day, int hour, String attendees) {
        // Cloned so that the caller's Calendar is not changed by the set and add calls below.
        Calendar start = (Calendar) day.clone();
        start.set(Calendar.HOUR_OF_DAY, hour);
        start.set(Calendar.MINUTE, 0);
        SimpleDateFormat rfc3339 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
        // XXX prints the zone offset, or Z when the offset is zero.
        String begin = rfc3339.format(start.getTime());
        start.add(Calendar.HOUR_OF_DAY, 1);
        return JsonParser.parseString("{\"summary\":\"" + summary + "\",\"start\":{\"dateTime\":\"" + begin
                + "\"},\"end\":{\"dateTime\":\"" + rfc3339.format(start.getTime()) + "\"}"
                + (attendees != null ? ",\"attendees\":" + attendees : "") + "}").getAsJsonObject();
    }

    /**
     * Returns the first local calendar owned by ME; the assertion fails the test if the sync
     * created none.
     */
    private static long calendarId(Application app) {
        try (Cursor c = app.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI, new String[]{"_id"},
                "ownerAccount=?", new String[]{ME}, null)) {
            assertTrue(c.moveToFirst());
            return c.getLong(0);
        }
    }

    private JsonObject serverEvent(JsonObject event) {
        // Finds the server's current copy by id; get() throws if the server no longer lists it.
        return mServer.events(ME).stream().filter(e -> e.get("id").equals(event.get("id"))).findFirst().get();
    }

    /**
     * Maps a server event to its local row through _sync_id; it fails the test if that event was
     * never synced.
     */
    private static android.net.Uri eventUri(Application app, JsonObject serverEvent) {
        try (Cursor c = app.getContentResolver().query(CalendarContract.Events.CONTENT_URI, new String[]{"_id"},
                "_sync_id=?", new String[]{serverEvent.get("id").getAsString()}, null)) {
            assertTrue(c.moveToFirst());
            return ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, c.getLong(0));
        }
    }

    private static JsonObject cancelled(JsonObject event) {
        // Deep-copied so that the event held by the caller keeps its original status.
        JsonObject copy = event.deepCopy();
        copy.addProperty("status", "cancelled");
        return copy;
    }

    /**
     * Counts event rows matching where, or all event rows when where is null.
     */
    private static int count(Application app, String where) {
        try (Cursor c = app.getContentResolver().query(CalendarContract.Events.CONTENT_URI, new String[]{"_id"}, where,
                null, null)) {
            return c.getCount();
        }
    }
}
