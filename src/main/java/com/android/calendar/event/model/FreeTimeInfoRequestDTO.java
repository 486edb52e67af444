package com.android.calendar.event.model;

import java.util.List;

/**
 * It is a DTO class to pass information about a free time request.
 */
public class FreeTimeInfoRequestDTO {
    /**
     * Times are bounds of the search window; the duration is in minutes, not milliseconds.
     */
    public List<String> mEmailList;
    public String mCalendarAccountName;
    public long mFreeTimeStart;
    public long mFreeTimeEnd;
    // Duration in minutes.
    public long mDurationInMinutes;

    public FreeTimeInfoRequestDTO(
            List<String> emailList,
            String calendarAccountName,
            long freeTimeStart,
            long freeTimeEnd,
            long durationInMinutes
    ) {
        this.mEmailList = emailList;
        this.mCalendarAccountName = calendarAccountName;
        this.mFreeTimeStart = freeTimeStart;
        this.mFreeTimeEnd = freeTimeEnd;
        this.mDurationInMinutes = durationInMinutes;
    }
}
