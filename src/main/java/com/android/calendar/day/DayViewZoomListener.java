/*
 * The zoomed value is the pixel height of one hour, kept in CalendarProperties. onScaleBegin
 * records the reference span and height, the hour under the pinch focus, and how far into that
 * hour the focus lies. onScale scales the height by the ratio of the current span to the reference
 * span and clamps it between the adjusted minimum and the maximum. It then picks a scroll position
 * that keeps the same point of the day under the focus and sends it through the scroll manager so
 * every synced view follows.
 */
package com.android.calendar.day;

import android.content.Context;
import android.content.res.Resources;
import android.view.ScaleGestureDetector;

import com.calvovik.android.R;

/**
 * Handles the zooming operations on the view. Keeps track of the start and end span of the zoom
 * to determine the relative change in span and which direction to scale the contents.
 */
public class DayViewZoomListener implements ScaleGestureDetector.OnScaleGestureListener {

    private ZoomableSyncedScrollView mScrollView;
    private int mMinCellHeight;
    private int mMaxCellHeight;
    private int mCellHeight;
    private int mScrollViewHeight;
    private int mMinSpanY;
    private float mStartSpanY;
    private int mGestureCenter;
    private float mScrollRemainder;
    private int mCellHeightBefore;
    private CalendarProperties mCalendarProperties;
    private int mAdjustedMinCellHeight;

    public DayViewZoomListener(Context context, ZoomableSyncedScrollView scrollView) {
        mCalendarProperties = CalendarProperties.getInstance(context);
        mCellHeight = mCalendarProperties.getHourHeight();
        Resources res = context.getResources();
        mMinCellHeight = res.getDimensionPixelSize(R.dimen.day_view_min_dp_per_hour);
        mMaxCellHeight = res.getDimensionPixelSize(R.dimen.day_view_max_dp_per_hour);
        mMinSpanY = res.getDimensionPixelSize(R.dimen.day_view_min_y_span);
        mScrollView = scrollView;
    }

    @Override
    public boolean onScale(ScaleGestureDetector sgd) {
        // The span is never below mMinSpanY, which keeps the ratio bounded when fingers are nearly
        // level.
        final float spanY = Math.max(mMinSpanY, Math.abs(sgd.getCurrentSpanY()));

        // For example, a starting height of 60 with a reference span of 200 and a current span of
        // 300 gives 90.
        final float newCellHeight = (float)mCellHeightBefore * spanY / mStartSpanY;
        mCellHeight = (int) newCellHeight;
        final float scrollRemainder = (float)mScrollRemainder * spanY / mStartSpanY;

        // Once clamped, the current span becomes the new reference for further scaling
        if (mCellHeight <= mAdjustedMinCellHeight) {
            mStartSpanY = spanY;
            mCellHeight = mAdjustedMinCellHeight;
            mCellHeightBefore = mCellHeight;
            mScrollRemainder = scrollRemainder;
        } else if (mCellHeight >= mMaxCellHeight) {
            mStartSpanY = spanY;
            mCellHeight = mMaxCellHeight;
            mCellHeightBefore = mCellHeight;
            mScrollRemainder = scrollRemainder;
        }

        float gestureCenterInPixels = sgd.getFocusY();
        // This is the pixel offset of the focused point at the new height, minus the focus
        // position. For hour 8, height 90, a scaled remainder of 30 and focus 400, it is 720 + 30
        // − 400 = 350.
        float hourGapTop = mGestureCenter * mCellHeight - gestureCenterInPixels + scrollRemainder;
        int hoursFromFirstVisibleHourToGestureCenter = (int) hourGapTop;
        // The lowest scroll that still fills the view; for example 24 × 90 − 1200 = 960.
        int max = 24 * mCellHeight - mScrollViewHeight;
        int newScrollY = hoursFromFirstVisibleHourToGestureCenter;
        if (newScrollY < 0) {
            newScrollY = 0;
        } else if (newScrollY > max) {
            newScrollY = max;
        }

        mCalendarProperties.setHourHeight(mCellHeight);
        // Passing a null source makes the manager update every client, including this scroll view.
        mScrollView.getScrollManager().onScrollChanged(null, 0, newScrollY, 0, mScrollView.getScrollY());

        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector sgd) {
        // Declines the gesture when the view is not registered with a manager or the focus lies
        // above the view's top edge.
        if (mScrollView.getScrollManager() == null || sgd.getFocusY() < mScrollView.getY()) {
            return false;
        }
        mStartSpanY = Math.max(mMinSpanY, Math.abs(sgd.getCurrentSpanY()));
        mCellHeight = mCalendarProperties.getHourHeight();
        mCellHeightBefore = mCellHeight;

        mScrollViewHeight = mScrollView.getHeight();
        // Raises the minimum so that 24 hours always cover the view height; with a minimum of 30
        // and a height of 1200, 720 < 1200, so the minimum becomes 50.
        mAdjustedMinCellHeight = mMinCellHeight * 24 < mScrollViewHeight ? (int) Math.ceil((float)mScrollViewHeight / 24) : mMinCellHeight;

        float gestureCenterInPixels = sgd.getFocusY();
        float hourGapTop = mScrollView.getScrollManager().getScrollY() + gestureCenterInPixels;
        // With scroll 520, focus 400 and height 60, the point is 920 px into the day, giving hour
        // 15 and a remainder of 20.
        mGestureCenter = (int) (hourGapTop / mCellHeight);
        mScrollRemainder = hourGapTop - mGestureCenter * mCellHeight;

        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {

    }
}
