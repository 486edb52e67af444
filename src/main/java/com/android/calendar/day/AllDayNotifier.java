/*
 * Contract for reporting collapsed and expanded heights, applying a height, and deciding whether
 * to show an arrow.
 */
package com.android.calendar.day;

public interface AllDayNotifier {

    void setAllDayManager(AllDayManager allDayManager);

    int desiredCollapsedHeight();

    int desiredExpandedHeight();

    void setHeight(int height, boolean animate);

    boolean shouldShowArrow();
}
