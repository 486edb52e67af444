package com.android.email.service;

import static com.android.calendar.CalendarTestSupport.setUpCalendarProvider;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.CalendarContract;

import com.android.email.mail.internet.AuthenticationCache;
import com.calvovik.android.R;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.microsoft.office365.standin.Office365StandIn;

import org.junit.After;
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

    @After
    public void tearDown() {
        mOffice.stop();
        AuthenticationCache.getInstance().reset();
    }

    @Test
    public void aServerEventComesDownAndItsEditOnTheDeviceGoesUp() throws Exception {
        Application app = setUpCalendarProvider();
        mOffice = new Office365StandIn("token-365");
        mOffice.trustThisServer();
        mOffice.addCalendar("cal-1", "Calendar", GmailTestAccount.EMAIL, true);
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        long start = System.currentTimeMillis() + 2 * 3600 * 1000L;
        mOffice.addEvent("cal-1", JsonParser.parseString("{\"Subject\":\"Kickoff\",\"ShowAs\":\"Busy\","
                + "\"Start\":{\"DateTime\":\"" + utc.format(start) + "\",\"TimeZone\":\"UTC\"},"
                + "\"End\":{\"DateTime\":\"" + utc.format(start + 3600 * 1000L) + "\",\"TimeZone\":\"UTC\"},"
                + "\"Organizer\":{\"EmailAddress\":{\"Address\":\"" + GmailTestAccount.EMAIL + "\"}}}").getAsJsonObject());
        GmailTestAccount.create(app, "office_api", null, mOffice.getAddress(), "token-365");
        Account account = new Account(GmailTestAccount.EMAIL, app.getString(R.string.account_manager_type_office_api));
        ContentResolver.setSyncAutomatically(account, CalendarContract.AUTHORITY, true);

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

    private void sync(Account account) throws Exception {
        GoogleCalendarSyncTest.runSyncAdapter(Robolectric.buildService(Office365CalendarService.class).create().get(),
                account);
    }
}
