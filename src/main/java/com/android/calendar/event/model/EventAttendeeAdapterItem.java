package com.android.calendar.event.model;

/**
 * Data of a single item in an event attendee list.
 */
public class EventAttendeeAdapterItem {
    /**
     * One type for both headers and attendee rows; mViewType decides which of the fields apply.
     */
    public int mViewType;
    public int mCheckedState;
    public int mHeaderStatus;
    public String mAttendeeName;
    public String mAttendeeEmail;
    public String mHeaderTitle;
    public String mSelectHeaderTitle;
    public String mFixedTopLabel;
    public boolean mIsOrganizer;

}
