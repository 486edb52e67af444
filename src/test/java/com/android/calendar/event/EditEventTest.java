package com.android.calendar.event;

import static com.android.calendar.CalendarTestSupport.findViews;
import static com.android.calendar.CalendarTestSupport.setUpCalendarProvider;
import static com.calvovik.android.auth.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.app.Application;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProviders;

import com.android.calendar.event.model.SalesforceRecordInfo;
import com.android.email.mail.store.gmailapi.calendar.GoogleCalendarApi;
import com.android.email.service.GmailTestAccount;
import com.android.email.service.GoogleCalendarService;
import com.android.providers.calendar.CalendarProviderStandIn;
import com.android.calendar.viewmodel.EditEventViewModel;
import com.calvovik.android.R;
import com.calvovik.android.auth.TestBackend;
import com.calvovik.android.data.providers.EmailTemplates;
import com.calvovik.android.salesforce.SalesforceLogEventActivity;
import com.calvovik.backend.BackendStandIn;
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
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * J21, J22: events are created and edited with guests and a meeting room and saved into CalendarContract; guests
 * busy at the time are marked; the event is logged to the CRM.
 */
@RunWith(RobolectricTestRunner.class)
public class EditEventTest {
    /**
     * Resource address of the one room startGoogle adds; once that room is picked, it appears
     * among the event's guests.
     */
    private static final String LISBON = "lisbon@resource.calendar.test";

    static {
        // Runs once when the class loads, so the setting is in place before the first test builds
        // any activity.
        TestBackend.runRetrofitCallbacksOnMainLooper();
    }

    private GoogleCalendarStandIn mGoogle;
    private BackendStandIn mBackend;

    @Before
    public void setUp() throws Exception {
        // Runs before every test so no view-model factory is carried over from an earlier test.
        TestBackend.forgetViewModelFactory();
    }

    @After
    public void tearDown() {
        if (mGoogle != null) {
            mGoogle.stop();
        }
        if (mBackend != null) {
            mBackend.stop();
        }
    }

    @Test
    public void aNewEventWithAGuestIsSavedToTheChosenCalendar() throws Exception {
        Application app = setUpCalendarProvider();
        long calendarId = CalendarProviderStandIn.addCalendar(app.getContentResolver(), "ann@example.test", "Work", 0xff3366cc);
        // calendar_id picks the target calendar and event_title prefills the title; no times are
        // given, so the editor's default times are used.
        Intent intent = new Intent(Intent.ACTION_VIEW).setClass(app, EditEventActivity.class)
                .putExtra("calendar_id", calendarId).putExtra("event_title", "Follow-up with Acme")
                .putExtra("suppress_toast", true);
        EditEventActivity activity = Robolectric.buildActivity(EditEventActivity.class, intent).setup().get();

        EditText title = activity.findViewById(R.id.edit_event_title);
        // The title field showing the prefilled text is the sign that the editor has finished
        // loading.
        waitFor(() -> title != null && "Follow-up with Acme".contentEquals(title.getText()));
        // The guest is added through the view model directly rather than through the guest screens
        // that addGuests uses.
        ViewModelProviders.of(activity).get(EditEventViewModel.class).onInviteEmailClicked("bob@acme.test");
        // Done saves the event; the activity finishes once saving is complete, and the next wait
        // depends on that.
        shadowOf(activity).clickMenuItem(R.id.menu_done);

        waitFor(activity::isFinishing);
        try (Cursor events = app.getContentResolver().query(CalendarContract.Events.CONTENT_URI,
                new String[]{CalendarContract.Events._ID, CalendarContract.Events.CALENDAR_ID, CalendarContract.Events.DTSTART,
                        CalendarContract.Events.DTEND}, "title=?", new String[]{"Follow-up with Acme"}, null)) {
            assertTrue(events.moveToFirst());
            assertEquals(calendarId, events.getLong(1));
            // With no times given, the saved event lasts one hour: DTEND minus DTSTART is
            // 3,600,000 ms.
            assertEquals(60 * 60 * 1000L, events.getLong(3) - events.getLong(2));
            try (Cursor guests = app.getContentResolver().query(CalendarContract.Attendees.CONTENT_URI,
                    new String[]{CalendarContract.Attendees.ATTENDEE_EMAIL}, "event_id=?",
                    new String[]{events.getString(0)}, "attendeeEmail")) {
                // The calendar owner is stored as an attendee next to the invited guest. Sorting
                // by attendeeEmail puts ann before bob.
                assertEquals(2, guests.getCount());
                guests.moveToFirst();
                assertEquals("ann@example.test", guests.getString(0));
                guests.moveToNext();
                assertEquals("bob@acme.test", guests.getString(0));
            }
        }
    }

    @Test
    public void aNewEventGetsTwoGuestsAndARoom() throws Exception {
        Application app = setUpCalendarProvider();
        startGoogle();
        EditEventActivity activity = open(app, new Intent().putExtra("calendar_id", googleCalendar(app))
                .putExtra("event_title", "Planning"));

        addGuests(activity, "bob@acme.test", "carl@acme.test");
        pickRoom(activity, "Headquarters", "Lisbon");
        shadowOf(activity).clickMenuItem(R.id.menu_done);

        waitFor(activity::isFinishing);
        // The room is stored as a guest under its resource address. guests drops the organizer and
        // sorts, so the order is stable.
        assertEquals("[bob@acme.test, carl@acme.test, lisbon@resource.calendar.test]", guests(app, "Planning").toString());
        syncCalendar(app);
        assertEquals("[bob@acme.test, carl@acme.test, lisbon@resource.calendar.test]", serverGuests("Planning").toString());
    }

    @Test
    public void anEditedEventGetsASecondGuestAndARoom() throws Exception {
        Application app = setUpCalendarProvider();
        startGoogle();
        // The event is created on the server only; the first sync inside googleCalendar brings it
        // into the provider, so that call's result is not needed.
        mGoogle.addEvent(GmailTestAccount.EMAIL, JsonParser.parseString("{\"summary\":\"Review\","
                + "\"start\":{\"dateTime\":\"2030-03-04T10:00:00Z\"},\"end\":{\"dateTime\":\"2030-03-04T11:00:00Z\"},"
                + "\"attendees\":[{\"email\":\"bob@acme.test\",\"responseStatus\":\"accepted\"}]}").getAsJsonObject());
        googleCalendar(app);
        long eventId;
        // Looks up the local id that sync gave the server's event, matching it by title.
        try (Cursor c = app.getContentResolver().query(CalendarContract.Events.CONTENT_URI,
                new String[]{CalendarContract.Events._ID}, "title=?", new String[]{"Review"}, null)) {
            assertTrue(c.moveToFirst());
            eventId = c.getLong(0);
        }
        // event_id opens the existing event for editing instead of creating a new one in a
        // calendar.
        EditEventActivity activity = open(app, new Intent().putExtra("event_id", eventId));

        addGuests(activity, "carl@acme.test");
        pickRoom(activity, "Headquarters", "Lisbon");
        shadowOf(activity).clickMenuItem(R.id.menu_done);

        waitFor(activity::isFinishing);
        // bob, already on the event, is kept, and carl and the room are added next to him.
        assertEquals("[bob@acme.test, carl@acme.test, lisbon@resource.calendar.test]", guests(app, "Review").toString());
        syncCalendar(app);
        assertEquals("[bob@acme.test, carl@acme.test, lisbon@resource.calendar.test]", serverGuests("Review").toString());
    }

    @Test
    public void theEventGoesToTheCalendarPickedForIt() throws Exception {
        Application app = setUpCalendarProvider();
        long work = CalendarProviderStandIn.addCalendar(app.getContentResolver(), "ann@example.test", "Work", 0xff3366cc);
        long home = CalendarProviderStandIn.addCalendar(app.getContentResolver(), "ann@example.test", "Home", 0xff33aa66);
        EditEventActivity activity = open(app, new Intent().putExtra("calendar_id", work).putExtra("event_title", "Dentist"));

        // Clicking the calendar row opens the calendar picker, which lists the account's calendars
        // by name.
        activity.findViewById(R.id.edit_event_calendar).performClick();
        waitFor(() -> clickableWithText(activity, "Home") != null);
        clickableWithText(activity, "Home").performClick();
        // The row showing "Home" means the picker has closed and the choice has been applied.
        waitFor(() -> activity.findViewById(R.id.edit_event_calendar) != null
                && "Home".contentEquals(((TextView) activity.findViewById(R.id.edit_event_calendar)).getText()));
        shadowOf(activity).clickMenuItem(R.id.menu_done);

        waitFor(activity::isFinishing);
        try (Cursor c = app.getContentResolver().query(CalendarContract.Events.CONTENT_URI,
                new String[]{CalendarContract.Events.CALENDAR_ID}, "title=?", new String[]{"Dentist"}, null)) {
            assertTrue(c.moveToFirst());
            // The row is saved under the picked calendar's id, not the one passed in calendar_id.
            assertEquals(home, c.getLong(0));
        }
    }

    /** Back from the calendar picker, the toolbar no longer shows the picker's title. */
    @Test
    public void theEditorShowsItsOwnTitleAfterBackFromTheCalendarPicker() throws Exception {
        Application app = setUpCalendarProvider();
        long work = CalendarProviderStandIn.addCalendar(app.getContentResolver(), "ann@example.test", "Work", 0xff3366cc);
        EditEventActivity activity = open(app, new Intent().putExtra("calendar_id", work).putExtra("event_title", "Dentist"));
        // The toolbar is read once and checked both while the picker is open and after it closes.
        Toolbar toolbar = activity.getToolbarController().getToolbar();

        activity.findViewById(R.id.edit_event_calendar).performClick();
        waitFor(() -> activity.findViewById(R.id.edit_event_select_calendar_recycler_view) != null);
        // While the picker is open, the toolbar shows the picker's own label.
        assertEquals(activity.getString(R.string.select_calendar_label), String.valueOf(toolbar.getTitle()));
        activity.onBackPressed();
        waitFor(() -> activity.findViewById(R.id.edit_event_select_calendar_recycler_view) == null);

        // Back in the editor, the title is empty again rather than still showing the picker's
        // label.
        assertEquals("", String.valueOf(toolbar.getTitle()));
    }

    @Test
    public void anEventFromATemplateKeepsItsDescriptionOnTheServer() throws Exception {
        Application app = setUpCalendarProvider();
        startGoogle();
        // Stores a template whose text is "Agenda: pricing", so the template list has one entry to
        // pick.
        app.getContentResolver().insert(EmailTemplates.CONTENT_URI,
                EmailTemplates.dtoToContentValues(EmailTemplates.newInstance("t1", ";ag", "Agenda: pricing")));
        EditEventActivity activity = open(app, new Intent().putExtra("calendar_id", googleCalendar(app))
                .putExtra("event_title", "Pricing call"));

        // The template row opens the template list; picking an entry puts its text into the
        // event's description.
        activity.findViewById(R.id.edit_event_template).performClick();
        waitFor(() -> clickableWithText(activity, "Agenda: pricing") != null);
        clickableWithText(activity, "Agenda: pricing").performClick();
        // Waits for the description field to exist before saving, so the template text is present
        // when Done is clicked.
        waitFor(() -> activity.findViewById(R.id.edit_event_description) != null);
        shadowOf(activity).clickMenuItem(R.id.menu_done);

        waitFor(activity::isFinishing);
        syncCalendar(app);
        // After sync, the server's event with this summary must carry the template text as its
        // description.
        assertTrue(mGoogle.events(GmailTestAccount.EMAIL).stream().anyMatch(e -> "Pricing call".equals(
                e.get("summary").getAsString()) && "Agenda: pricing".equals(e.get("description").getAsString())));
    }

    @Test
    public void aGuestBusyAtTheEventsTimeIsMarked() throws Exception {
        Application app = setUpCalendarProvider();
        startGoogle();
        long calendarId = googleCalendar(app);
        // bob is busy from 10:00 to 11:00 UTC on the server.
        mGoogle.addEvent("bob@acme.test", JsonParser.parseString("{\"summary\":\"Dentist\","
                + "\"start\":{\"dateTime\":\"2030-03-04T10:00:00Z\"},\"end\":{\"dateTime\":\"2030-03-04T11:00:00Z\"}}")
                .getAsJsonObject());
        // The new event runs from 10:30 to 11:30 UTC and overlaps the second half of bob's busy
        // time. It is parsed with the API's own date format, so both times use the same reading.
        long start = GoogleCalendarApi.getFreeTimeDateFormat().parse("2030-03-04T10:30:00Z").getTime();
        EditEventActivity activity = open(app, new Intent().putExtra("calendar_id", calendarId)
                .putExtra("start_millis", start).putExtra("end_millis", start + 60 * 60 * 1000L));

        addGuests(activity, "bob@acme.test", "carl@acme.test");

        TextView guests = activity.findViewById(R.id.edit_event_attendees);
        // Only bob, whose busy time overlaps the event, is marked; carl has no events, so he is
        // listed without a mark.
        waitFor(() -> "bob@acme.test (busy), carl@acme.test".contentEquals(guests.getText()));
    }

    /** Find a time for an evening event: the busy times come back, but all past the work day. */
    @Test
    public void findATimeInTheEveningSaysNoFreeTimeWasFound() throws Exception {
        Application app = setUpCalendarProvider();
        startGoogle();
        Calendar evening = Calendar.getInstance();
        // The event is set for 19:00 local time, after the work day; seconds are zeroed, but
        // milliseconds are left from the current time.
        evening.set(2030, Calendar.MARCH, 4, 19, 0, 0);
        EditEventActivity activity = open(app, new Intent().putExtra("calendar_id", googleCalendar(app))
                .putExtra("start_millis", evening.getTimeInMillis()).putExtra("end_millis", evening.getTimeInMillis() + 60 * 60 * 1000L));

        // Starts the search for free time around the event's times.
        activity.findViewById(R.id.edit_event_find_time).performClick();

        String noFreeTime = activity.getString(R.string.calendar_find_free_time_empty_view_subtitle_no_free_time);
        // Busy times do come back for the evening, yet the free-time screen must show its visible
        // "no free time" subtitle.
        waitFor(() -> !findViews(activity.getWindow().getDecorView(),
                v -> v instanceof TextView && noFreeTime.contentEquals(((TextView) v).getText()) && v.isShown()).isEmpty());
    }

    @Test
    public void anEventIsLoggedToTheCrmRecordChosenForIt() throws Exception {
        Application app = setUpCalendarProvider();
        mBackend = TestBackend.start(app);
        TestBackend.signIn(app);
        TestBackend.crmOrg(app, mBackend, "ann@example.test");
        JsonObject acme = new JsonObject();
        acme.addProperty("name", "Acme");
        String acmeId = mBackend.add("ann@example.test", "crm:sf1:Account", acme).get("id").getAsString();
        long calendarId = CalendarProviderStandIn.addCalendar(app.getContentResolver(), "ann@example.test", "Work", 0xff3366cc);
        EditEventActivity activity = open(app, new Intent().putExtra("calendar_id", calendarId)
                .putExtra("event_title", "Follow-up with Acme")
                .putExtra("event_record", new SalesforceRecordInfo("Account", acmeId, "Acme")));

        TextView logRow = activity.findViewById(R.id.edit_event_log_event);
        // The log row shows the record's name and becomes visible only once the record is known.
        waitFor(() -> "Acme".contentEquals(logRow.getText()) && logRow.getVisibility() == View.VISIBLE);
        logRow.performClick();
        // Robolectric records the started activity instead of launching it, so the log screen is
        // built from the recorded intent.
        ShadowActivity.IntentForResult logIntent = shadowOf(activity).getNextStartedActivityForResult();
        SalesforceLogEventActivity logScreen = Robolectric.buildActivity(SalesforceLogEventActivity.class,
                logIntent.intent).setup().get();
        shadowOf(logScreen).clickMenuItem(R.id.menu_save);
        assertEquals(Activity.RESULT_OK, shadowOf(logScreen).getResultCode());
        // Passes the log screen's result back to the editor as the system would, before the event
        // is saved.
        shadowOf(activity).receiveResult(logIntent.intent, Activity.RESULT_OK, shadowOf(logScreen).getResultIntent());
        shadowOf(activity).clickMenuItem(R.id.menu_done);

        waitFor(activity::isFinishing);
        // Saving creates exactly one CRM event, and it mentions both the event's title and the
        // account id.
        List<JsonObject> logged = mBackend.records("ann@example.test", "crm:sf1:Event");
        assertEquals(1, logged.size());
        assertTrue(logged.get(0).toString(), logged.get(0).toString().contains("Follow-up with Acme")
                && logged.get(0).toString().contains(acmeId));
    }

    /** The Google stand-in, with a Gmail API account whose organization has a building with one room. */
    private void startGoogle() throws Exception {
        // Fills mGoogle so tearDown can stop it and the tests can seed and read server events.
        mGoogle = GoogleCalendarStandIn.start(0);
        GoogleCalendarApi.sApiHost = mGoogle.getUrl();
        mGoogle.addAccount(GmailTestAccount.EMAIL, "token-1", true);
        mGoogle.addBuilding("hq", "Headquarters", "1");
        // Adds the one room, in building hq, with the resource address LISBON and a capacity of 6,
        // which pickRoom then finds by its building and room names.
        mGoogle.addRoom("hq", "r1", "Lisbon", "Headquarters-1-Lisbon (6)", LISBON, 6, "1");
    }

    /** The account as provisioning stores it, and its calendar as the first sync brings it down. */
    private static long googleCalendar(Application app) throws Exception {
        GmailTestAccount.setUpProvider();
        GmailTestAccount.create(app, "gmail_api", null, "127.0.0.1", "token-1");
        syncCalendar(app);
        try (Cursor c = app.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI, new String[]{"_id"},
                "ownerAccount=?", new String[]{GmailTestAccount.EMAIL}, null)) {
            assertTrue(c.moveToFirst());
            return c.getLong(0);
        }
    }

    /** Runs the Google calendar sync adapter for the account, as the system does on a manual sync. */
    private static void syncCalendar(Application app) throws Exception {
        GoogleCalendarService service = Robolectric.buildService(GoogleCalendarService.class).create().get();
        // mSyncAdapter is private, so it is reached by reflection. That lets onPerformSync run
        // directly on the test thread, and the sync has finished when this method returns.
        Field adapter = GoogleCalendarService.class.getDeclaredField("mSyncAdapter");
        adapter.setAccessible(true);
        Bundle extras = new Bundle();
        // Marks the sync as manual, as the system does for a user-requested sync.
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        ((AbstractThreadedSyncAdapter) adapter.get(service)).onPerformSync(new Account(GmailTestAccount.EMAIL,
                app.getString(R.string.account_manager_type_gmail_api)), extras, CalendarContract.AUTHORITY, null,
                new SyncResult());
    }

    /** The guests' addresses of the server's event with the title, in order, without the organizer. */
    private List<String> serverGuests(String title) {
        // Collects the attendee addresses of every server event whose summary equals the title;
        // events without attendees are skipped.
        List<String> emails = new ArrayList<>();
        for (JsonObject event : mGoogle.events(GmailTestAccount.EMAIL)) {
            if (title.equals(event.get("summary").getAsString()) && event.has("attendees")) {
                for (JsonElement attendee : event.getAsJsonArray("attendees")) {
                    emails.add(attendee.getAsJsonObject().get("email").getAsString());
                }
            }
        }
        // remove drops only the first occurrence of the organizer's address. Sorting makes the
        // result independent of the order the server returns.
        emails.remove(GmailTestAccount.EMAIL);
        Collections.sort(emails);
        return emails;
    }

    /** The editor opened with the extras, once it shows the event's times. */
    private static EditEventActivity open(Application app, Intent extras) throws InterruptedException {
        // putExtras copies the caller's extras into the launch intent, which adds suppress_toast
        // to every editor these tests open.
        Intent intent = new Intent(Intent.ACTION_VIEW).setClass(app, EditEventActivity.class).putExtras(extras)
                .putExtra("suppress_toast", true);
        EditEventActivity activity = Robolectric.buildActivity(EditEventActivity.class, intent).setup().get();
        // A non-empty start field means the event's times have been loaded into the editor.
        waitFor(() -> activity.findViewById(R.id.edit_event_start) != null
                && ((TextView) activity.findViewById(R.id.edit_event_start)).length() > 0);
        return activity;
    }

    /** Invites each address from the guests screen, then goes back to the editor. */
    private static void addGuests(EditEventActivity activity, String... emails) throws InterruptedException {
        // Opens the guests screen. Each invite returns to the guest list, so every pass waits for
        // the add button again.
        activity.findViewById(R.id.edit_event_attendees).performClick();
        for (String email : emails) {
            waitFor(() -> activity.findViewById(R.id.edit_event_add_attendee_bottom_sheet_button) != null);
            activity.findViewById(R.id.edit_event_add_attendee_bottom_sheet_button).performClick();
            waitFor(() -> activity.findViewById(R.id.add_attendee_invite_container) != null);
            ((SearchView) activity.findViewById(R.id.toolbar_search_view)).setQuery(email, false);
            activity.findViewById(R.id.add_attendee_invite_container).performClick();
        }
        // Waits for the guest list to be shown before going back, so the last invite is in it.
        waitFor(() -> activity.findViewById(R.id.edit_event_attendees_recycler_view) != null);
        activity.onBackPressed();
        // The attendees row is back once the editor is shown again.
        waitFor(() -> activity.findViewById(R.id.edit_event_attendees) != null);
    }

    /** Opens the rooms screen, picks the room from the building's list, goes back to the chosen rooms and confirms. */
    private static void pickRoom(EditEventActivity activity, String building, String room) throws InterruptedException {
        // The rooms row is hidden until it becomes visible, so the test waits before clicking it.
        waitFor(() -> activity.findViewById(R.id.edit_event_rooms).getVisibility() == View.VISIBLE);
        activity.findViewById(R.id.edit_event_rooms).performClick();
        waitFor(() -> activity.findViewById(R.id.info_screen) != null
                && activity.findViewById(R.id.building_search_button).getVisibility() == View.VISIBLE);
        activity.findViewById(R.id.building_search_button).performClick();
        waitFor(() -> clickableWithText(activity, building) != null);
        clickableWithText(activity, building).performClick();
        waitFor(() -> clickableWithText(activity, room) != null);
        clickableWithText(activity, room).performClick();
        // After a room is picked, the screen goes back to the building list, which shows the
        // building's name again.
        waitFor(() -> clickableWithText(activity, building) != null);
        activity.onBackPressed();
        // Going back shows the chosen-rooms screen, which must list the room before Done confirms
        // it.
        waitFor(() -> activity.findViewById(R.id.info_screen) != null && clickableWithText(activity, room) != null);
        shadowOf(activity).clickMenuItem(R.id.menu_done);
        // The editor's rooms row then names the picked room.
        waitFor(() -> activity.findViewById(R.id.edit_event_rooms) != null
                && ((TextView) activity.findViewById(R.id.edit_event_rooms)).getText().toString().contains(room));
    }

    /**
     * Returns the nearest clickable view for a visible TextView with exactly this text. It starts
     * at the first match and walks up its parents until one has a click listener, because the
     * label itself is often not the clickable view. It gives null when nothing matches or no
     * ancestor is clickable, which lets the callers use it inside waitFor.
     */
    private static View clickableWithText(Activity activity, String text) {
        List<View> found = findViews(activity.getWindow().getDecorView(),
                v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isShown());
        for (View v = found.isEmpty() ? null : found.get(0); v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.hasOnClickListeners()) {
                return v;
            }
        }
        return null;
    }

    /** The guests' addresses of the event with the title, in order, without the organizer. */
    private static List<String> guests(Application app, String title) {
        List<String> emails = new ArrayList<>();
        // The subquery matches the event by title; the organizer's address is excluded and rows
        // are sorted by address, the same shape serverGuests returns.
        try (Cursor c = app.getContentResolver().query(CalendarContract.Attendees.CONTENT_URI,
                new String[]{CalendarContract.Attendees.ATTENDEE_EMAIL},
                "event_id IN (SELECT _id FROM Events WHERE title=?) AND attendeeEmail<>?",
                new String[]{title, GmailTestAccount.EMAIL}, "attendeeEmail")) {
            while (c.moveToNext()) {
                emails.add(c.getString(0));
            }
        }
        return emails;
    }
}
