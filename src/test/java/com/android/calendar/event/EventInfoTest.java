/*
 * Writes events and attendees straight into the calendar provider, opens EventInfoActivity on an
 * event's content URI and checks what the details screen shows. openQuarterlyReview seeds the
 * event that the first two tests share: a location, a Meet link in the description and two guests.
 * The first test checks the title, location, join button, guest names and response row. The second
 * opens the email-guests screen from the attendees header. The third checks that an all-day event
 * stored at UTC midnight shows its own date when the default zone is west of UTC.
 */
package com.android.calendar.event;

import static com.android.calendar.CalendarTestSupport.findViews;
import static com.android.calendar.CalendarTestSupport.setUpCalendarProvider;
import static com.android.calendar.CalendarTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import com.android.calendar.EventInfoActivity;
import com.android.providers.calendar.CalendarProviderStandIn;
import com.calvovik.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.TimeZone;

/** J20: the event details show the event of CalendarContract with its guests and its call; the guests can be emailed. */
@RunWith(RobolectricTestRunner.class)
public class EventInfoTest {

    @Test
    public void detailsShowTitleLocationGuestsAndTheMeetingLink() throws Exception {
        EventInfoActivity activity = openQuarterlyReview();

        TextView title = activity.findViewById(R.id.event_info_title);
        // The event loads asynchronously, so the title is waited for before the location is read
        // directly.
        waitFor(() -> title != null && "Quarterly review".contentEquals(title.getText()));
        assertEquals("HQ, Room 4", ((TextView) activity.findViewById(R.id.event_info_location)).getText().toString());
        // The join button becomes visible because of the Meet link in the event's description.
        waitFor(() -> activity.findViewById(R.id.event_info_join).getVisibility() == View.VISIBLE);
        waitFor(() -> !findViews(activity.getWindow().getDecorView(),
                v -> v instanceof TextView && "Bob Stone".contentEquals(((TextView) v).getText())).isEmpty());
        assertTrue(activity.findViewById(R.id.event_info_response).getVisibility() == View.VISIBLE);
    }

    @Test
    public void emailGuestsListsTheGuestsToFollowUpWith() throws Exception {
        EventInfoActivity activity = openQuarterlyReview();
        // The attendees header appears once guests are loaded; clicking it opens the email-guests
        // screen.
        waitFor(() -> activity.findViewById(R.id.event_attendees_fixed_top_label_container) != null);

        activity.findViewById(R.id.event_attendees_fixed_top_label_container).performClick();

        waitFor(() -> activity.findViewById(R.id.event_email_attendees_follow_up_button) != null);
        // The search is limited to the email screen's list, so the same name on the details screen
        // cannot satisfy the wait.
        View emailScreen = activity.findViewById(R.id.event_email_attendees_recycler_view);
        waitFor(() -> !findViews(emailScreen, v -> v instanceof TextView
                && "Bob Stone".contentEquals(((TextView) v).getText())).isEmpty());
    }

    @Test
    public void anAllDayEventShowsItsOwnDayWestOfUtc() throws Exception {
        // The default zone is saved and restored in finally, so the change does not leak into
        // other tests.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            Application app = setUpCalendarProvider();
            long calendarId = CalendarProviderStandIn.addCalendar(app.getContentResolver(), "ann@example.test", "Work", 0xff3366cc);
            // March 15, 2030, stored at UTC midnight as all-day events are
            long start = 1899763200000L;
            long eventId = CalendarProviderStandIn.addEvent(app.getContentResolver(), calendarId, "Offsite",
                    null, null, start, start + DateUtils.DAY_IN_MILLIS, "ann@example.test");
            // Marks the event all-day with a UTC time zone, as the provider stores all-day events.
            ContentValues allDay = new ContentValues();
            allDay.put(CalendarContract.Events.ALL_DAY, 1);
            allDay.put(CalendarContract.Events.EVENT_TIMEZONE, "UTC");
            Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId);
            app.getContentResolver().update(uri, allDay, null, null);

            EventInfoActivity activity = Robolectric.buildActivity(EventInfoActivity.class,
                    new Intent(Intent.ACTION_VIEW, uri).setClass(app, EventInfoActivity.class)).setup().get();

            TextView when = activity.findViewById(R.id.event_info_when);
            waitFor(() -> when != null && when.getText().length() > 0);
            // In New York, UTC midnight of March 15 is the evening of March 14 local time, yet the
            // screen must show March 15.
            assertEquals("Friday, March 15, 2030", when.getText().toString());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** The details of an event with a meeting link and two guests. */
    private static EventInfoActivity openQuarterlyReview() {
        Application app = setUpCalendarProvider();
        // The event starts one day from now and lasts an hour.
        long start = System.currentTimeMillis() + DateUtils.DAY_IN_MILLIS;
        long calendarId = CalendarProviderStandIn.addCalendar(app.getContentResolver(), "ann@example.test", "Work", 0xff3366cc);
        long eventId = CalendarProviderStandIn.addEvent(app.getContentResolver(), calendarId, "Quarterly review",
                "HQ, Room 4", "Join at https://meet.google.com/abc-defg-hij", start, start + DateUtils.HOUR_IN_MILLIS,
                "ann@example.test");
        // Ann, the organizer, has accepted and Bob is tentative; both are required guests.
        CalendarProviderStandIn.addAttendee(app.getContentResolver(), eventId, "Ann Lee", "ann@example.test",
                CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED, CalendarContract.Attendees.TYPE_REQUIRED);
        CalendarProviderStandIn.addAttendee(app.getContentResolver(), eventId, "Bob Stone", "bob@acme.test",
                CalendarContract.Attendees.ATTENDEE_STATUS_TENTATIVE, CalendarContract.Attendees.TYPE_REQUIRED);

        // The intent's data is the event's content URI with its id, which is how the details
        // screen is told which event to load.
        Intent intent = new Intent(Intent.ACTION_VIEW, ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId))
                .setClass(app, EventInfoActivity.class);
        return Robolectric.buildActivity(EventInfoActivity.class, intent).setup().get();
    }
}
