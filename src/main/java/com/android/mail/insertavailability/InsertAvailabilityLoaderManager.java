/*
 * Keeps one InsertAvailabilityLoader per window of days, keyed by the window's start Julian day,
 * which is also the loader id. A request for a day starts loaders for that window and for
 * neighbouring windows on each side, and destroys loaders for all other windows. Owner and
 * attendee changes restart every live loader, and onCreateLoader reads the current fields when it
 * builds each loader. Hidden-attendee changes are pushed to live loaders so they can filter cached
 * events without fetching again.
 */
package com.android.mail.insertavailability;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Time;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.android.calendar.day.loaders.AbstractDayViewLoaderManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

public class InsertAvailabilityLoaderManager
        extends AbstractDayViewLoaderManager<IFTCalendarResult> {

    private TimeZone mTimeZone;
    private List<String> mAttendeeEmails;
    private String mCurrentCalendarOwnerEmail;
    private String mDatasourceEmail;
    private Set<String> mInvisibleAttendees;
    private Time mTime;

    public InsertAvailabilityLoaderManager(Context context, LoaderManager loaderManager,
                                           String datasourceEmail) {

        super(context, loaderManager, 1, 3, -1);

        mTime = new Time();
        // Starts with no attendees and none hidden, so the first loaders fetch owner events only.
        mAttendeeEmails = Collections.emptyList();
        mInvisibleAttendees = Collections.emptySet();
        mDatasourceEmail = datasourceEmail;
        // The owner defaults to the signed-in data-source account until setOwnerAndAttendees
        // changes it.
        mCurrentCalendarOwnerEmail = datasourceEmail;
        mTimeZone = TimeZone.getDefault();
    }

    /**
     * Returns the cached result for the window, or null while its loader is still running. For
     * example, with a preload size of 3 and a window size of 1, day J keeps loaders for J-1, J and
     * J+1 and removes every other key.
     */
    @Override
    public IFTCalendarResult getEventsForDay(int julianDay) {

        Set<Integer> neededDays = new HashSet<>();
        neededDays.add(julianDay);
        IFTCalendarResult ret = null;
        if (!mCalendarResultByStartDay.containsKey(julianDay)) {
            // A null entry marks a window whose loader has started but has not delivered yet, so
            // it is not started twice.
            mCalendarResultByStartDay.put(julianDay, null);
            mLoaderManager.initLoader(julianDay, null, this);
        }
        else {
            ret = mCalendarResultByStartDay.get(julianDay);
        }

        int half = mPreloadSize / 2;
        for (int i = 1; i <= half; i++) {
            int futureStartDay = julianDay + i * mWindowSize;
            neededDays.add(futureStartDay);
            if (!mCalendarResultByStartDay.containsKey(futureStartDay)) {
                mCalendarResultByStartDay.put(futureStartDay, null);
                mLoaderManager.initLoader(futureStartDay, null, this);
            }
            int prevStartDay = julianDay - i * mWindowSize;
            neededDays.add(prevStartDay);
            if (!mCalendarResultByStartDay.containsKey(prevStartDay)) {
                mCalendarResultByStartDay.put(prevStartDay, null);
                mLoaderManager.initLoader(prevStartDay, null, this);
            }

        }

        // Clean up unused loaders
        Iterator<Integer> keys = mCalendarResultByStartDay.keySet().iterator();
        while (keys.hasNext()) {
            int key = keys.next();
            if (!neededDays.contains(key)) {
                mTime.setJulianDay(key);
                mLoaderManager.destroyLoader(key);
                keys.remove();
            }
        }
        return ret;
    }

    /**
     * Replaces all pending new-event markers with one per start time, placed on that time's Julian
     * day.
     */
    public void setStartTimes(List<Long> startTimes, int startDay) {
        clearNewEvents();

        Time time = new Time();
        for (long startTime : startTimes) {
            time.set(startTime);
            addNewEvent(Time.getJulianDay(startTime, time.gmtoff), startTime, startDay);
        }
    }

    public void setOwnerAndAttendees(String ownerEmail, List<String> attendeeEmails) {
        boolean shouldReload = false;
        // Loaders restart only when the owner or attendee set actually changes, which avoids a
        // network reload on every call.
        if (!TextUtils.equals(mCurrentCalendarOwnerEmail, ownerEmail)) {
            mCurrentCalendarOwnerEmail = ownerEmail;
            shouldReload = true;
        }

        if (!listEquals(attendeeEmails)) {
            // A private copy is stored, so later changes to the caller's list are not seen.
            mAttendeeEmails = new ArrayList<String>(attendeeEmails);
            shouldReload = true;
        }

        if (shouldReload) {
            reloadEvents();
        }
    }

    public void setInvisibleAttendees(Set<String> invisibleAttendees) {
        // Stored so loaders created later receive it; loaders that already exist are updated below
        // and reload from their cache.
        mInvisibleAttendees = invisibleAttendees;
        for (Integer key : mCalendarResultByStartDay.keySet()) {
            Loader<IFTCalendarResult> loader = mLoaderManager.getLoader(key);
            if (loader instanceof InsertAvailabilityLoader)
                ((InsertAvailabilityLoader) loader).updateInvisibleAttendees(invisibleAttendees);
        }
    }

    /**
     * Compares sizes, then membership, so order does not matter; duplicates can make different
     * lists compare equal, e.g. [a, a, b] and [a, b, b].
     */
    private boolean listEquals(List<String> list) {
        if (mAttendeeEmails.size() != list.size()) {
            return false;
        }
        else {
            return mAttendeeEmails.containsAll(list);
        }
    }

    @Override
    public void reloadEvents() {
        for (Integer startDay : mCalendarResultByStartDay.keySet()) {
            // restartLoader throws away the old loader, and onCreateLoader builds a new one from
            // the current owner, attendees and hidden set.
            mLoaderManager.restartLoader(startDay, null, this);
        }
    }

    /**
     * Loader Callbacks
     */
    @Override
    public Loader<IFTCalendarResult> onCreateLoader(int id, Bundle args) {
        // The loader id is the window's start Julian day, and the window size gives the number of
        // days it loads.
        InsertAvailabilityLoader loader = new InsertAvailabilityLoader(
                mContext, mDatasourceEmail, id, mWindowSize, mCurrentCalendarOwnerEmail,
                mAttendeeEmails, mTimeZone.getID(), mInvisibleAttendees);
        return loader;
    }

    @Override
    public void onLoaderReset(Loader<IFTCalendarResult> loader) {
    }
}
