package com.android.calendar.event;

import static com.android.calendar.CalendarTestSupport.setUpCalendarProvider;
import static com.android.calendar.CalendarTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.provider.CalendarContract;
import android.widget.EditText;

import androidx.lifecycle.ViewModelProviders;

import com.android.calendar.CalendarProviderStandIn;
import com.android.calendar.viewmodel.EditEventViewModel;
import com.calvovik.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J21: a new event is created with a title and a guest and saved into CalendarContract. */
@RunWith(RobolectricTestRunner.class)
public class EditEventTest {

    @Test
    public void aNewEventWithAGuestIsSavedToTheChosenCalendar() throws Exception {
        Application app = setUpCalendarProvider();
        long calendarId = CalendarProviderStandIn.addCalendar(app.getContentResolver(), "ann@example.test", "Work", 0xff3366cc);
        Intent intent = new Intent(Intent.ACTION_VIEW).setClass(app, EditEventActivity.class)
                .putExtra("calendar_id", calendarId).putExtra("event_title", "Follow-up with Acme")
                .putExtra("suppress_toast", true);
        EditEventActivity activity = Robolectric.buildActivity(EditEventActivity.class, intent).setup().get();

        EditText title = activity.findViewById(R.id.edit_event_title);
        waitFor(() -> title != null && "Follow-up with Acme".contentEquals(title.getText()));
        ViewModelProviders.of(activity).get(EditEventViewModel.class).onInviteEmailClicked("bob@acme.test");
        shadowOf(activity).clickMenuItem(R.id.menu_done);

        waitFor(activity::isFinishing);
        try (Cursor events = app.getContentResolver().query(CalendarContract.Events.CONTENT_URI,
                new String[]{CalendarContract.Events._ID, CalendarContract.Events.CALENDAR_ID, CalendarContract.Events.DTSTART,
                        CalendarContract.Events.DTEND}, "title=?", new String[]{"Follow-up with Acme"}, null)) {
            assertTrue(events.moveToFirst());
            assertEquals(calendarId, events.getLong(1));
            assertEquals(60 * 60 * 1000L, events.getLong(3) - events.getLong(2));
            try (Cursor guests = app.getContentResolver().query(CalendarContract.Attendees.CONTENT_URI,
                    new String[]{CalendarContract.Attendees.ATTENDEE_EMAIL}, "event_id=?",
                    new String[]{events.getString(0)}, "attendeeEmail")) {
                assertEquals(2, guests.getCount());
                guests.moveToFirst();
                assertEquals("ann@example.test", guests.getString(0));
                guests.moveToNext();
                assertEquals("bob@acme.test", guests.getString(0));
            }
        }
    }
}
