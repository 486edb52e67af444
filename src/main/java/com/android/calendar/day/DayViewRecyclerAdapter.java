/*
 * Backs a horizontal day pager in which each adapter position is one day, counted from
 * Time.EPOCH_JULIAN_DAY. init binds a recycled holder to its day. It registers the holder's scroll
 * view and all-day group with the shared scroll and all-day managers, resizes the item to the
 * current page width, and hands the views any events already loaded. It also registers them as
 * loader listeners so later loads can reach them. clean undoes each of those registrations, and
 * the mIsClean flag makes a second clean without an init in between do nothing.
 */
package com.android.calendar.day;

import android.content.Context;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.calendar.day.loaders.AbstractDayViewLoaderManager;
import com.android.calendar.day.loaders.CalendarResult;
import com.android.calendar.day.recyclers.RecyclerManager;
import com.calvovik.android.R;

public class DayViewRecyclerAdapter extends AbstractDayViewAdapter<DayViewHolder> {

    public DayViewRecyclerAdapter(Context context, int numDays, int todayJulianDay, ScrollManager scrollManager,
                                  AllDayManager allDayManager, AbstractDayViewLoaderManager dayViewLoaderManager,
                                  DayViewColumn.Listener newEventListener, RecyclerManager recyclerManager,
                                  DayViewEventViewManager dayViewColumnEventViewManager) {
        super(context, numDays, todayJulianDay, scrollManager, allDayManager, dayViewLoaderManager,
                newEventListener, recyclerManager, dayViewColumnEventViewManager);
    }

    @Override
    public DayViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.one_day_view_holder, parent, false);
        // Sets the width at creation time; init checks it again because the page width can change
        // after the holder exists.
        view.setLayoutParams(new ViewGroup.LayoutParams(mPageWidth, ViewGroup.LayoutParams.MATCH_PARENT));
        return new DayViewHolder(view, 1);
    }

    @Override
    public void init(DayViewHolder holder) {
        holder.mIsClean = false;
        mScrollManager.add(holder.mZoomableSyncedScrollView);
        mAllDayManager.add(holder.mAllDayViewGroup, holder.mAllDayDivider);

        // Position and day are linked by a fixed offset, so position 0 is EPOCH_JULIAN_DAY and
        // position 5 is EPOCH_JULIAN_DAY + 5.
        final int startJulianDay = holder.getAdapterPosition() + Time.EPOCH_JULIAN_DAY;
        holder.mStartJulianDay = startJulianDay;

        // setPageWidth may have changed mPageWidth since this view was inflated or last bound, so
        // a stale width is corrected and a new layout is requested.
        if (holder.itemView.getLayoutParams().width != mPageWidth) {
            holder.itemView.getLayoutParams().width = mPageWidth;
            holder.itemView.requestLayout();
        }

        // Null when nothing is loaded for this day yet; the views then get null, and the listener
        // registrations below are how they can receive data later.
        final CalendarResult eventsForDay = mDayViewLoaderManager.getEventsForDay(startJulianDay);

        holder.mAllDayViewGroup.setStartJulianDay(startJulianDay);
        holder.mAllDayViewGroup.setEvents(eventsForDay != null ? eventsForDay.getAllDayEvents() : null, startJulianDay);
        mDayViewLoaderManager.registerAllDayListener(startJulianDay, holder.mAllDayViewGroup);

        // Initialize Events and NewEvents Code
        for (int i = 0; i < holder.mDayViewColumnFrame.getChildCount(); i++) {
            // Column i of the frame shows day startJulianDay + i; a frame with one column only
            // ever shows startJulianDay.
            final int julianDay = startJulianDay + i;
            DayViewColumn child = (DayViewColumn) holder.mDayViewColumnFrame.getChildAt(i);
            child.setJulianDay(julianDay);

            child.setEvents(eventsForDay != null ? eventsForDay.getEventsForDay(julianDay) : null,
                    mDayViewLoaderManager.getNewEventsForDay(julianDay), julianDay);
            mDayViewLoaderManager.registerEventListener(julianDay, child);
        }
    }

    @Override
    public void clean(DayViewHolder holder) {
        // Without this guard a repeated clean would remove the views from the managers and
        // unregister listeners twice.
        if (holder.mIsClean) {
            return;
        }

        mScrollManager.remove(holder.mZoomableSyncedScrollView);
        mAllDayManager.remove(holder.mAllDayViewGroup, holder.mAllDayDivider);
        holder.mAllDayViewGroup.clean();
        // Unregister listener
        mDayViewLoaderManager.unregisterAllDayListener(holder.mStartJulianDay);
        // Clean all DayViewColumn
        for (int i = 0; i < holder.mDayViewColumnFrame.getChildCount(); i++) {
            DayViewColumn child = (DayViewColumn) holder.mDayViewColumnFrame.getChildAt(i);
            child.clean();
            // Uses the day stored in the column by init, so the key matches the one that was
            // registered.
            mDayViewLoaderManager.unregisterEventListener(child.getJulianDay());
        }
        holder.mIsClean = true;
    }

    @Override
    public int getItemCount() {
        // Fixed count, so valid positions run from 0 to 24478, that is, days EPOCH_JULIAN_DAY
        // through EPOCH_JULIAN_DAY + 24478.
        return 24479;
    }
}
