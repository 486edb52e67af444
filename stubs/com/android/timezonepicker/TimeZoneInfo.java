// Stand-in for AOSP timezonepicker (TimeZoneInfo): one zone offered by TimeZonePickerDialog.
package com.android.timezonepicker;

import java.util.TimeZone;

public class TimeZoneInfo {
    private final TimeZone mTimeZone;

    public TimeZoneInfo(TimeZone timeZone) {
        mTimeZone = timeZone;
    }

    public TimeZone getTimeZone() {
        return mTimeZone;
    }
}
