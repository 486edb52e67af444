/*
 * Estimates soft keyboard height on every global layout pass as screen height minus status bar
 * height minus the root view's height. It reports a show above 100 px and a hide otherwise. The
 * root view and screen size are captured once at construction. registerKeyboardEvent and
 * unregisterKeyboardEvent add and remove this listener on that view's tree observer and should be
 * paired.
 */
package com.calvovik.android.ui;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

public class KeyboardEventHandler implements ViewTreeObserver.OnGlobalLayoutListener {
    private final View mActivityRootView;
    private final Point mScreenSize;
    private final Rect mVisibleDisplayFrameRect;

    private final Listener mListener;
    private final Activity mActivity;

    public KeyboardEventHandler(final Activity activity, final Listener listener) {
        this(activity, listener, android.R.id.content);
    }

    public KeyboardEventHandler(final Activity activity, final Listener listener, final int rootRes) {
        mActivity = activity;
        // Looked up once; the two-argument constructor uses android.R.id.content.
        mActivityRootView = mActivity.getWindow().getDecorView().findViewById(rootRes);

        mListener = listener;

        mVisibleDisplayFrameRect = new Rect();
        // Read once, so later screen size changes are not seen.
        mScreenSize = ViewUtil.getScreenSize(mActivity);
    }

    public void registerKeyboardEvent() {
        mActivityRootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    public void unregisterKeyboardEvent() {
        mActivityRootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }

    @Override
    public void onGlobalLayout() {
        if (mListener == null) { return; }

        // Despite the name, this is the root view's current height.
        final int heightDiff = mActivityRootView.getHeight();
        mActivity.getWindow().getDecorView().getWindowVisibleDisplayFrame(mVisibleDisplayFrameRect);
        // The top of the visible frame serves as the status bar height; a 0 value falls back to
        // the helper.
        int statusBarHeight = mVisibleDisplayFrameRect.top;

        if (statusBarHeight == 0) {
            statusBarHeight = ToolbarUtil.getStatusBarHeight(mActivity);
        }

        // Example: screen 1920, status bar 72, root 1000 gives 848 and a show; a root of 1848
        // gives 0 and a hide.
        final int soft_keyboard_height = (mScreenSize.y) - statusBarHeight - heightDiff;
        // The 100 is raw pixels, not density-scaled. No state is kept, so one of the two callbacks
        // fires on every layout pass, not only on a change.
        if (soft_keyboard_height > 100) {
            mListener.onKeyboardDidShow(soft_keyboard_height);
        } else {
            mListener.onKeyboardDidHide();
        }
    }

    public interface Listener {
        public void onKeyboardDidShow(int height);

        public void onKeyboardDidHide();
    }
}
