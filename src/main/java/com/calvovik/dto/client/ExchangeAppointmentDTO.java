/*
 * Carries one calendar appointment: its times, organizer and attendee lists, recurrence data,
 * reminder, status and privacy flags, time zone and text content. By extending ExchangeItemDTO it
 * also carries an item id, a last-modified time and a retry count.
 */
package com.calvovik.dto.client;

import java.util.List;

public class ExchangeAppointmentDTO extends ExchangeItemDTO {

    private long dateTimeCreated;
    private long dateTimeSent;
    private long dateTimeReceived;
    private long start;
    private long end;
    private ExchangeAddressDTO organizer;
    private List<ExchangeAddressDTO> requiredAttendees;
    private List<ExchangeAddressDTO> optionalAttendees;
    private String meetingStatus;
    private String responseStatus;
    private String iCalRecurrenceId;
    private String icalUid;
    /**
     * The structured pattern lives here, while recurrenceRule holds a separate string form.
     */
    private ExchangeRecurrenceDTO recurrence;
    private String recurrenceRule;
    private boolean reminderIsSet;
    private int reminderMinutes;
    private String eventUrl;
    private String ewsId;

    private boolean isAllDayEvent;
    private boolean isRecurring;
    private boolean isCancelled;

    // Possible types - Available, Busy, Free, OOF, Tentative, WorkingElsewhere
    private String freeBusyStatus;
    private boolean isPrivate;

    private String timeZone;
    private String timeZoneId;
    private String subject;
    private String location;
    private String body;

}
