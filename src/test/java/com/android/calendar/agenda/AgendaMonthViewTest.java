/*
 * End-to-end Robolectric test of the agenda. It adds a calendar and a one-hour event today through
 * the content resolver, then opens the agenda on the main screen and waits for the event's row. It
 * checks the month view's per-day calendar sets and the calendar's color. Finally it taps the row
 * and follows the started intent into EventInfoActivity.
 */
package com.android.calendar.agenda;

import static com.android.calendar.CalendarTestSupport.findViews;
import static com.android.calendar.CalendarTestSupport.openAgendaOnMainScreen;
import static com.android.calendar.CalendarTestSupport.setUpCalendarProvider;
import static com.android.calendar.CalendarTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.CalendarContract;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.calendar.CalendarController;
import com.android.calendar.EventInfoActivity;
import com.android.calendar.month.RIQMonthView;
import com.android.providers.calendar.CalendarProviderStandIn;
import com.calvovik.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.List;
import java.util.Set;

/** J19: the agenda lists the day's events of CalendarContract, the month view marks their day, a row opens. */
@RunWith(RobolectricTestRunner.class)
public class AgendaMonthViewTest {

    @Test
    public void todaysEventIsListedAndItsDayMarked() throws Exception {
        Application app = setUpCalendarProvider();
        Calendar day = Calendar.getInstance();
        // Today at exactly 10:00:00.000, so the start equals the begin time that the details
        // intent carries.
        day.set(Calendar.HOUR_OF_DAY, 10);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        long start = day.getTimeInMillis();
        // The ARGB color is stored with the calendar and is later read back unchanged by
        // getColorFromCalendarId.
        long calendarId = CalendarProviderStandIn.addCalendar(app.getContentResolver(), "ann@example.test", "Work", 0xff3366cc);
        long eventId = CalendarProviderStandIn.addEvent(app.getContentResolver(), calendarId, "Pipeline review", "Room 4", null,
                start, start + DateUtils.HOUR_IN_MILLIS, "ann@example.test");

        // The calendar that the React "Now" screen opens on the main screen.
        AgendaFragment fragment = openAgendaOnMainScreen();

        View root = fragment.requireView();
        // The list fills asynchronously, so the test waits until a title view shows the event's
        // name.
        waitFor(() -> !findViews(root, v -> v.getId() == R.id.event_title
                && "Pipeline review".contentEquals(((TextView) v).getText())).isEmpty());
        // The parent of the first title view is its row; with a single event this is the event's
        // row.
        View row = (View) findViews(root, v -> v.getId() == R.id.event_title).get(0).getParent();
        assertEquals("Room 4", ((TextView) row.findViewById(R.id.event_location)).getText().toString());

        // Several month views may be in the tree, so the test keeps the one for the current month.
        List<View> months = findViews(root, v -> v instanceof RIQMonthView
                && ((RIQMonthView) v).getMonth() == day.get(Calendar.MONTH));
        RIQMonthView month = (RIQMonthView) months.get(0);
        // The month view is drawn onto an off-screen 700×300 bitmap before its event data is read.
        month.draw(new Canvas(Bitmap.createBitmap(700, 300, Bitmap.Config.ARGB_8888)));
        // Holds one set of calendar ids per day of the month, with index 0 for day 1; on the 15th,
        // index 14 holds the added calendar.
        List<Set<Integer>> events = fragment.getEvents(month.getYear(), month.getMonth());
        assertEquals(Set.of((int) calendarId), events.get(day.get(Calendar.DAY_OF_MONTH) - 1));
        // Exactly one day of the month has any events.
        assertEquals(1, events.stream().filter(s -> !s.isEmpty()).count());
        assertEquals(0xff3366cc, fragment.getColorFromCalendarId((int) calendarId));

        // A tap on the row opens the event's details.
        ListView list = root.findViewById(R.id.agenda_list);
        // Position 0 is the only row, so it is the row of the added event.
        list.performItemClick(row, 0, list.getItemIdAtPosition(0));
        Intent details = shadowOf(fragment.requireActivity()).getNextStartedActivity();
        // The intent's data is the event's content URI with its id appended, and its begin-time
        // extra equals start.
        assertEquals(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId), details.getData());
        assertEquals(start, details.getLongExtra(CalendarController.EXTRA_EVENT_BEGIN_TIME, 0));
        // Builds the details activity from that same intent and waits until it shows the event's
        // title.
        EventInfoActivity info = Robolectric.buildActivity(EventInfoActivity.class, details).setup().get();
        waitFor(() -> info.findViewById(R.id.event_info_title) != null
                && "Pipeline review".contentEquals(((TextView) info.findViewById(R.id.event_info_title)).getText()));
    }
}
