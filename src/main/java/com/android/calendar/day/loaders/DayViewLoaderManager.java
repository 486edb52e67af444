/*
 * Manages a sliding set of loaders, each covering mWindowSize days and identified by its start
 * Julian day. getEventsForDay returns the cached result for the window starting at the requested
 * day. It makes sure loaders exist for that window and for mPreloadSize/2 windows on each side,
 * and destroys every other loader. For example, with window 7, preload 4 and day 100, it keeps
 * windows 86, 93, 100, 107 and 114.
 */
package com.android.calendar.day.loaders;

import android.content.Context;
import android.os.Bundle;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class DayViewLoaderManager extends AbstractDayViewLoaderManager<CalendarResult> {																
	public DayViewLoaderManager(Context context, LoaderManager manager,
			int window, int preload, int maxNewEvents) {
		super(context, manager, window, preload, maxNewEvents);
	}
		
	@Override
	public CalendarResult getEventsForDay(int julianDay) {
		// Create a list of all existing loaders
		Set<Integer> loaders = new HashSet<Integer>();

		CalendarResult info = null;
		int relativeDay = julianDay;
		if (!mCalendarResultByStartDay.containsKey(julianDay)) {
			// We don't have the data for this day
			mCalendarResultByStartDay.put(julianDay, null);
			mLoaderManager.initLoader(julianDay, null, this);
		} else {
			info = mCalendarResultByStartDay.get(julianDay);
		}
		
		// Keep track of the loaders we used
		loaders.add(julianDay);

		// Ensure we're pre-loading the desired number of days on both sides
		int preload = mPreloadSize / 2;
		int day;
		for (int i = 1; i <= preload; i++) {
			day = relativeDay + (mWindowSize * i);

			loaders.add(day);
			if (!mCalendarResultByStartDay.containsKey(day)) {
				mCalendarResultByStartDay.put(day, null);
				mLoaderManager.initLoader(day, null, this);
			}

			day = relativeDay - (mWindowSize * i);

			loaders.add(day);
			if (!mCalendarResultByStartDay.containsKey(day)) {
				mCalendarResultByStartDay.put(day, null);
				mLoaderManager.initLoader(day, null, this);
			}
		}

		// Loaders for windows outside the kept set are destroyed and their entries dropped.
		Iterator<Integer> iter = mCalendarResultByStartDay.keySet().iterator();
		while (iter.hasNext()) {
			Integer key = iter.next();
			if (!loaders.contains(key)) {
				mLoaderManager.destroyLoader(key);
				iter.remove();
			}
		}

		// Null when this window's data has just been requested or has not finished loading.
		return info;
	}
	@Override
	public Loader<CalendarResult> onCreateLoader(int id, Bundle args) {
		// The loader id is used as the window's start day, so ids and map keys match.
		return new DayViewCalendarLoader(mContext, id, mWindowSize);
	}

	@Override
	public void reloadEvents() {
		// Restarts every tracked window, including ones still pending, so each delivers fresh data
		// through onLoadFinished.
		for (Integer key : mCalendarResultByStartDay.keySet()) {
			mLoaderManager.restartLoader(key, null, this);
		}
	}

	@Override
	public void onLoaderReset(Loader<CalendarResult> arg0) {
	}
}
