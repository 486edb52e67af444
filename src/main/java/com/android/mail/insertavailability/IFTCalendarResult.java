/*
 * Holds a calendar load result, adding the owner's events and a per-attendee event map to the day
 * range and event lists that go to CalendarResult.
 */
package com.android.mail.insertavailability;

import com.android.calendar.Event;
import com.android.calendar.day.loaders.CalendarResult;

import java.util.List;
import java.util.Map;

public class IFTCalendarResult extends CalendarResult {

    public List<Event> mOwnerEvents;
    public Map<String, List<Event>> mEventsByAttendee;

    public IFTCalendarResult(int startDay, int endDay, List<Event> allDayEvents,
            List<List<Event>> consolidatedEventList, List<Event> ownerEventList,
            Map<String, List<Event>> eventsByAttendee) {
        super(startDay, endDay, allDayEvents, consolidatedEventList);

        // Both values are kept as the references passed in, so any later change the caller makes
        // to them shows here.
        mOwnerEvents = ownerEventList;
        mEventsByAttendee = eventsByAttendee;
    }
}
