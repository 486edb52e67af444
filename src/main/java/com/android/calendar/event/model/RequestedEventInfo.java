/*
 * Identifies a requested event by id, calendar and time range, with its Salesforce record info. It
 * can also carry details for creating a new event and a list of missing fields. The short
 * constructor leaves those extras null.
 */
package com.android.calendar.event.model;

import java.util.List;

/**
 * Holds basic information about a requested event.
 */
public class RequestedEventInfo {
    public long mStartMillis;
    public long mEndMillis;
    public long mCalendarId;
    public long mEventId;
    public SalesforceRecordInfo mRecordInfo;
    public NewEventInfo mNewEventInfo;
    public List<String> mMissingFields;

    /**
     * Sets the calendar id to -1 and leaves mNewEventInfo and mMissingFields null, so readers of
     * those fields must handle null.
     */
    public RequestedEventInfo(
            long eventId,
            long startMillis,
            long endMillis,
            SalesforceRecordInfo recordInfo
    ) {
        this.mEventId = eventId;
        this.mCalendarId = -1;
        this.mStartMillis = startMillis;
        this.mEndMillis = endMillis;
        this.mRecordInfo = recordInfo;
    }

    /**
     * Full form that also sets the calendar id, the new-event details and the missing-field list.
     */
    public RequestedEventInfo(
            long eventId,
            long calendarId,
            long startMillis,
            long endMillis,
            NewEventInfo newEventInfo,
            SalesforceRecordInfo recordInfo,
            List<String> missingFields
    ) {
        this.mEventId = eventId;
        this.mCalendarId = calendarId;
        this.mStartMillis = startMillis;
        this.mEndMillis = endMillis;
        this.mNewEventInfo = newEventInfo;
        this.mRecordInfo = recordInfo;
        this.mMissingFields = missingFields;
    }

    /**
     * Information about the new event.
     */
    public static class NewEventInfo {
        public String mTitle;
        public String mLocation;
        public List<AttendeeInfo> mAttendees;
        public String mSourceEventTitle;
        public long mSourceEventStartDateMillis;
    }
}
