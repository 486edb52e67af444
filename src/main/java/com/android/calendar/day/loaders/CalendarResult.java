/*
 * Holds the loaded events for a window of numDays days from startJulianDay, with all-day events
 * kept apart and timed events split into one list per day.
 */
package com.android.calendar.day.loaders;

import com.android.calendar.Event;

import java.util.List;

public class CalendarResult {
	public int startJulianDay;
	public int numDays;
	private List<Event> allDayEvents;
	private List<List<Event>> events;

	public CalendarResult(int startJulianDay, int numDays,
			List<Event> allDayEvents, List<List<Event>> events) {
		this.startJulianDay = startJulianDay;
		this.numDays = numDays;
		this.allDayEvents = allDayEvents;
		this.events = events;
	}

	public List<Event> getEventsForDay(int julianDay) {
		if (events != null) {
			// Indexes by offset from the start day, so julianDay must lie inside the window.
			return events.get(julianDay - startJulianDay);
		}
		return null;
	}

	public List<Event> getAllDayEvents() {
		return allDayEvents;
	}
}
