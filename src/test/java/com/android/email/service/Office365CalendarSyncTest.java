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
import java.util.Locale;
import java.util.TimeZone;

/** J23, Office 365: the calendar sync adapter brings the server's events down and the device's changes up. */
@RunWith(RobolectricTestRunner.class)
public class Office365CalendarSyncTest {
    private Office365StandIn mOffice;

    @Before
    public void setUp() throws Exception {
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
        addEvent("\"Subject\":\"Kickoff\",", System.currentTimeMillis() + 2 * 3600 * 1000L);
        Account account = account(app);

        sync(account);
        long eventId;
        try (Cursor c = app.getContentResolver().query(CalendarContract.Events.CONTENT_URI, new String[]{"_id"},
                "title=?", new String[]{"Kickoff"}, null)) {
            assertTrue(c.moveToFirst());
            eventId = c.getLong(0);
        }

        ContentValues title = new ContentValues();
        title.put(CalendarContract.Events.TITLE, "Kickoff with Acme");
        app.getContentResolver().update(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId),
                title, null, null);
        sync(account);

        JsonObject onServer = mOffice.events("cal-1").get(0);
        assertEquals("Kickoff with Acme", onServer.get("Subject").getAsString());
    }

    @Test
    public void aDailySeriesShowsItsOccurrencesInTheAgenda() throws Exception {
        Application app = setUpCalendarProvider();
        addEvent("\"Subject\":\"Stand-up\",\"Recurrence\":{\"Pattern\":{\"Type\":\"Daily\",\"Interval\":1},"
                + "\"Range\":{\"Type\":\"NoEnd\",\"RecurrenceTimeZone\":\"UTC\"}},",
                System.currentTimeMillis() - 2 * DateUtils.DAY_IN_MILLIS);
        sync(account(app));

        AgendaFragment agenda = openAgendaOnMainScreen();
        waitFor(() -> !findViews(agenda.requireView(), v -> v.getId() == R.id.event_title
                && "Stand-up".contentEquals(((TextView) v).getText())).isEmpty());
    }

    /** An hour-long event of the calendar from the time, organized by the account, with the given fields. */
    private void addEvent(String fields, long start) {
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        mOffice.addEvent("cal-1", JsonParser.parseString("{" + fields + "\"ShowAs\":\"Busy\","
                + "\"Start\":{\"DateTime\":\"" + utc.format(start) + "\",\"TimeZone\":\"UTC\"},"
                + "\"End\":{\"DateTime\":\"" + utc.format(start + 3600 * 1000L) + "\",\"TimeZone\":\"UTC\"},"
                + "\"Organizer\":{\"EmailAddress\":{\"Address\":\"" + GmailTestAccount.EMAIL + "\"}}}").getAsJsonObject());
    }

    /** The Office 365 account of the stand-in, its calendar synced automatically. */
    private Account account(Application app) throws Exception {
        GmailTestAccount.create(app, "office_api", null, mOffice.getAddress(), "token-365");
        Account account = new Account(GmailTestAccount.EMAIL, app.getString(R.string.account_manager_type_office_api));
        ContentResolver.setSyncAutomatically(account, CalendarContract.AUTHORITY, true);
        return account;
    }

    private void sync(Account account) throws Exception {
        GoogleCalendarSyncTest.runSyncAdapter(Robolectric.buildService(Office365CalendarService.class).create().get(),
                account);
    }
}
