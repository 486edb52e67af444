/*
 * Runs GoogleCalendarApi and GoogleCalendarBusyRequest against the server from
 * GoogleCalendarStandIn.start, whose URL replaces GoogleCalendarApi.sApiHost. setUp registers two
 * accounts, one with directory access and one without, plus a building with two rooms and a single
 * booking in the Lisbon room. The tests then list buildings and rooms, ask for busy times across
 * both rooms, and check the status code of the room permission probe. Each api call builds a fresh
 * signed-in account, and that also empties the token cache.
 */
package com.android.email.mail.store.gmailapi.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.emailcommon.dto.CalendarBusyResponse;
import com.calvovik.android.data.model.ConferenceRoom;
import com.google.gson.JsonParser;
import com.googleapis.standin.GoogleCalendarStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/** J22: meeting rooms of the organization's buildings, and which of them are free. */
@RunWith(RobolectricTestRunner.class)
public class MeetingRoomSearchTest {
    private static final String LISBON = "lisbon@resource.calendar.test";
    private static final String PORTO = "porto@resource.calendar.test";

    private GoogleCalendarStandIn mServer;

    @Before
    public void setUp() throws Exception {
        mServer = GoogleCalendarStandIn.start(0);
        // sApiHost is static, so every GoogleCalendarApi created after this line sends its
        // requests to the server started here.
        GoogleCalendarApi.sApiHost = mServer.getUrl();
        mServer.addAccount("ann@acme.test", "token-ann", true);
        // The boolean grants or denies directory access; this account's false is what produces the
        // 403 in the second test.
        mServer.addAccount("bob@acme.test", "token-bob", false);
        mServer.addBuilding("hq", "Headquarters", "1", "2");
        // Rooms are listed in the order added, which is why the first room returned is Lisbon,
        // with capacity 6 and its resource email.
        mServer.addRoom("hq", "r1", "Lisbon", "Headquarters-1-Lisbon (6)", LISBON, 6, "1");
        mServer.addRoom("hq", "r2", "Porto", "Headquarters-2-Porto (10)", PORTO, 10, "2");
        // The booking runs from 10:00 to 11:00 UTC in the Lisbon room only, so the Porto room has
        // no events at all.
        mServer.addEvent(LISBON, JsonParser.parseString("{\"summary\":\"Board\","
                + "\"start\":{\"dateTime\":\"2030-03-04T10:00:00Z\"},\"end\":{\"dateTime\":\"2030-03-04T11:00:00Z\"}}")
                .getAsJsonObject());
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private GoogleCalendarApi api(String email, String token) {
        return new GoogleCalendarApi(RuntimeEnvironment.getApplication(), GoogleTestAccount.signedIn(email, token));
    }

    @Test
    public void roomsOfABuildingAreListedAndABookedRoomIsBusy() throws Exception {
        GoogleCalendarApi api = api("ann@acme.test", "token-ann");
        // 200 means the token's account may read the room directory; compare with the 403 for the
        // account added without access.
        assertEquals(200, api.getConferenceRoomPermission());
        assertEquals("Headquarters", api.getBuildings().get(0).toConferenceBuilding().getName());
        List<GoogleMeetingRoom> rooms = api.getMeetingRoomsForBuilding("hq");
        assertEquals(2, rooms.size());
        ConferenceRoom lisbon = rooms.get(0).toConferenceRoom();
        assertEquals(LISBON, lisbon.getRoomEmail());
        assertEquals(6, lisbon.getCapacity());

        // The window starts at 10:30 and lasts one hour, so it overlaps the Lisbon booking by half
        // an hour: one busy period for Lisbon and an empty list for Porto.
        long start = GoogleCalendarApi.getFreeTimeDateFormat().parse("2030-03-04T10:30:00Z").getTime();
        CalendarBusyResponse busy = new GoogleCalendarBusyRequest(RuntimeEnvironment.getApplication(),
                GoogleTestAccount.signedIn("ann@acme.test", "token-ann"))
                .getBusyTimesFromNetwork(start, start + 60 * 60 * 1000L, Arrays.asList(LISBON, PORTO));
        assertEquals(1, busy.busyTimeByCalendarId.get(LISBON).size());
        assertTrue(busy.busyTimeByCalendarId.get(PORTO).isEmpty());
    }

    @Test
    public void anAccountWithoutDirectoryAccessIsRefusedRooms() throws Exception {
        // Only the permission probe is called here; it reports the refusal as a status code rather
        // than throwing.
        assertEquals(403, api("bob@acme.test", "token-bob").getConferenceRoomPermission());
    }
}
