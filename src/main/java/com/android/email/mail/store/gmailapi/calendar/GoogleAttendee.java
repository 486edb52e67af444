/*
 * Plain holder of one attendee's address, name, reply and role flags; self marks the account's own
 * entry.
 */
package com.android.email.mail.store.gmailapi.calendar;

/**
 * A guest (or the organizer) of a Google Calendar event. responseStatus is one of "needsAction",
 * "declined", "tentative" or "accepted".
 */
public class GoogleAttendee {
    public String email;
    public String displayName;
    public String responseStatus;
    public boolean self;
    public boolean organizer;
    public boolean resource;
    public boolean optional;
}
