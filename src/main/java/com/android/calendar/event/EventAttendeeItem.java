/*
 * Holds one row of the attendee list: an attendee row from the first constructor, or a group
 * header from the second, which stores that group's shared status.
 */
package com.android.calendar.event;

import com.android.calendar.CalendarEventModel;

// Class acts as a holder for our items. Can either hold Attendee or header info.
class EventAttendeeItem {
    private CalendarEventModel.Attendee mAttendee;
    /**
     * Left at 0 for attendee rows; only header rows set it.
     */
    private int mAttendeeGroupHeaderStatus;
    private int mViewType;

    EventAttendeeItem(CalendarEventModel.Attendee attendee, int viewType) {
        mAttendee = attendee;
        mViewType = viewType;
    }

    EventAttendeeItem(int headerStatus, int viewType) {
        mAttendeeGroupHeaderStatus = headerStatus;
        mViewType = viewType;
    }

    public int getViewType() {
        return mViewType;
    }

    int getAttendeeGroupHeaderStatus() {
        return mAttendeeGroupHeaderStatus;
    }

    public CalendarEventModel.Attendee getAttendee() {
        return mAttendee;
    }
}
