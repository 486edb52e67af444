/*
 * Two argument-free callbacks, one per scroll direction.
 */
package com.android.calendar;

/**
 * Told by the day view when the user scrolls the hours up or down, e.g. to hide or show a toolbar.
 */
public interface ScrollDirectionListener {
    void onScrollUp();

    void onScrollDown();
}
