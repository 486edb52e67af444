/*
 * Checks the Office 365 calendar sync adapter against an Office365StandIn server holding one
 * calendar, cal-1. Each test prepares the calendar provider and adds events on the server through
 * addEvent. It then creates the account through account and runs Office365CalendarService through
 * sync. The results are read back from the CalendarContract tables or from the agenda screen. The
 * first test also edits an event on the device and syncs again to find the change on the server.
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
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.CalendarContract;
import android.text.format.DateUtils;
import android.widget.TextView;

import com.android.calendar.agenda.AgendaFragment;
import com.android.email.mail.internet.AuthenticationCache;
import com.calvovik.android.R;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.microsoft.office365.standin.Office365StandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Locale;
import java.util.TimeZone;

/** J23, Office 365: the calendar sync adapter brings the server's events down and the device's changes up. */
@RunWith(RobolectricTestRunner.class)
public class Office365CalendarSyncTest {
    private Office365StandIn mOffice;

    @Before
    public void setUp() throws Exception {
        // token-365 is also the token account creates the account with, so the server accepts the
        // adapter's requests.
        mOffice = new Office365StandIn("token-365");
        mOffice.trustThisServer();
        mOffice.addCalendar("cal-1", "Calendar", GmailTestAccount.EMAIL, true);
    }

    @After
    public void tearDown() {
        mOffice.stop();
        AuthenticationCache.getInstance().reset();
    }

    @Test
    public void aServerEventComesDownAndItsEditOnTheDeviceGoesUp() throws Exception {
        Application app = setUpCalendarProvider();
        // Starts two hours ahead; the fields string ends in a comma because addEvent appends its
        // own fields after it.
        addEvent("\"Subject\":\"Kickoff\",", System.currentTimeMillis() + 2 * 3600 * 1000L);
        Account account = account(app);

        sync(account);
        long eventId;
        // The downloaded event is found by title to get its local row id for the edit.
        try (Cursor c = app.getContentResolver().query(CalendarContract.Events.CONTENT_URI, new String[]{"_id"},
                "title=?", new String[]{"Kickoff"}, null)) {
            assertTrue(c.moveToFirst());
            eventId = c.getLong(0);
        }

        ContentValues title = new ContentValues();
        title.put(CalendarContract.Events.TITLE, "Kickoff with Acme");
        // The title is changed through the content resolver as any app would; the next sync must
        // carry it up.
        app.getContentResolver().update(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId),
                title, null, null);
        sync(account);

        // The calendar holds only this one event, so index 0 is that event.
        JsonObject onServer = mOffice.events("cal-1").get(0);
        assertEquals("Kickoff with Acme", onServer.get("Subject").getAsString());
    }

    @Test
    public void aDailySeriesShowsItsOccurrencesInTheAgenda() throws Exception {
        Application app = setUpCalendarProvider();
        // A daily series with no end, starting two days back, so it has an occurrence on the day
        // the agenda opens.
        addEvent("\"Subject\":\"Stand-up\",\"Recurrence\":{\"Pattern\":{\"Type\":\"Daily\",\"Interval\":1},"
                + "\"Range\":{\"Type\":\"NoEnd\",\"RecurrenceTimeZone\":\"UTC\"}},",
                System.currentTimeMillis() - 2 * DateUtils.DAY_IN_MILLIS);
        sync(account(app));

        AgendaFragment agenda = openAgendaOnMainScreen();
        // The agenda fills asynchronously; waitFor polls until some event_title view reads the
        // series' subject.
        waitFor(() -> !findViews(agenda.requireView(), v -> v.getId() == R.id.event_title
                && "Stand-up".contentEquals(((TextView) v).getText())).isEmpty());
    }

    /** A daily series ending on a day in a zone ahead of UTC keeps its occurrence on that last day. */
    @Test
    public void aSeriesInAZoneAheadOfUtcKeepsItsLastDay() throws Exception {
        Application app = setUpCalendarProvider();
        ZoneId tokyo = ZoneId.of("Asia/Tokyo");
        // Tomorrow in Tokyo: at 10:00 there it is 01:00 UTC of the same date, since Tokyo is nine
        // hours ahead of UTC.
        LocalDate firstDay = LocalDate.now(tokyo).plusDays(1);
        long start = firstDay.atTime(10, 0).atZone(tokyo).toInstant().toEpochMilli();
        // The end date, a LocalDate printed as yyyy-MM-dd, is four days after the first day D, so
        // the days D to D+4 give five occurrences. The last one, at 10:00 Tokyo on D+4, falls at
        // 01:00 UTC that day and must not be lost.
        addEvent("\"Subject\":\"Stand-up\",\"Recurrence\":{\"Pattern\":{\"Type\":\"Daily\",\"Interval\":1},"
                + "\"Range\":{\"Type\":\"EndDate\",\"EndDate\":\"" + firstDay.plusDays(4)
                + "\",\"RecurrenceTimeZone\":\"Asia/Tokyo\"}},", start);
        sync(account(app));

        int count = 0;
        // The Instances URI takes the window's begin and end in milliseconds as path segments; one
        // day before the start to ten days after covers all five days.
        try (Cursor c = app.getContentResolver().query(CalendarContract.Instances.CONTENT_URI.buildUpon()
                .appendPath(String.valueOf(start - DateUtils.DAY_IN_MILLIS))
                .appendPath(String.valueOf(start + 10 * DateUtils.DAY_IN_MILLIS)).build(),
                new String[]{CalendarContract.Instances.TITLE}, null, null, null)) {
            while (c.moveToNext()) {
                // Only rows of this series are counted.
                count += "Stand-up".equals(c.getString(0)) ? 1 : 0;
            }
        }
        assertEquals(5, count);
    }

    /** An hour-long event of the calendar from the time, organized by the account, with the given fields. */
    private void addEvent(String fields, long start) {
        // Formats the times in UTC without a zone suffix; the TimeZone field beside each DateTime
        // states UTC.
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Every event is shown as busy, lasts one hour from start, and names the account's address
        // as organizer.
        mOffice.addEvent("cal-1", JsonParser.parseString("{" + fields + "\"ShowAs\":\"Busy\","
                + "\"Start\":{\"DateTime\":\"" + utc.format(start) + "\",\"TimeZone\":\"UTC\"},"
                + "\"End\":{\"DateTime\":\"" + utc.format(start + 3600 * 1000L) + "\",\"TimeZone\":\"UTC\"},"
                + "\"Organizer\":{\"EmailAddress\":{\"Address\":\"" + GmailTestAccount.EMAIL + "\"}}}").getAsJsonObject());
    }

    /** The Office 365 account of the stand-in, its calendar synced automatically. */
    private Account account(Application app) throws Exception {
        // Creates an office_api account pointing at the server's address, with the token the
        // server accepts.
        GmailTestAccount.create(app, "office_api", null, mOffice.getAddress(), "token-365");
        Account account = new Account(GmailTestAccount.EMAIL, app.getString(R.string.account_manager_type_office_api));
        ContentResolver.setSyncAutomatically(account, CalendarContract.AUTHORITY, true);
        return account;
    }

    private void sync(Account account) throws Exception {
        // Builds Office365CalendarService through Robolectric and runs its sync adapter for the
        // account with the helper from GoogleCalendarSyncTest.
        GoogleCalendarSyncTest.runSyncAdapter(Robolectric.buildService(Office365CalendarService.class).create().get(),
                account);
    }
}
