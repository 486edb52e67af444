/*
 * Stores the in-progress event as an EventRequestDTO plus attendee lists, name and image URL maps,
 * and a set of hidden attendees. Each collection is created once in the constructor and owned by
 * the model. Setters clear it and copy the given contents in, while getters return the live
 * collection, so edits made through a returned reference change the model. isModelEqual compares
 * this model with another source field by field and stops at the first difference.
 */
package com.android.mail.insertavailability;

import android.text.TextUtils;

import com.calvovik.android.data.network.dto.EventRequestDTO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Helper class that holds the data required to initialize and populate
 * {@link InsertAvailabilityDetailsFragment} and
 * {@link InsertAvailabilityDetailsAttendeesFragment}
 */
class InsertAvailabilityEventModel  {
    private EventRequestDTO mEventRequestDTO;
    private List<String> mAllAttendees;
    private List<String> mAttendeesWithCalendarAccess;
    private List<String> mAttendeesWithoutCalendarAccess;
    private List<String> mDeletedAttendees;
    private Map<String, String> mAttendeeNamesMap;
    private Map<String, String> mAttendeesImageUrlMap;
    /**
     * Holds the keys flipped by toggleInvisibleAttendee; because it is a set, each key appears at
     * most once.
     */
    private Set<String> mInvisibleAttendees;

    /**
     * Starts with an empty DTO and empty collections, so no getter returns null unless
     * setEventRequestDTO is later given null.
     */
    InsertAvailabilityEventModel() {
        mEventRequestDTO = new EventRequestDTO();
        mAllAttendees = new ArrayList<>();
        mAttendeesWithCalendarAccess = new ArrayList<>();
        mAttendeesWithoutCalendarAccess = new ArrayList<>();
        mDeletedAttendees = new ArrayList<>();
        mAttendeeNamesMap = new HashMap<>();
        mAttendeesImageUrlMap = new HashMap<>();
        mInvisibleAttendees = new HashSet<>();
    }

    public EventRequestDTO getEventRequestDTO() {
        return mEventRequestDTO;
    }

    /**
     * Unlike the collection setters, keeps the given DTO object itself rather than copying its
     * contents.
     */
    public void setEventRequestDTO(EventRequestDTO eventRequestDTO) {
        mEventRequestDTO = eventRequestDTO;
    }

    List<String> getAllAttendees() {
        return mAllAttendees;
    }

    /**
     * The clear runs before the copy, so passing the list returned by getAllAttendees leaves it
     * empty, and a null argument throws after the clear. The other collection setters behave the
     * same way.
     */
    void setAllAttendees(List<String> allAttendees) {
        mAllAttendees.clear();
        mAllAttendees.addAll(allAttendees);
    }

    /**
     * Duplicates are allowed, and removeAttendee drops only the first matching entry.
     */
    void addAttendee(String attendeeEmail) {
        mAllAttendees.add(attendeeEmail);
    }

    void removeAttendee(String attendeeEmail) {
        mAllAttendees.remove(attendeeEmail);
    }

    List<String> getAttendeesWithCalendarAccess() {
        return mAttendeesWithCalendarAccess;
    }

    void setAttendeesWithCalendarAccess(List<String> attendeesWithCalendarAccess) {
        mAttendeesWithCalendarAccess.clear();
        mAttendeesWithCalendarAccess.addAll(attendeesWithCalendarAccess);
    }

    void addAttendeeWithCalendarAccess(String attendeeEmail) {
        mAttendeesWithCalendarAccess.add(attendeeEmail);
    }

    void removeAttendeeWithCalendarAccess(String attendeeEmail) {
        mAttendeesWithCalendarAccess.remove(attendeeEmail);
    }

    List<String> getAttendeesWithoutCalendarAccess() {
        return mAttendeesWithoutCalendarAccess;
    }

    void setAttendeesWithoutCalendarAccess(List<String> attendeesWithoutCalendarAccess) {
        mAttendeesWithoutCalendarAccess.clear();
        mAttendeesWithoutCalendarAccess.addAll(attendeesWithoutCalendarAccess);
    }

    void addAttendeeWithoutCalendarAccess(String attendeeEmail) {
        mAttendeesWithoutCalendarAccess.add(attendeeEmail);
    }

    void removeAttendeeWithoutCalendarAccess(String attendeeEmail) {
        mAttendeesWithoutCalendarAccess.remove(attendeeEmail);
    }

    List<String> getDeletedAttendees() {
        return mDeletedAttendees;
    }

    void setDeletedAttendees(List<String> deletedAttendees) {
        mDeletedAttendees.clear();
        mDeletedAttendees.addAll(deletedAttendees);
    }

    void removeDeletedAttendee(String attendeeEmail) {
        mDeletedAttendees.remove(attendeeEmail);
    }

    Map<String, String> getAttendeeNamesMap() {
        return mAttendeeNamesMap;
    }

    void setAttendeeNamesMap(Map<String, String> attendeeNamesMap) {
        mAttendeeNamesMap.clear();
        mAttendeeNamesMap.putAll(attendeeNamesMap);
    }

    void putAttendeeName(String attendeeEmail, String attendeeName) {
        mAttendeeNamesMap.put(attendeeEmail, attendeeName);
    }

    void removeAttendeeName(String attendeeEmail) {
        mAttendeeNamesMap.remove(attendeeEmail);
    }

    Map<String, String> getAttendeesImageUrlMap() {
        return mAttendeesImageUrlMap;
    }

    void setAttendeesImageUrlMap(Map<String, String> attendeeImageUrlMap) {
        mAttendeesImageUrlMap.clear();
        mAttendeesImageUrlMap.putAll(attendeeImageUrlMap);
    }

    void removeAttendeeImageUrl(String attendeeEmail) {
        mAttendeesImageUrlMap.remove(attendeeEmail);
    }

    void setInvisibleAttendees(Collection<String> invisibleAttendees) {
        mInvisibleAttendees.clear();
        mInvisibleAttendees.addAll(invisibleAttendees);
    }

    Set<String> getInvisibleAttendees() {
        return mInvisibleAttendees;
    }

    /**
     * Returns true when the key was present and is now removed, and false when it was absent and
     * is now added. Calling it twice with "x" returns false, then true.
     */
    boolean toggleInvisibleAttendee(String attendeeName) {
        if (mInvisibleAttendees.contains(attendeeName)) {
            mInvisibleAttendees.remove(attendeeName);
            return true;
        } else {
            mInvisibleAttendees.add(attendeeName);
            return false;
        }
    }

    /**
     * Title, location, description and owner email are matched with TextUtils.equals, where two
     * nulls count as equal. Start times, all attendees and deleted attendees count as equal when
     * both collections have the same size and this model contains every element of the other,
     * ignoring order, so [1, 2] matches [2, 1]. Access lists, names, image URLs and hidden
     * attendees are not compared.
     */
    public boolean isModelEqual(InsertAvailabilityEventModelListener listenerModel) {
        if (!TextUtils.equals(mEventRequestDTO.getEventTitle(),
                listenerModel.getEventRequestDTO().getEventTitle())) {
            return false;
        }

        if (!getEventRequestDTO().getStartTimes().containsAll(
                listenerModel.getEventRequestDTO().getStartTimes())
                || getEventRequestDTO().getStartTimes().size() !=
                        listenerModel.getEventRequestDTO().getStartTimes().size()) {
            return false;
        }

        if (!TextUtils.equals(mEventRequestDTO.getLocation(),
                listenerModel.getEventRequestDTO().getLocation())) {
            return false;
        }

        if (!TextUtils.equals(mEventRequestDTO.getDescription(),
                listenerModel.getEventRequestDTO().getDescription())) {
            return false;
        }

        if (!TextUtils.equals(mEventRequestDTO.getCurrentCalendarOwnerEmail(),
                listenerModel.getEventRequestDTO().getCurrentCalendarOwnerEmail())) {
            return false;
        }

        if (!getAllAttendees().containsAll(listenerModel.getAllAttendees())
                || listenerModel.getAllAttendees().size() != getAllAttendees().size()) {
            return false;
        }

        if (!getDeletedAttendees().containsAll(listenerModel.getDeletedAttendees())
                || listenerModel.getDeletedAttendees().size() != getDeletedAttendees().size()) {
            return false;
        }

        return true;
    }
}
