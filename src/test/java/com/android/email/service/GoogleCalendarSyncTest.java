package com.android.email.service;

import static com.android.calendar.CalendarTestSupport.setUpCalendarProvider;
import static org.junit.Assert.assertEquals;

import android.accounts.Account;
import android.app.Application;
import android.database.Cursor;
import android.provider.CalendarContract;

import com.android.calendar.CalendarProviderStandIn;
import com.android.email.mail.store.gmailapi.calendar.GoogleCalendarApi;
import com.android.email.mail.store.gmailapi.calendar.GoogleTestAccount;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.googleapis.standin.GoogleCalendarStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J23: Google Calendar events are synced into CalendarContract, then changes by sync token. */
@RunWith(RobolectricTestRunner.class)
public class GoogleCalendarSyncTest {
    private GoogleCalendarStandIn mServer;

    @Before
    public void setUp() throws Exception {
        mServer = GoogleCalendarStandIn.start(0);
        GoogleCalendarApi.sApiHost = mServer.getUrl();
        mServer.addAccount("ann@acme.test", "token-ann", false);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void eventsAreAddedThenACancelledOneIsRemoved() throws Exception {
        Application app = setUpCalendarProvider();
        long calendarId = CalendarProviderStandIn.addCalendar(app.getContentResolver(), "ann@acme.test", "Ann", 0xff3366cc);
        JsonObject kept = mServer.addEvent("ann@acme.test", JsonParser.parseString("{\"summary\":\"Demo\","
                + "\"start\":{\"dateTime\":\"2030-03-04T10:00:00Z\"},\"end\":{\"dateTime\":\"2030-03-04T11:00:00Z\"},"
                + "\"attendees\":[{\"email\":\"ann@acme.test\",\"self\":true,\"responseStatus\":\"accepted\"},"
                + "{\"email\":\"bob@x.test\",\"responseStatus\":\"tentative\"}]}").getAsJsonObject());
        JsonObject dropped = mServer.addEvent("ann@acme.test", JsonParser.parseString("{\"summary\":\"Lunch\","
                + "\"start\":{\"date\":\"2030-03-05\"},\"end\":{\"date\":\"2030-03-06\"}}").getAsJsonObject());
        Account account = new Account("ann@acme.test", "com.example.test");
        GoogleCalendarApi api = new GoogleCalendarApi(app, GoogleTestAccount.signedIn("ann@acme.test", "token-ann"));

        String token = GoogleCalendarService.synchronizeEvents(app.getContentResolver(), api, account, "ann@acme.test",
                calendarId, null);
        assertEquals(2, count(app, null));
        assertEquals(1, count(app, "allDay=1"));
        assertEquals(1, count(app, "selfAttendeeStatus=" + CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED));

        mServer.addEvent("ann@acme.test", cancelled(dropped));
        GoogleCalendarService.synchronizeEvents(app.getContentResolver(), api, account, "ann@acme.test", calendarId, token);
        assertEquals(1, count(app, null));
        assertEquals(1, count(app, "_sync_id='" + kept.get("id").getAsString() + "'"));
    }

    private static JsonObject cancelled(JsonObject event) {
        JsonObject copy = event.deepCopy();
        copy.addProperty("status", "cancelled");
        return copy;
    }

    private static int count(Application app, String where) {
        try (Cursor c = app.getContentResolver().query(CalendarContract.Events.CONTENT_URI, new String[]{"_id"}, where,
                null, null)) {
            return c.getCount();
        }
    }
}
