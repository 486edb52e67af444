/*
 * Robolectric tests of two calendar helpers: the repeat text that EventRecurrenceFormatter builds
 * for a parsed rule, and the free-time slots that CalendarFreeTimeItemsProcessor keeps. repeat
 * parses a rule string, gives it a start time and formats it. slot builds a free-time item at a
 * given hour on a given day, with the attendees who are unavailable. The free-time test starts at
 * least two weeks from now and moves forward to a Wednesday, so the Thursday and Saturday it uses
 * fall in the same week.
 */
package com.android.calendar;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.text.format.Time;

import com.android.calendarcommon2.EventRecurrence;
import com.android.emailcommon.dto.CalendarFreeTimeItemDTO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/** The repeat texts of recurring events and the free-time filtering of the event editor. */
@RunWith(RobolectricTestRunner.class)
public class CalendarRulesTest {

    private static String repeat(String rrule, long startMillis, boolean withEnd) {
        Context context = RuntimeEnvironment.getApplication();
        EventRecurrence recurrence = new EventRecurrence();
        // The test passes rules both with and without the "RRULE:" prefix.
        recurrence.parse(rrule);
        Time start = new Time();
        start.set(startMillis);
        // Texts that depend on the day, such as the nth weekday of a month, need this start date.
        recurrence.setStartDate(start);
        // With withEnd true the end part is added, as in "  |  for 5 times" for COUNT=5.
        return EventRecurrenceFormatter.getRepeatString(context, context.getResources(), recurrence, withEnd);
    }

    @Test
    public void repeatTextsFollowFrequencyIntervalCountAndNthWeekday() {
        // The start falls on a month's second Tuesday, which is the day that the BYDAY=2TU case
        // names.
        Calendar secondTuesday = Calendar.getInstance();
        secondTuesday.set(2030, Calendar.MARCH, 12, 9, 0, 0);
        long start = secondTuesday.getTimeInMillis();
        // All five weekdays give the weekday text rather than a list of days.
        assertEquals("Weekly on weekdays", repeat("FREQ=WEEKLY;BYDAY=MO,TU,WE,TH,FR", start, false));
        assertEquals("Every 2 weeks", repeat("FREQ=WEEKLY;INTERVAL=2;BYDAY=TU", start, false));
        assertEquals("Every 3 days  |  for 5 times", repeat("RRULE:FREQ=DAILY;INTERVAL=3;COUNT=5", start, true));
        assertEquals("Monthly (on every second Tuesday)", repeat("FREQ=MONTHLY;BYDAY=2TU", start, false));
        assertEquals("Yearly", repeat("FREQ=YEARLY", start, false));
    }

    private static CalendarFreeTimeItemDTO slot(Calendar day, int hour, int minutes, String... unavailable) {
        Calendar c = (Calendar) day.clone();
        c.set(Calendar.HOUR_OF_DAY, hour);
        // Only the hour and minute are set; the day, the seconds and the milliseconds come from
        // day.
        c.set(Calendar.MINUTE, 0);
        long start = c.getTimeInMillis();
        // The end is the start plus minutes × 60000, so 60 minutes adds 3,600,000 ms; the
        // unavailable attendees are copied into a mutable list.
        return new CalendarFreeTimeItemDTO(start, start + minutes * 60000L, new ArrayList<>(Arrays.asList(unavailable)));
    }

    @Test
    public void freeTimesOutsideTheWorkdayOrOnTheWeekendAreDropped() {
        Calendar wednesday = Calendar.getInstance();
        wednesday.add(Calendar.DAY_OF_YEAR, 14);
        // Steps forward one day at a time until the day is a Wednesday, which takes at most six
        // steps.
        while (wednesday.get(Calendar.DAY_OF_WEEK) != Calendar.WEDNESDAY) {
            wednesday.add(Calendar.DAY_OF_YEAR, 1);
        }
        wednesday.set(Calendar.HOUR_OF_DAY, 10);
        wednesday.set(Calendar.MINUTE, 0);
        Calendar thursday = (Calendar) wednesday.clone();
        thursday.add(Calendar.DAY_OF_YEAR, 1);
        Calendar saturday = (Calendar) wednesday.clone();
        saturday.add(Calendar.DAY_OF_YEAR, 3);

        // Four slots go in: Wednesday at 11 with everyone free, Saturday at 11, Wednesday at 19,
        // and Thursday at 9 with one attendee unavailable.
        CalendarFreeTimeItemDTO wednesdayAt11 = slot(wednesday, 11, 60);
        CalendarFreeTimeItemDTO thursdayAt9 = slot(thursday, 9, 60, "bob@acme.test");
        List<CalendarFreeTimeItemDTO> items = Arrays.asList(wednesdayAt11, slot(saturday, 11, 60),
                slot(wednesday, 19, 60), thursdayAt9);
        CalendarFreeTimeItemsProcessor processor = new CalendarFreeTimeItemsProcessor(RuntimeEnvironment.getApplication(),
                wednesday.getTimeInMillis(), items, wednesday, 0);

        // The Saturday slot (weekend) and the 19:00 slot (outside the workday) are dropped, which
        // leaves 2 of the 4.
        assertEquals(2, processor.getTotalFreeTimeItemDisplayedCount());
        // Only the Wednesday slot has every attendee free.
        assertEquals(1, processor.getFreeTimeItemWithoutUnavailableAttendeesCount());
        // The kept slots stay in time order, Wednesday before Thursday.
        assertEquals(Arrays.asList(wednesdayAt11, thursdayAt9), processor.mBestTimes);
        // An empty input displays nothing.
        assertEquals(0, new CalendarFreeTimeItemsProcessor(RuntimeEnvironment.getApplication(), wednesday.getTimeInMillis(),
                Collections.<CalendarFreeTimeItemDTO>emptyList(), wednesday, 0).getTotalFreeTimeItemDisplayedCount());
    }
}
