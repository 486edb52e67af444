/*
 * Overrides the scroll test that SwipeRefreshLayout uses to decide whether a downward pull starts
 * a refresh, so that a nested view can be tested instead of the direct child.
 */
package com.android.mail.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * A pull-to-refresh layout whose list sits deeper than its direct child: the pull starts only
 * when that list is scrolled to its top.
 */
public class MailSwipeRefreshLayout extends SwipeRefreshLayout {
    private View mScrollableChild;

    public MailSwipeRefreshLayout(Context context) {
        super(context);
    }

    public MailSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollableChild(View child) {
        mScrollableChild = child;
    }

    @Override
    public boolean canChildScrollUp() {
        if (mScrollableChild != null) {
            // Direction -1 asks whether the view can still scroll toward its top; true blocks the
            // refresh gesture. With no child set, the default test of the direct child applies.
            return mScrollableChild.canScrollVertically(-1);
        }
        return super.canChildScrollUp();
    }
}
