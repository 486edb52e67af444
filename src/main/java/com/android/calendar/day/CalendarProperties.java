/*
 * Holds the process-wide hour-row height in pixels, starting from a dimension resource, and pushes
 * each change to registered listeners. Views fetch the single instance through getInstance, read
 * getHourHeight, then register; setHourHeight notifies only when the new value differs from the
 * stored one.
 */
package com.android.calendar.day;

import android.content.Context;

import com.calvovik.android.R;

import java.util.ArrayList;
import java.util.List;

public class CalendarProperties {

    private int mHourHeightInPx;

    private static CalendarProperties sInstance;
    private List<CalendarPropertyListener> mCalendarPropertyListeners = new ArrayList<>(5);


    private CalendarProperties(Context context) {
        mHourHeightInPx = context.getResources().getDimensionPixelSize(R.dimen.day_view_default_dp_per_hour);
    }

    public static CalendarProperties getInstance(Context context) {
        if(sInstance == null) {
            // The application context is passed, so the singleton does not hold on to an Activity.
            sInstance = new CalendarProperties(context.getApplicationContext());
        }
        return sInstance;
    }

    public int getHourHeight() {
        return mHourHeightInPx;
    }

    public void setHourHeight(int hourHeightInPx) {
        if(hourHeightInPx != mHourHeightInPx) {
            this.mHourHeightInPx = hourHeightInPx;
            notifyListeners();
        }
    }

    public void addListener(CalendarPropertyListener listener) {
        // No duplicate check is made; a listener added twice is called twice per change.
        mCalendarPropertyListeners.add(listener);
    }

    public void removeListener(CalendarPropertyListener listener) {
        mCalendarPropertyListeners.remove(listener);
    }

    private void notifyListeners() {
        for(CalendarPropertyListener calendarPropertyListener : mCalendarPropertyListeners) {
            calendarPropertyListener.setHourHeightInPx(mHourHeightInPx);
        }
    }

}
