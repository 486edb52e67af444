/*
 * Loads in the background the events of a window of days and prepares them for day-view layout.
 * All-day events are collected on their own. Timed events are clamped to the window, multi-day
 * ones are split, all are sorted by layout start, and they are placed into one list per day. The
 * result is a CalendarResult covering exactly mNumDaysToLoad days.
 */
package com.android.calendar.day.loaders;

import android.content.Context;
import android.text.format.DateUtils;
import android.text.format.Time;

import androidx.loader.content.AsyncTaskLoader;

import com.android.calendar.Event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DayViewCalendarLoader extends AsyncTaskLoader<CalendarResult> {
	
	private int mStartJulianDay;
	private int mNumDaysToLoad;
	private Time mTime = new Time();

	public DayViewCalendarLoader(Context context, int startDay, int numDays) {
		super(context);
		mStartJulianDay = startDay;
		mNumDaysToLoad = numDays;
		mTime = new Time();
	}

	@Override
	public CalendarResult loadInBackground() {
		List<Event> events = new ArrayList<Event>();
		Event.loadEvents(getContext(), events, mStartJulianDay, mNumDaysToLoad);
		
		List<Event> allDayEvents = new ArrayList<Event>();
		List<Event> tmpEvents = new ArrayList<Event>();
		
		// For a start of day 100 and 7 days, lastDay is 106.
		int lastDay = mStartJulianDay + mNumDaysToLoad - 1;
		
		for (Event event : events) {
			if (event.drawAsAllday()) {
				allDayEvents.add(event);
				continue;
			}
			
			// Adjust start time if necessary
			if (event.startDay < mStartJulianDay) {
				mTime.setJulianDay(mStartJulianDay);
				event.startTime = 0;
				event.startDay = mStartJulianDay;
				event.startMillisForLayout = mTime.toMillis(false);
			}
			
			// Adjust end time if necessary
			if (event.endDay > lastDay) {
				// An event running past the window is cut at midnight after lastDay, which is
				// minute 1440 of lastDay.
				mTime.setJulianDay(lastDay + 1);
				event.endDay = lastDay;
				event.endTime = 1440;
				event.endMillisForLayout = mTime.toMillis(false);
			}
			
			// Only events that fit within one day after clamping are added directly.
			if ((event.endDay - event.startDay + 1) == 1) {
				tmpEvents.add(event);
				continue;
			}
			
			// Multi-day timed events go through Event.splitMultiDayEvent with tmpEvents as its
			// output list.
			Event.splitMultiDayEvent(tmpEvents, event, mTime);
		}
		
		Collections.sort(tmpEvents, new Comparator<Event>() {
			@Override
			public int compare(Event e1, Event e2) {
				if (e1.getStartMillisForLayout() == e2.getStartMillisForLayout()) {
					return 0;
				}
				
				// Sort events by start-time
				return e1.getStartMillisForLayout() > e2.getStartMillisForLayout() ? 1 : -1;
			}
		});
		
		// Positions use the same 15-minute value for both groups, with the all-day flag set only
		// for all-day events.
		Event.doComputePositions(allDayEvents, DateUtils.MINUTE_IN_MILLIS * 15, true);
		Event.doComputePositions(tmpEvents, DateUtils.MINUTE_IN_MILLIS * 15, false);
		
		List<List<Event>> eventsByDays = new ArrayList<List<Event>>();
		for (int i = 0; i < mNumDaysToLoad; i++) {
			eventsByDays.add(new ArrayList<Event>());
		}
		
		for (Event event : tmpEvents) {
			// The slot index is the event's offset from the window start; the clamping above keeps
			// directly added events within 0 to mNumDaysToLoad - 1.
			eventsByDays.get(event.startDay - mStartJulianDay).add(event);
		}
		
		return new CalendarResult(mStartJulianDay, mNumDaysToLoad, allDayEvents, eventsByDays);
	}
	
	@Override
	protected void onStartLoading() {
		// Every start of loading forces a fresh background load rather than delivering an earlier
		// result.
		forceLoad();
	}
	
}
