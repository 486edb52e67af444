/*
 * Adds pinch handling on top of the synced scrolling. Once setScaleGestureDetector has a listener,
 * every touch event is first fed to a ScaleGestureDetector, both at interception and in
 * onTouchEvent. While a scale is in progress or more than one finger is down, the event is
 * consumed and the ScrollView never sees it. Without a listener the view behaves as a plain
 * SyncedScrollView.
 */
package com.android.calendar.day;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * A SyncedScrollView that passes pinch gestures to a scale listener (the day view zoom), and does
 * not scroll while a pinch is in progress.
 */
public class ZoomableSyncedScrollView extends SyncedScrollView {

    private ScaleGestureDetector mScaleGestureDetector;

    public ZoomableSyncedScrollView(Context context) {
        super(context);
    }

    public ZoomableSyncedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ZoomableSyncedScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setScaleGestureDetector(ScaleGestureDetector.OnScaleGestureListener listener) {
        // Replaces any earlier detector, so only the last listener given gets callbacks.
        mScaleGestureDetector = new ScaleGestureDetector(getContext(), listener);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mScaleGestureDetector != null) {
            // The detector is fed before the check so it also sees the down event that starts a
            // pinch.
            mScaleGestureDetector.onTouchEvent(ev);
            if (mScaleGestureDetector.isInProgress() || ev.getPointerCount() > 1) {
                // Returning true takes the gesture away from child views, so the rest of the
                // pointer events arrive at onTouchEvent.
                return true;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mScaleGestureDetector != null) {
            mScaleGestureDetector.onTouchEvent(ev);
            if (mScaleGestureDetector.isInProgress() || ev.getPointerCount() > 1) {
                return true;
            }
        }
        return super.onTouchEvent(ev);
    }
}
