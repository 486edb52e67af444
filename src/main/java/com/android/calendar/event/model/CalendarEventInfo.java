/*
 * Plain holder of one calendar event's details, filled in field by field by its callers. The
 * attendee list starts as an immutable empty list, so readers can iterate without a null check
 * until setAttendees replaces it.
 */
package com.android.calendar.event.model;

import android.net.Uri;

import com.android.calendar.CalendarEventModel;

import java.util.Collections;
import java.util.List;

/**
 * Event information.
 */
public class CalendarEventInfo {
    public long mEventId;

    public long mCalendarId;

    public int mCalendarColor;

    public int mAccessLevel;

    public int mSelfAttendeeStatus;

    public int mIsAllDayEvent;

    public long mStartMillis;

    public long mEndMillis;

    public int mAvailability;

    public String mTitle;

    public String mLocation;

    public String mCalendarDisplayName;

    public String mRrule;

    public String mDuration;

    public String mDescription;

    public String mOwnerAccount;

    public boolean mOrganizerCanRespond;

    public Uri mConferenceUri;

    /**
     * Collections.emptyList is immutable, so adding to this default throws
     * UnsupportedOperationException; supply a list through setAttendees instead.
     */
    public List<CalendarEventModel.Attendee> mAttendees = Collections.emptyList();

    public CalendarEventModel.Attendee mOwnerAttendee;

    public boolean mIsOrganizer;

    public String mHangoutMoreNumbersEntry;

    public String mHangoutPhoneEntry;

    /**
     * Keeps the given list itself, so later changes to it show here; passing null replaces the
     * safe empty default.
     */
    public void setAttendees(List<CalendarEventModel.Attendee> attendees) {
        this.mAttendees = attendees;
    }
}
