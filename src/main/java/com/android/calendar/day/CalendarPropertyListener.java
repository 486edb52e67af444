/*
 * Receives hour-row height changes pushed by CalendarProperties.
 */
package com.android.calendar.day;

public interface CalendarPropertyListener {

    public void setHourHeightInPx(int heightInPx);
}
