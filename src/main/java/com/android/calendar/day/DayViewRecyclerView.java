/*
 * Horizontal RecyclerView that derives the adapter's page width from its own measured width and
 * applies a queued scroll target once that width is known. It also turns fast horizontal flings
 * into a jump of almost one view width. dispatchTouchEvent records the scroll offset at touch-down
 * and on each later event. onTouchEvent marks that this view handled the gesture itself.
 * FlingListener reads these fields to decide whether to act and how far to scroll.
 */
package com.android.calendar.day;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.core.view.GestureDetectorCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class DayViewRecyclerView extends RecyclerView {

    /**
     * Number of day columns in one page; OneDayFragment sets it to 1.
     */
    private int mNumDaysInDayColumnFrame = 7;
    private FlingListener mFlingListener;
    private GestureDetectorCompat mDetector;
    /**
     * -1 means no scroll is pending; setScrollPosition stores a target and onMeasure consumes it.
     */
    private int mPositionToScroll;
    private int mOffsetDay;

    public DayViewRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setScrollingTouchSlop(TOUCH_SLOP_PAGING);
        // With a cache size of zero, RecyclerView keeps no detached off-screen items in its view
        // cache.
        setItemViewCacheSize(0);
        setFocusable(true);
        mFlingListener = new FlingListener();
        mDetector = new GestureDetectorCompat(context, mFlingListener);
    }

    public void setNumDaysInDayColumnFrame(int numDaysInDayColumnFrame) {
        this.mNumDaysInDayColumnFrame = numDaysInDayColumnFrame;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);

        // Let super set the measured dimensions
        super.onMeasure(widthSpec, heightSpec);

        AbstractDayViewAdapter adapter = (AbstractDayViewAdapter) getAdapter();
        int numDays = adapter.getNumDays();
        // Scales the view width by columns per page over the adapter's day count; with width 1080,
        // 1 column and 1 day the page is 1080 px, and with 7 columns and 7 days it is also 1080.
        int pageWidth = (int) ((mNumDaysInDayColumnFrame * width) / (float) numDays);
        adapter.setPageWidth(pageWidth);
        if (mPositionToScroll != -1) {
            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) getLayoutManager();
            // The offset in pixels is one column's width times mOffsetDay; for a 1080 px page, 7
            // columns and offset 2, that gives 154.28 × 2, truncated to 308.
            linearLayoutManager.scrollToPositionWithOffset(mPositionToScroll, (int) (pageWidth / (float) mNumDaysInDayColumnFrame * mOffsetDay));
            // Cleared so that later measure passes do not scroll to the same target again.
            mPositionToScroll = -1;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            mFlingListener.mActionDownOffset = computeHorizontalScrollOffset();
            mFlingListener.mHasTouchEvent = false;
        } else {
            mFlingListener.mCurrentOffset = computeHorizontalScrollOffset();
        }
        // The gesture detector is fed only events that the view tree consumed.
        boolean result = super.dispatchTouchEvent(ev);
        if (result) {
            mDetector.onTouchEvent(ev);
        }
        return result;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Reached only when this RecyclerView processes the event itself, so a fling that a child
        // consumed does not trigger the page jump.
        mFlingListener.mHasTouchEvent = true;
        return super.onTouchEvent(ev);
    }

    public void setScrollPosition(int position, int offset) {
        mPositionToScroll = position;
        mOffsetDay = offset;
    }

    class FlingListener extends GestureDetector.SimpleOnGestureListener {
        int mCurrentOffset;
        int mActionDownOffset;
        boolean mHasTouchEvent;

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Flings slower than 2000 px/s fall through to RecyclerView's normal fling handling.
            if (mHasTouchEvent && Math.abs(velocityX) >= 2000f) {
                int newScrollOffset = getWidth() - 2;
                newScrollOffset = velocityX > 0 ? -newScrollOffset : newScrollOffset;
                // Subtracts the distance already dragged since touch-down. With width 1080, a
                // leftward fling, a down offset of 5000 and a current offset of 5300, the scroll
                // is 1078 + 5000 − 5300 = 778, so the total move from touch-down is 1078.
                newScrollOffset = newScrollOffset + mActionDownOffset - mCurrentOffset;
                smoothScrollBy(newScrollOffset, 0);
                return true;
            }
            return false;
        }
    }
}
