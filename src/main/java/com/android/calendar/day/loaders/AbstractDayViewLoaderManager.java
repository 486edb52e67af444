/*
 * Keeps the results of calendar loads for windows of days, plus a bounded set of unsaved new
 * events, and pushes both to listeners registered per Julian day. Finished loads arrive in
 * onLoadFinished, which stores each result by the window's start day. It sends all-day events to
 * the listener registered for that start day, and timed events plus any new events to the listener
 * of each day in the window. addNewEvent splits an event that crosses midnight into two linked
 * parts, evicts the oldest event when the limit is reached, and re-sorts and re-positions every
 * touched day before notifying. Subclasses decide which windows to load and when.
 */
package com.android.calendar.day.loaders;

import android.content.Context;
import android.text.format.DateUtils;
import android.text.format.Time;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.android.calendar.Event;
import com.android.calendar.day.NewEventDTO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class AbstractDayViewLoaderManager<T extends CalendarResult>
		implements LoaderManager.LoaderCallbacks<T> {

	public interface OnDataChangedListener {
		public void onUpdate(List<Event> events, List<NewEventDTO> newEvents, int day);

		public void onNewEventsChanged(List<NewEventDTO> newEvents, int day);

		public void onNewEventsCleared(int startDay);
	}

	protected int mMaxNewEvents;
	protected int mWindowSize;
	protected int mPreloadSize;
	protected Context mContext;
	protected LoaderManager mLoaderManager;
	protected Time mTime;
	/**
	 * Keyed by the first Julian day of each window, which is also the loader id; a subclass may
	 * store null here while a load is still pending.
	 */
	protected Map<Integer, T> mCalendarResultByStartDay;
	/**
	 * One listener per day, so registering the same day again replaces the earlier listener.
	 */
	protected Map<Integer, OnDataChangedListener> mCalendarDataListenerByJulianDay = new HashMap<Integer, OnDataChangedListener>();
	/**
	 * Keyed by window start day, so only a listener registered for exactly that day receives
	 * all-day events.
	 */
	protected Map<Integer, OnDataChangedListener> mAllDayListenerByStartDay = new HashMap<Integer, OnDataChangedListener>();
	protected Map<Integer, List<NewEventDTO>> mNewEventsByJulianDay = new HashMap<Integer, List<NewEventDTO>>();
	/**
	 * Holds only the first part of each new event, oldest first; the second part of a split event
	 * is reached through siblingEvent.
	 */
	protected LinkedList<NewEventDTO> mNewEventsInsertionOrder = new LinkedList<NewEventDTO>();

	public AbstractDayViewLoaderManager(Context context,
			LoaderManager loaderManager, int window, int preload, int maxNewEvents) {
		mContext = context;
		mLoaderManager = loaderManager;
		mWindowSize = window;
		mPreloadSize = preload;
		mMaxNewEvents = maxNewEvents;

		mCalendarResultByStartDay = new HashMap<Integer, T>(mPreloadSize);
		mTime = new Time();
	}

	public void registerEventListener(int julianDay,
			OnDataChangedListener listener) {
		mCalendarDataListenerByJulianDay.put(julianDay, listener);
	}

	public void unregisterEventListener(int julianDay) {
		mCalendarDataListenerByJulianDay.remove(julianDay);
	}

	public void registerAllDayListener(int julianDay,
			OnDataChangedListener listener) {
		mAllDayListenerByStartDay.put(julianDay, listener);
	}

	public void unregisterAllDayListener(int julianDay) {
		mAllDayListenerByStartDay.remove(julianDay);
	}

	public void destroyLoaders() {
		Integer id;
		Iterator<Integer> iter = mCalendarResultByStartDay.keySet().iterator();
		while (iter.hasNext()) {
			id = iter.next();
			mLoaderManager.destroyLoader(id);
			// Removing through the iterator drops each entry as its loader is destroyed, without a
			// concurrent-modification failure.
			iter.remove();
		}
	}

	@Override
	public void onLoadFinished(Loader<T> activeLoader, T info) {
		if (info == null) {
			// Nothing was loaded; forget this loader's slot
			mCalendarResultByStartDay.remove(activeLoader.getId());
			return;
		}

		// Stored under the result's own start day rather than the loader id; the two match when
		// loaders are created with the start day as id.
		mCalendarResultByStartDay.put(info.startJulianDay, info);

		int julianDay = info.startJulianDay;
		List<Event> events;

		OnDataChangedListener changedListener = mAllDayListenerByStartDay
				.get(julianDay);
		if (changedListener != null) {
			// All-day rows get no new events, hence the null second argument.
			changedListener.onUpdate(info.getAllDayEvents(), null, julianDay);
		}

		// For a result starting at day 100 with numDays 3, the listeners for days 100, 101 and 102
		// are notified.
		for (int i = 0; i < info.numDays; i++, julianDay++) {
			changedListener = mCalendarDataListenerByJulianDay.get(julianDay);
			if (changedListener != null) {
				events = info.getEventsForDay(julianDay);
				changedListener.onUpdate(events,
						getNewEventsForDay(julianDay), julianDay);
			}
		}
	}

	public abstract T getEventsForDay(int julianDay);

	public abstract void reloadEvents();

	public List<NewEventDTO> getNewEventsForDay(int julianDay) {
		// Null for a day that has had no new event since the last clear.
		return mNewEventsByJulianDay.get(julianDay);
	}

	public long getStartMillisForNewEvent(int defaultNewEventDuration,
			int julianDay, float time) {
		int hourTime = (int) time;
		int minute = 0;
		// Minutes are only snapped for 15 and 30 minute durations
		if (defaultNewEventDuration == 15 || defaultNewEventDuration == 30) {
			int mMinuteSnap01 = defaultNewEventDuration;
			// With time 9.8 and duration 15, minute is 48, which snaps down to 45, giving 9:45;
			// with duration 60, minute stays 0, giving 9:00.
			minute = (int) (60 * (time - hourTime));
			minute = ((minute / mMinuteSnap01) * mMinuteSnap01);

		}

		mTime.setJulianDay(julianDay);
		mTime.hour = hourTime;
		mTime.minute = minute;
		return mTime.toMillis(false);
	}

	/**
	 * Ties compare as equal, and Collections.sort is stable, so events with the same start keep
	 * their insertion order.
	 */
	private Comparator<Event> mEventComparator = new Comparator<Event>() {
		@Override
		public int compare(Event e1, Event e2) {
			if (e1.getStartMillisForLayout() == e2.getStartMillisForLayout()) {
				return 0;
			}

			// Sort events by start-time
			return e1.getStartMillisForLayout() > e2.getStartMillisForLayout() ? 1
					: -1;
		}
	};

	public void addNewEvent(int startDay, long startMillis, int durationMinutes) {
		// A limit of zero turns off new events completely: nothing is stored and no listener is
		// called.
		if (mMaxNewEvents == 0) {
			return;
		}

		int startEventTime;
		int longDayEndTime;
		int endEventTime;
		int endDay;
		long endMillis;

		NewEventDTO newEvent;
		NewEventDTO siblingEvent;

		mTime.set(startMillis);
		// Minutes since midnight, for example 9:30 gives 570.
		startEventTime = (mTime.hour * 60) + mTime.minute;

		endMillis = startMillis + (durationMinutes * DateUtils.MINUTE_IN_MILLIS);
		mTime.set(endMillis);

		endEventTime = (mTime.hour * 60) + mTime.minute;

		// An event ending exactly at midnight stays on its start day and ends at 1440, so 23:00
		// plus 60 minutes is not split.
		if (endEventTime == 0) {
			endDay = startDay;
			endEventTime = 1440;
		} else {
			endDay = Time.getJulianDay(endMillis, mTime.gmtoff);
		}

		newEvent = new NewEventDTO();
		if (startDay == endDay) {
			newEvent.startDay = startDay;
			newEvent.startMillis = startMillis;
			newEvent.endMillis = endMillis;

			newEvent.startTime = startEventTime;
			newEvent.endTime = endEventTime;
		} else {
			// The event crosses midnight: split it into two linked parts
			mTime.setJulianDay(endDay);
			longDayEndTime = 1440;

			newEvent.startDay = startDay;
			newEvent.startMillis = startMillis;
			newEvent.endMillis = endMillis;
			newEvent.startMillisForLayout = startMillis;
			// mTime now holds midnight at the start of endDay, so the first part is laid out up to
			// that instant; for example, 23:00 plus 120 minutes gives day D up to 1440 and day D+1
			// from 0 to 60.
			newEvent.endMillisForLayout = mTime.toMillis(false);
			newEvent.startTime = startEventTime;
			newEvent.endTime = longDayEndTime;

			siblingEvent = new NewEventDTO();
			siblingEvent.startDay = endDay;
			siblingEvent.startMillis = startMillis;
			siblingEvent.startMillisForLayout = newEvent.endMillisForLayout;
			siblingEvent.startTime = 0;
			siblingEvent.endMillis = endMillis;
			siblingEvent.endMillisForLayout = endMillis;
			siblingEvent.endTime = endEventTime;

			newEvent.siblingEvent = siblingEvent;
			siblingEvent.siblingEvent = newEvent;
		}

		NewEventDTO oldestEvent;

		Set<Integer> dirtyDays = new HashSet<Integer>();
		// At the limit, the oldest event and its sibling are dropped from their days before the
		// new one is added, so the count never exceeds mMaxNewEvents.
		if (mNewEventsInsertionOrder.size() == mMaxNewEvents) {
			oldestEvent = mNewEventsInsertionOrder.removeFirst();
			mNewEventsByJulianDay.get(oldestEvent.startDay).remove(oldestEvent);

			dirtyDays.add(oldestEvent.startDay);
			if (oldestEvent.siblingEvent != null) {
				mNewEventsByJulianDay.get(oldestEvent.siblingEvent.startDay)
						.remove(oldestEvent.siblingEvent);
				dirtyDays.add(oldestEvent.siblingEvent.startDay);
			}
		}

		mNewEventsInsertionOrder.add(newEvent);

		if (!mNewEventsByJulianDay.containsKey(startDay)) {
			mNewEventsByJulianDay.put(startDay, new ArrayList<NewEventDTO>());
		}

		mNewEventsByJulianDay.get(startDay).add(newEvent);
		dirtyDays.add(startDay);
		if (newEvent.siblingEvent != null) {
			if (!mNewEventsByJulianDay.containsKey(newEvent.siblingEvent.startDay)) {
				mNewEventsByJulianDay.put(newEvent.siblingEvent.startDay,
						new ArrayList<NewEventDTO>());
			}

			mNewEventsByJulianDay.get(newEvent.siblingEvent.startDay).add(
					newEvent.siblingEvent);
			dirtyDays.add(newEvent.siblingEvent.startDay);
		}

		List<NewEventDTO> dataSource;
		OnDataChangedListener changedListener;
		// Every day whose list changed is re-sorted and re-positioned before its listener sees it,
		// covering both evicted days and added days.
		for (int day : dirtyDays) {
			dataSource = mNewEventsByJulianDay.get(day);
			sortNewEvents(dataSource);
			changedListener = mCalendarDataListenerByJulianDay.get(day);
			if (changedListener != null) {
				changedListener.onNewEventsChanged(dataSource, day);
			}
		}
	}

	private void sortNewEvents(List<NewEventDTO> events) {
		Collections.sort(events, mEventComparator);
		Event.doComputePositions(events, DateUtils.MINUTE_IN_MILLIS * 15, false);
	}

	public void removeNewEvent(NewEventDTO event) {
		// Removing an element keeps the rest in order, so below only positions are recomputed and
		// no re-sort is done.
		mNewEventsInsertionOrder.remove(event);

		List<NewEventDTO> dataSource = mNewEventsByJulianDay.get(event.startDay);
		dataSource.remove(event);
		Event.doComputePositions(dataSource, DateUtils.MINUTE_IN_MILLIS * 15, false);
		OnDataChangedListener changedListener;

		changedListener = mCalendarDataListenerByJulianDay.get(event.startDay);
		if (changedListener != null) {
			changedListener.onNewEventsChanged(dataSource, event.startDay);
		}

		if (event.siblingEvent != null) {
			dataSource = mNewEventsByJulianDay.get(event.siblingEvent.startDay);
			dataSource.remove(event.siblingEvent);
			Event.doComputePositions(dataSource, DateUtils.MINUTE_IN_MILLIS * 15,
					false);

			changedListener = mCalendarDataListenerByJulianDay
					.get(event.siblingEvent.startDay);
			if (changedListener != null) {
				changedListener.onNewEventsChanged(dataSource,
						event.siblingEvent.startDay);
			}
		}
	}

	public void clearNewEvents() {
		// With no new events there is nothing to clear, and no listener is called.
		if (mNewEventsInsertionOrder.size() == 0) {
			return;
		}

		int day;
		OnDataChangedListener changedListener;
		Iterator<Integer> iterator = mNewEventsByJulianDay.keySet().iterator();
		while (iterator.hasNext()) {
			day = iterator.next();
			// Each day's key is removed before its listener is told, so getNewEventsForDay already
			// returns null during onNewEventsCleared.
			iterator.remove();
			changedListener = mCalendarDataListenerByJulianDay.get(day);
			if (changedListener != null) {
				changedListener.onNewEventsCleared(day);
			}
		}

		mNewEventsInsertionOrder.clear();
	}
}
