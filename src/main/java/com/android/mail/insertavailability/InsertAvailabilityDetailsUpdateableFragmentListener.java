/*
 * Declares the three callbacks through which new event data, loaded contact image URLs and updated
 * attendee lists reach the details fragments; an implementer may ignore any of them.
 */
package com.android.mail.insertavailability;

import com.calvovik.android.data.network.dto.EventRequestDTO;

import java.util.List;
import java.util.Map;

interface InsertAvailabilityDetailsUpdateableFragmentListener {

    void onEventRequestDTOUpdated(EventRequestDTO eventRequestDTO);
    void onContactImageLoaderFinished(Map<String, String> attendeeImageUrlMap);
    void onAttendeesUpdated(Map<String, String> emailAttendeeNamesMap,
                            List<String> attendeesWithAccessList,
                            List<String> attendeesWithoutAccessList);
}
