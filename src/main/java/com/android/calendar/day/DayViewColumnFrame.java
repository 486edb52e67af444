/*
 * Places day columns side by side in slots that together fill the full width, and scrolls its
 * ScrollView parent to a given time. onMeasure stores each slot width in mDayWidths and onLayout
 * reads them back, so layout depends on a prior measure with the same children. scrollTo posts a
 * runnable, so the target offset is computed later from the frame's height at that time.
 */
package com.android.calendar.day;

import android.content.Context;
import android.text.format.Time;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.android.bitmap.util.Trace;
import com.calvovik.android.R;

public class DayViewColumnFrame extends ViewGroup {

    int[] mDayWidths;
    int mExtraSmallSpace;

    public DayViewColumnFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        mExtraSmallSpace = context.getResources().getDimensionPixelSize(R.dimen.padding_extra_small);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Trace.beginSection("day_view_column_frame_measure");
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Slot edges are truncated cumulative multiples of the split, so the widths always add up
        // to the full width. Example: 1000 px over 3 children gives 333, 666 - 333 = 333 and 1000
        // - 666 = 334.
        float widthSplit = (float) width / getChildCount();
        mDayWidths = new int[getChildCount()];
        int desiredWidth = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            int dayWidth = (int) ((i + 1) * widthSplit) - desiredWidth;
            mDayWidths[i] = dayWidth;
            view.measure(MeasureSpec.makeMeasureSpec(dayWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
            // The frame is as tall as the larger of the given height and the tallest child.
            height = Math.max(height, view.getMeasuredHeight());
            desiredWidth += dayWidth;
        }
        setMeasuredDimension(width, height);
        Trace.endSection();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        Trace.beginSection("day_view_column_frame_layout");
        int left = 0;
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View view = getChildAt(i);
            view.layout(left, 0, left + mDayWidths[i], view.getMeasuredHeight());
            left += mDayWidths[i];
        }
        Trace.endSection();
    }

    public void scrollTo(Time time, boolean goToExact) {
        post(new ScrollRunnable(time, goToExact));
    }

    class ScrollRunnable implements Runnable {

        Time mTime;
        boolean mGoToExact;

        public ScrollRunnable(Time time, boolean goToExact) {
            mTime = time;
            mGoToExact = goToExact;
        }

        @Override
        public void run() {
            // One row per hour of the frame height; the parent must be a ScrollView or the cast
            // fails.
            int rowHeight = getHeight() / 24;
            int goTo;
            if (mGoToExact) {
                // Example: 9:30 with 100 px rows scrolls to 900 + 50 = 950.
                goTo = mTime.hour * rowHeight + (int) (mTime.minute * (rowHeight / 60f));
            } else {
                // Lands one row above the hour, e.g. 9:00 with 100 px rows gives 800 plus the
                // small padding.
                goTo = ((mTime.hour - 1) * rowHeight) + mExtraSmallSpace;
            }
            ScrollView parent = (ScrollView) getParent();
            parent.smoothScrollTo(0, goTo);
        }

    }
}
