/*
 * Both touch entry points check the swipe flag first. They then call ViewPager's handling inside a
 * try that turns an IllegalArgumentException into "not handled". With swiping off, the pager
 * neither intercepts nor consumes touches, so they reach the current page's views.
 */
package com.calvovik.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager whose swiping can be turned off (pages then change only through setCurrentItem),
 * and which ignores the "pointerIndex out of range" error ViewPager throws on some multi-touch
 * sequences.
 */
public class FixedViewPager extends ViewPager {
    private boolean mSwipeEnabled = true;

    public FixedViewPager(Context context) {
        super(context);
    }

    public FixedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeEnabled(boolean enabled) {
        mSwipeEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!mSwipeEnabled) {
            // Returning false leaves the gesture to the page's children instead of starting a
            // drag.
            return false;
        }
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mSwipeEnabled) {
            return false;
        }
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
