// Stand-in for AOSP calendarcommon2 (DateException): not served by any registry.
package com.android.calendarcommon2;

/** Thrown when a duration or recurrence cannot be parsed or expanded. */
public class DateException extends Exception {
    public DateException(String message) {
        super(message);
    }
}
