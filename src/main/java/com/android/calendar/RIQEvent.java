/*
 * Adds to Event the fields the insert-availability views fill in. Every instance made through
 * newInstance starts with no self-attendee status.
 */
package com.android.calendar;

/**
 * An event of the insert-availability views, built from the server's calendar data: it carries the
 * server's id, transparency and the owner's RSVP status besides the day-view layout fields.
 */
public class RIQEvent extends Event {
    public int textColor;
    public String mExternalId;
    /** "BUSY" or "FREE"; a conflicting event that the user schedules over is set to "FREE". */
    public String mTransparency;
    public String mRsvpStatus;

    public static RIQEvent newInstance() {
        RIQEvent event = new RIQEvent();
        // Use newInstance rather than the constructor, so selfAttendeeStatus starts as
        // ATTENDEE_STATUS_NONE.
        event.selfAttendeeStatus = android.provider.CalendarContract.Attendees.ATTENDEE_STATUS_NONE;
        return event;
    }

    /** Busy unless the event is marked free. */
    public boolean isMarkedAsBusy() {
        // A null transparency, or any value other than FREE in any letter case, counts as busy.
        return !"FREE".equalsIgnoreCase(mTransparency);
    }
}
