/*
 * Shows a single-day page in the day pager. It builds its arguments with a day count of 1 and
 * inflates its layout, setting the recycler to one column per page. It also supplies the loader
 * manager, scroll manager and adapter the base fragment works with. goTo turns a time into an
 * adapter position, either scrolling inside a visible page or queuing the target. When horizontal
 * scrolling stops, the nearest column is snapped to the left edge. When the first visible day
 * changes, the header's day number and weekday are refreshed, using the today color for the
 * current day.
 */
package com.android.calendar.day;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.android.calendar.day.loaders.AbstractDayViewLoaderManager;
import com.android.calendar.day.loaders.DayViewLoaderManager;
import com.android.calendar.day.recyclers.CalendarRecyclerManager;
import com.calvovik.android.R;

public class OneDayFragment extends AbstractDayFragment {

    protected TextView mDayNumber;
    protected TextView mDayOfWeek;
    protected int mTodayColor;
    protected int mDayNumberColor;
    protected int mDayOfWeekColor;

    public static OneDayFragment newInstance(long firstDayTime, boolean restoreTime, boolean scrollToCurrentHour) {
        Bundle parameters = new Bundle();
        parameters.putLong("time_in_millis", firstDayTime);
        // Fixed at 1; getDayViewAdapter later passes mNumDays to the adapter, which
        // DayViewRecyclerView uses to derive the page width.
        parameters.putInt("num_days", 1);
        parameters.putBoolean("restore_time", restoreTime);
        parameters.putBoolean("auto_scroll", scrollToCurrentHour);
        OneDayFragment oneDayFragment = new OneDayFragment();
        oneDayFragment.setArguments(parameters);
        return oneDayFragment;
    }

    @Override
    public View inflateFragment(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.one_day_fragment, container, false);
        instantiateCalendarFields(rootView);

        return rootView;
    }

    protected void instantiateCalendarFields(View rootView) {
        // Initialize fields
        mHoursContainer = rootView.findViewById(R.id.hour_scroll_container);
        mDayHourView = rootView.findViewById(R.id.hour_view);
        mUpperLeftContainer = rootView.findViewById(R.id.upper_left_container);
        mUpperLeftDivider = rootView.findViewById(R.id.all_day_divider);
        mAllDayImageView = (ImageView) rootView.findViewById(R.id.all_day_arrow);
        mRecyclerView = rootView.findViewById(R.id.day_recycler_view);
        // One column per page, so with one day the page width equals the recycler's width.
        mRecyclerView.setNumDaysInDayColumnFrame(1);
        mDayNumber = (TextView) rootView.findViewById(R.id.day_number);
        mDayOfWeek = (TextView) rootView.findViewById(R.id.day_of_week);
        mTodayColor = ContextCompat.getColor(getContext(), R.color.calendar_day_header_today_text_color);
        mDayNumberColor = ContextCompat.getColor(getContext(), R.color.biscay);
        mDayOfWeekColor = ContextCompat.getColor(getContext(), R.color.kasmir);
    }

    @Override
    public RecyclerView.OnScrollListener getRecyclerViewScrollListener() {
        return new OneDayScrollListener();
    }

    @Override
    public void goTo(Time time, boolean animate) {
        int startJulianDay = Time.getJulianDay(time.toMillis(false), time.gmtoff);
        // Reverses the adapter's mapping from position to day.
        int pos = startJulianDay - Time.EPOCH_JULIAN_DAY;
        // A page width of 0 means the recycler has not been measured yet, so the target is queued
        // and applied in its next onMeasure.
        if (mDayViewAdapter.getPageWidth() == 0) {
            mRecyclerView.setScrollPosition(pos, 0);
        } else {
            mLayoutManager.scrollToPosition(pos);
        }
        // If the target day is already visible
        if (mLayoutManager.getChildCount() > 0 && mLayoutManager.findFirstVisibleItemPosition() <= pos && pos <= mLayoutManager.findLastVisibleItemPosition()) {
            // We can just go to the relevant DayViewColumn
            View newView = mLayoutManager.findViewByPosition(pos);
            DayViewHolder holder = (DayViewHolder) mRecyclerView.getChildViewHolder(newView);
            holder.mDayViewColumnFrame.scrollTo(time, mRestoreTime);
        } else {
            // Otherwise hand the scroll target to the adapter
            mDayViewAdapter.setAutoScroll(pos, 0, time, mRestoreTime, animate);
            // Records the target day as the last selected one and updates the title.
            setLastSelectedTimes(startJulianDay, time.year, time.month);
            updateTitle();
        }
        // Restoring the time applies only to the first goTo after it was requested.
        mRestoreTime = false;
    }


    @Override
    public AbstractDayViewLoaderManager getDayViewLoaderManager() {
        return new DayViewLoaderManager(getContext(), getLoaderManager(), 1, 5, 1);
    }

    @Override
    public DayViewScrollManager getDayViewScrollManager() {
        // Passing true makes any vertical scroll clear the loader's new events.
        return new DayViewScrollManager(mDayViewLoaderManager, mScrollDirectionListener, true);
    }

    @Override
    public AbstractDayViewAdapter getDayViewAdapter() {
        return new DayViewRecyclerAdapter(getContext(), mNumDays, mTodayJulianDay, mScrollManager,
                mAllDayManager, mDayViewLoaderManager, this, new CalendarRecyclerManager(getContext(),
                this, 0), new DayViewEventViewManager(getContext(), R.color.geyser));
    }

    class OneDayScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // Once scrolling stops, it finds the column whose left edge lies closest on screen to
            // the recycler's left edge. For offsets of -300 and 780 it picks -300 and scrolls back
            // by 300.
            if (newState == RecyclerView.SCROLL_STATE_IDLE && mRecyclerView.getChildCount() != 0) {
                int minOffset = Integer.MAX_VALUE;
                int[] location = new int[2];
                mRecyclerView.getLocationOnScreen(location);
                int startingLocation = location[0];
                int childCount = recyclerView.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    DayViewHolder dayViewHolder = (DayViewHolder) mRecyclerView.getChildViewHolder(mRecyclerView.getChildAt(i));
                    ViewGroup dayViewColumnFrame = dayViewHolder.mDayViewColumnFrame;
                    for (int j = 0; j < dayViewColumnFrame.getChildCount(); j++) {
                        dayViewColumnFrame.getChildAt(j).getLocationOnScreen(location);
                        int offset = location[0] - startingLocation;
                        if (Math.abs(offset) < Math.abs(minOffset)) {
                            minOffset = offset;
                        }
                    }
                }
                // MAX_VALUE means no columns were found, and 0 means the view is already aligned;
                // neither case needs a scroll.
                if (minOffset != Integer.MAX_VALUE && minOffset != 0) {
                    recyclerView.smoothScrollBy(minOffset, 0);
                }
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // Without children there is no first visible position from which to derive a day.
            if (recyclerView.getChildCount() == 0) {
                return;
            }
            int julianDay = getCurrentJulianDay();
            // The title is refreshed only when the first visible day changes, not on every
            // scrolled pixel.
            if (julianDay != mLastSelectedJulianDay) {
                mLastSelectedJulianDay = julianDay;
                updateTitle();
            }
        }
    }

    @Override
    protected void updateTitle() {
        super.updateTitle();

        // Compares mTempTime's Julian day with today to choose the today color or the normal
        // colors.
        if (Time.getJulianDay(mTempTime.toMillis(false), mTempTime.gmtoff) == mTodayJulianDay) {
            mDayNumber.setTextColor(mTodayColor);
            mDayOfWeek.setTextColor(mTodayColor);
        } else {
            mDayNumber.setTextColor(mDayNumberColor);
            mDayOfWeek.setTextColor(mDayOfWeekColor);
        }

        mDayNumber.setText(String.valueOf(mTempTime.monthDay));
        mDayOfWeek.setText(DateUtils.formatDateTime(getContext(), mTempTime.toMillis(false),
                DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_WEEKDAY).toUpperCase());
    }

    @Override
    public int getCurrentJulianDay() {
        if (mLayoutManager != null) {
            // The first visible position maps back to a day through the same epoch offset the
            // adapter uses.
            return Time.EPOCH_JULIAN_DAY + mLayoutManager.findFirstVisibleItemPosition();
        }
        // Until the layout manager exists, the day comes from mSelectedTime.
        return Time.getJulianDay(mSelectedTime.toMillis(false), mSelectedTime.gmtoff);
    }
}
