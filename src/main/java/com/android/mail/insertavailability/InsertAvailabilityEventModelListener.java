/*
 * Declares the model that the insert-availability screen reads and updates: the event request
 * being built, attendees split by whether their calendars can be read, a toggled set of hidden
 * attendees, deleted attendees, and per-email maps of display names and avatar image URLs.
 */
package com.android.mail.insertavailability;

import com.calvovik.android.data.network.dto.EventRequestDTO;

import java.util.List;
import java.util.Map;
import java.util.Set;

interface InsertAvailabilityEventModelListener {
    EventRequestDTO getEventRequestDTO();
    List<String> getAttendeesWithCalendarAccess();
    List<String> getAttendeesWithoutCalendarAccess();
    void addAttendeeWithCalendarAccess(String email);
    void addAttendeeWithoutCalendarAccess(String email);
    void addAttendee(String email);
    List<String> getAllAttendees();
    boolean toggleInvisibleAttendee(String email);
    Set<String> getInvisibleAttendees();
    List<String> getDeletedAttendees();
    Map<String, String> getAttendeeNamesMap();
    Map<String, String> getAttendeesImageUrlMap();
    void setAttendeesImageUrlMap(Map<String, String> attendeesImageUrlMap);
}
