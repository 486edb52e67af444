/*
 * Robolectric tests of the day view. The first seeds the calendar provider with one calendar and
 * two hour-long events a day apart. It then shows a one-day OneDayFragment at the first event's
 * start, waits for a view tagged with that Event, and checks the tag's times and location. The
 * second puts a SyncedScrollView under a DayViewScrollManager. It checks that a scroll set through
 * setScrollInternal with true moves the view but leaves the manager's scroll position at 0.
 */
package com.android.calendar.day;

import static com.android.calendar.CalendarTestSupport.findViews;
import static com.android.calendar.CalendarTestSupport.setUpCalendarProvider;
import static com.android.calendar.CalendarTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.android.calendar.Event;
import com.android.providers.calendar.CalendarProviderStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;

/** J19: the day view shows the events of the day that are in CalendarContract. */
@RunWith(RobolectricTestRunner.class)
public class DayViewTest {

    @Test
    public void aTimedEventOfTheDayIsLaidOutInItsColumn() throws Exception {
        Application app = setUpCalendarProvider();
        Calendar day = Calendar.getInstance();
        // Today at 10:00 local time, the start the assertions below read back as minute 600.
        day.set(Calendar.HOUR_OF_DAY, 10);
        day.set(Calendar.MINUTE, 0);
        long start = day.getTimeInMillis();
        long calendarId = CalendarProviderStandIn.addCalendar(app.getContentResolver(), "ann@example.test", "Work", 0xff3366cc);
        CalendarProviderStandIn.addEvent(app.getContentResolver(), calendarId, "Pipeline review", "Room 4", null,
                start, start + DateUtils.HOUR_IN_MILLIS, "ann@example.test");
        // Starts exactly one day after the first event, so it falls outside the one-day range
        // asked for below; no assertion is made about it.
        CalendarProviderStandIn.addEvent(app.getContentResolver(), calendarId, "Tomorrow's call", null, null,
                start + DateUtils.DAY_IN_MILLIS, start + DateUtils.DAY_IN_MILLIS + DateUtils.HOUR_IN_MILLIS, null);

        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        OneDayFragment fragment = new OneDayFragment();
        Bundle args = new Bundle();
        // The arguments ask for one day, at the first event's start.
        args.putInt("num_days", 1);
        args.putLong("time_in_millis", start);
        fragment.setArguments(args);
        // commitNow attaches the fragment at once, so requireView below already has a view.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

        View root = fragment.requireView();
        // Events reach the view after the view exists, so the test polls until a view tagged with
        // the wanted Event is there.
        waitFor(() -> !eventViews(root, "Pipeline review").isEmpty());
        Event shown = (Event) eventViews(root, "Pipeline review").get(0).getTag();
        // Times on the Event are minutes past midnight: 10:00 gives 10 × 60 = 600, and the end an
        // hour later gives 660.
        assertEquals(600, shown.startTime);
        assertEquals(660, shown.endTime);
        assertEquals("Room 4", shown.location.toString());
    }

    @Test
    public void aSmoothScrollSetByTheManagerIsNotReportedBackToIt() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        SyncedScrollView hours = new SyncedScrollView(activity);
        View day = new View(activity);
        // A 1000-high child inside the 200-high view set below leaves room to scroll down to 600.
        day.setMinimumHeight(1000);
        hours.addView(day);
        activity.setContentView(hours, new ViewGroup.LayoutParams(100, 200));
        DayViewScrollManager manager = new DayViewScrollManager(null, null, false);
        manager.add(hours);
        // Lets layout and any posted work settle before the scroll.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // Per the test's name, this is a smooth scroll set the way the manager sets one.
        hours.setScrollInternal(600, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // computeScroll advances the scroll to its end, so getScrollY reads the target 600; the
        // manager stays at 0 because this scroll is not reported back to it.
        hours.computeScroll();
        assertEquals(600, hours.getScrollY());
        assertEquals(0, manager.getScrollY());
    }

    /**
     * Views whose tag is an Event with exactly this title; contentEquals compares against the
     * title as a CharSequence.
     */
    private static List<View> eventViews(View root, String title) {
        return findViews(root, v -> v.getTag() instanceof Event && title.contentEquals(((Event) v.getTag()).title));
    }
}
