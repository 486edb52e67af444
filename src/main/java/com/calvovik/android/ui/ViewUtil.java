package com.calvovik.android.ui;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.ref.WeakReference;

/**
 * This class holds the View(s) util method(s)
 */
public class ViewUtil {

    /**
     * These are mutable statics, so changing one affects every caller that reads it.
     */
    public static int SCROLL_DELAY_IN_MILLIS_DEFAULT = 200;
    public static int SCROLL_DELAY_IN_MILLIS_SHORT = 50;

    /**
     * Standard Look And Feel for SwipeRefreshLayout
     * @param swipeRefreshLayout The layout to set the color scheme on
     */
    public static void setupSwipeRefreshLayout(SwipeRefreshLayout swipeRefreshLayout) {
        swipeRefreshLayout.setColorSchemeResources(R.color.swipe_refresh_color1,
                    R.color.swipe_refresh_color2,
                    R.color.swipe_refresh_color3,
                    R.color.swipe_refresh_color4);
    }

    public static void verticalScrollWithDelay(ScrollView scrollView, final int scrollToY, long delay) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // The weak reference lets a destroyed view be collected before the delayed post runs; in
        // that case the scroll is skipped.
        final WeakReference<ScrollView> weakScrollView = new WeakReference<>(scrollView);
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ScrollView scrollView = weakScrollView.get();
                if (scrollView != null) {
                    scrollView.smoothScrollTo(0, scrollToY);
                }
            }
        }, delay);
    }

    /**
     * Get current device screen size
     *
     * @param context Context instance
     * @return Point of screen size
     */
    public static Point getScreenSize(Context context) {
        Point screenSize = new Point();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        // getSize excludes system decorations such as the navigation bar. If there is no display,
        // the point stays at (0, 0).
        if (wm.getDefaultDisplay() != null) {
            wm.getDefaultDisplay().getSize(screenSize);
        }
        return screenSize;
    }

    /**
     * Tells if the given View is visible
     *
     * @param view View instance
     * @return True if the view is visible
     */
    public static boolean isViewVisible(View view) {
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    /**
     * Returns string representation of the visibility of the specified view
     *
     * @param view View instance
     */
    public static String getVisibilityInString(View view) {
        if (view != null) {
            int visibility = view.getVisibility();
            switch (visibility) {
                case View.VISIBLE:   return "VISIBLE";
                case View.INVISIBLE: return "INVISIBLE";
                case View.GONE:      return "GONE";
            }
        }
        // Any visibility value other than the three known constants also yields UNKNOWN, as does a
        // null view.
        return "UNKNOWN";
    }

}
