/*
 * Holds the parts of one day-page item, looked up once in the constructor: the all-day group, its
 * divider, the zoomable scroll container and the column frame. The constructor also sets the
 * all-day group's day count and attaches a zoom listener to the scroll container. mStartJulianDay
 * and mIsClean are not set here.
 */
package com.android.calendar.day;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.calvovik.android.R;

public class DayViewHolder extends RecyclerView.ViewHolder {

    int mStartJulianDay;
    boolean mIsClean;

    AllDayViewGroup mAllDayViewGroup;
    View mAllDayDivider;
    ZoomableSyncedScrollView mZoomableSyncedScrollView;
    DayViewColumnFrame mDayViewColumnFrame;

    public DayViewHolder(View itemView, int numDays) {
        super(itemView);
        // The casts assume the item layout contains these ids with these view types; any mismatch
        // fails at construction.
        mAllDayViewGroup = (AllDayViewGroup) itemView.findViewById(R.id.all_day_view_group);
        mAllDayDivider = itemView.findViewById(R.id.all_day_divider);
        mZoomableSyncedScrollView = (ZoomableSyncedScrollView) itemView.findViewById(R.id.day_scroll_container);
        mDayViewColumnFrame = (DayViewColumnFrame) itemView.findViewById(R.id.day_view_group);
        mAllDayViewGroup.setAllDayNumDays(numDays);
        mZoomableSyncedScrollView.setScaleGestureDetector(new DayViewZoomListener(
                itemView.getContext(), mZoomableSyncedScrollView));
    }

}
