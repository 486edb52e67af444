package com.android.mail.utils;

import android.view.View;

/**
 * Checks whether a view is currently laid out right to left.
 */
public class ViewUtils {
    public static boolean isViewRtl(View view) {
        return view.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }
}
