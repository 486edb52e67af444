/*
 * Plain holder of what the server reported about an invite's event; every field is public and is
 * set by whoever reads the reply. mResponse starts at -1, meaning no response.
 */
package com.android.mail.ui;

import java.util.Date;

/**
 * What the calendar server says of the event an invite refers to. mStatus is "confirmed",
 * "canceled" or "not found"; mResponse is 0 accepted, 1 tentative, 2 declined, -1 none.
 */
public class CalendarEvent {
    public String mStatus;
    public int mResponse = -1;
    public Date mStartDate;
    public Date mEndDate;
    public String mOrganizer;
    /** The event was looked up in a one-minute window around the invite's time. */
    public boolean mTimeBound;
}
