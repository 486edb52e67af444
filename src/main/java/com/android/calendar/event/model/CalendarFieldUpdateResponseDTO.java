/*
 * Result of a field update: a success flag, an exception id, the resulting attendees and the owner
 * attendee. The constructor only stores its arguments, and the attendee list is kept by reference.
 */
package com.android.calendar.event.model;

import com.android.calendar.CalendarEventModel;

import java.util.List;

public class CalendarFieldUpdateResponseDTO{
    public boolean success;
    public long exceptionId;
    public List<CalendarEventModel.Attendee> attendees;
    public CalendarEventModel.Attendee ownerAttendee;

    public CalendarFieldUpdateResponseDTO(
            boolean success,
            long exceptionId,
            List<CalendarEventModel.Attendee> attendees,
            CalendarEventModel.Attendee ownerAttendee
    ) {
        this.success = success;
        this.exceptionId = exceptionId;
        this.attendees = attendees;
        this.ownerAttendee = ownerAttendee;
    }
}
