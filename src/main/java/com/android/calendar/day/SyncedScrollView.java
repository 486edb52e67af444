package com.android.calendar.day;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * A vertical ScrollView whose user scrolls are reported to a ScrollManager, which moves the other
 * views it manages to the same position; positions set by the manager are not reported back.
 */
public class SyncedScrollView extends ScrollView implements ScrollNotifier {

    private ScrollManager mScrollManager;
    private boolean mInternalScroll;
    /** Set while a smooth scroll started by setScrollInternal is still running toward its target. */
    private boolean mInternalSmoothScroll;
    private int mInternalSmoothScrollTarget;

    public SyncedScrollView(Context context) {
        super(context);
    }

    public SyncedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SyncedScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setScrollInternal(int scroll, boolean animate) {
        mInternalScroll = true;
        try {
            if (animate) {
                mInternalSmoothScroll = true;
                mInternalSmoothScrollTarget = scroll;
                smoothScrollTo(getScrollX(), scroll);
            } else {
                scrollTo(getScrollX(), scroll);
            }
        } finally {
            mInternalScroll = false;
        }
    }

    /**
     * The later frames of a smooth scroll set by the manager are internal too, until it reaches its
     * target (or the end it is clamped to) or a touch takes over.
     */
    @Override
    public void computeScroll() {
        mInternalScroll = mInternalSmoothScroll;
        try {
            super.computeScroll();
        } finally {
            mInternalScroll = false;
        }
        if (getScrollY() == mInternalSmoothScrollTarget
                || !canScrollVertically(mInternalSmoothScrollTarget - getScrollY())) {
            mInternalSmoothScroll = false;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mInternalSmoothScroll = false;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void setScrollManager(ScrollManager manager) {
        mScrollManager = manager;
    }

    public ScrollManager getScrollManager() {
        return mScrollManager;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldX, int oldY) {
        super.onScrollChanged(x, y, oldX, oldY);
        if (!mInternalScroll && mScrollManager != null) {
            mScrollManager.onScrollChanged(this, x, y, oldX, oldY);
        }
    }
}
