/*
 * Plain holder for a calendar event's title, external id, start and end times, and its
 * transparency and RSVP strings. The two empty source-retained annotations tag those string fields
 * and are dropped at compile time.
 */
package com.calvovik.android.data.network.dto;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class CalendarEventDTO {

    private static final SimpleDateFormat MILITARY_FORMAT = new SimpleDateFormat("HH:mm", Locale.getDefault());
    private static final SimpleDateFormat AMPM_FORMAT = new SimpleDateFormat("h:mma", Locale.getDefault());

    @TransparencyType
    public String transparency;
    @RSVPStatus
    public String rsvpStatus;

    public String eventTitle;
    public String externalId;

    public long startTime;
    public long endTime;

    @Retention(RetentionPolicy.SOURCE)
    public @interface TransparencyType {
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface RSVPStatus {
    }

}
