/*
 * Callback fired when showing the soft keyboard should trigger a scroll.
 */
package com.calvovik.android.auth;

public interface OnKeyboardEventTriggerScrollListener {

    void onScrollTriggerBySoftKeyboardShown();
}
