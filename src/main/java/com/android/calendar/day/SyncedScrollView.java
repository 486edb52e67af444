/*
 * Keeps a vertical scroll view in step with others through a shared ScrollManager. A scroll made
 * by the user reaches onScrollChanged, which forwards the new and old offsets to the manager. The
 * manager moves the other views by calling setScrollInternal. That method raises mInternalScroll
 * around its scroll call, so any onScrollChanged raised inside that call is not forwarded back.
 */
package com.android.calendar.day;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A vertical ScrollView whose user scrolls are reported to a ScrollManager, which moves the other
 * views it manages to the same position; positions set by the manager are not reported back.
 */
public class SyncedScrollView extends ScrollView implements ScrollNotifier {

    private ScrollManager mScrollManager;
    /**
     * True only while setScrollInternal runs; the finally block clears it even if scrolling
     * throws.
     */
    private boolean mInternalScroll;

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
                // The horizontal offset is kept as it is; only the vertical position is synced.
                smoothScrollTo(getScrollX(), scroll);
            } else {
                scrollTo(getScrollX(), scroll);
            }
        } finally {
            mInternalScroll = false;
        }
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
        // A view with no manager yet scrolls normally but reports to no one.
        if (!mInternalScroll && mScrollManager != null) {
            mScrollManager.onScrollChanged(this, x, y, oldX, oldY);
        }
    }
}
