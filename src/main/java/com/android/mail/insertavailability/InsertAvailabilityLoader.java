/*
 * Builds one window of calendar days of busy events for the owner and for internal attendees, in
 * the background, ready for the day view to lay out. A full load fetches owner events, then
 * attendee availability, through InsertAvailabilityLoaderUtils, converts each DTO to an RIQEvent
 * and clips it to the window. A visibility-only reload reuses the cached events and only filters,
 * sorts and positions them again. The events are split into all-day and timed lists, attendees in
 * the hidden set are left out, and positions are computed. The result is cached so it can be
 * redelivered on start.
 */
package com.android.mail.insertavailability;

import android.content.Context;
import android.provider.CalendarContract.Attendees;
import android.text.format.DateUtils;
import android.text.format.Time;

import androidx.core.content.ContextCompat;
import androidx.loader.content.AsyncTaskLoader;

import com.android.calendar.Event;
import com.android.calendar.RIQEvent;
import com.calvovik.android.R;
import com.calvovik.android.data.loader.InsertAvailabilityLoaderUtils;
import com.calvovik.android.data.network.dto.CalendarEventDTO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class InsertAvailabilityLoader
    extends AsyncTaskLoader<IFTCalendarResult> {

    /**
     * Same palette as the attendee row, so an attendee's event colour matches its position in the
     * attendee list.
     */
    private static final int[] COLORS = InsertAvailabilityHorizontalAttendeesView.COLORS;

    /**
     * Reused for each Julian-day-to-millis conversion in this loader; its value changes as it is
     * reused.
     */
    private Time mTime;
    private String mUserEmail;
    private int mStartJulianDay;
    private int mNumDays;
    private String mOwnerEmail;
    private List<String> mInternalAttendees;
    /**
     * Last built result; it holds the unfiltered per-attendee events that a visibility-only reload
     * reuses.
     */
    private IFTCalendarResult mResult;
    private String mTimeZone;
    private Set<String> mInvisibleCalendars;
    /**
     * Set only by updateInvisibleAttendees; it tells the next load to skip network fetching when a
     * cached result exists.
     */
    private boolean mChangeVisibility;

    /**
     * The override email is used as the calendar owner whose events are fetched and drawn in the
     * owner colour.
     */
    public InsertAvailabilityLoader(
            Context context,
            String userEmail,
            int startJulianDay,
            int numDays,
            String overrideEmail,
            List<String> internalAttendees,
            String timezoneId,
            Set<String> invisibleAttendees) {
        super(context);
        mUserEmail = userEmail;
        mStartJulianDay = startJulianDay;
        mNumDays = numDays;
        mOwnerEmail = overrideEmail;
        mInternalAttendees = internalAttendees;
        mTimeZone = timezoneId;
        mTime = new Time();
        mInvisibleCalendars = invisibleAttendees;
        mChangeVisibility = false;
    }

    @Override
    public IFTCalendarResult loadInBackground() {
        // The window runs from midnight of the start day to midnight of the start day plus
        // numDays, e.g. start J and 3 days gives [J, J+3).
        mTime.setJulianDay(mStartJulianDay);
        long startMillis = mTime.toMillis(false);

        mTime.setJulianDay(mStartJulianDay + mNumDays);
        long endMillis = mTime.toMillis(false);

        List<Event> ownerEvents;
        Map<String, List<Event>> eventsByAttendee;

        // Hidden-attendee changes do not change the fetched data, so the cached owner and
        // per-attendee events are filtered again without another request.
        if (mChangeVisibility && mResult != null) {
            ownerEvents = mResult.mOwnerEvents;
            eventsByAttendee = mResult.mEventsByAttendee;
        }
        else {
            // The flag is cleared here so any later load without a cached result fetches fresh
            // data.
            mChangeVisibility = false;
            List<CalendarEventDTO> ownerEventsDTO =
                    InsertAvailabilityLoaderUtils.getOwnerEvents(
                            getContext(), mUserEmail, startMillis, endMillis, mOwnerEmail, mTimeZone);

            // A failed owner fetch yields a null result rather than a partial one.
            if (ownerEventsDTO == null) {
                return null;
            }
            // Last day inside the window, inclusive, e.g. start 100 and 3 days gives 102.
            int endDay = (mStartJulianDay + mNumDays) - 1;
            ownerEvents = new ArrayList<Event>(ownerEventsDTO.size());
            for (CalendarEventDTO eventDTO : ownerEventsDTO) {
                Event event = convertDTOToEvent(eventDTO,
                        ContextCompat.getColor(getContext(), R.color.insert_availability_color_owner),
                        ContextCompat.getColor(getContext(), R.color.insert_availability_color_owner),
                        mOwnerEmail);
                // Keeps any event that overlaps the window, including ones that start before it or
                // end after it, which are then clipped.
                if (event.startDay <= endDay && event.endDay >= mStartJulianDay) {
                    adjustStartEndTime(event, endDay);
                    ownerEvents.add(event);
                }
            }

            eventsByAttendee = new HashMap<String, List<Event>>();

            // Without internal attendees the availability request is skipped and only owner events
            // are shown.
            if (!mInternalAttendees.isEmpty()) {
                // The response data is cast without type checks to a map from attendee email to
                // that attendee's event DTOs.
                Map<String, List<CalendarEventDTO>> attendeesEventDTOs = (Map)
                        InsertAvailabilityLoaderUtils.getInternalAttendeesAvailability(
                                getContext(), mUserEmail, startMillis, endMillis, mInternalAttendees, mTimeZone)
                                .getData();
                if (attendeesEventDTOs != null) {
                    // The colour index advances for every listed attendee, even those with no
                    // events, so the colour follows list position; the third attendee always gets
                    // calendar_color_3.
                    int colorIndex = 0;
                    for (String attendeeEmail : mInternalAttendees) {
                        List<CalendarEventDTO> eventsDTO =
                                attendeesEventDTOs.get(attendeeEmail);
                        if (eventsDTO != null && !eventsDTO.isEmpty()) {
                            List<Event> events = new ArrayList<Event>(eventsDTO.size());
                            for (CalendarEventDTO eventDTO : eventsDTO) {
                                Event event = convertDTOToEvent(eventDTO,
                                        ContextCompat.getColor(getContext(),
                                                COLORS[colorIndex % COLORS.length]),
                                        ContextCompat.getColor(getContext(),
                                                COLORS[colorIndex % COLORS.length]),
                                        attendeeEmail);
                                if (event.startDay <= endDay && event.endDay >= mStartJulianDay) {
                                    adjustStartEndTime(event, endDay);
                                    events.add(event);
                                }
                            }
                            // Attendees with no returned events get no entry; attendees whose
                            // events all fall outside the window get an empty list.
                            eventsByAttendee.put(attendeeEmail, events);
                        }
                        colorIndex++;
                    }
                }
            }
        }

        // Owner events are always included; attendee events are added only for visible attendees.
        List<Event> allDayEvents = new ArrayList<Event>();
        List<Event> timedEvent = new ArrayList<Event>();
        for (Event event : ownerEvents) {
            if (event.drawAsAllday()) {
                allDayEvents.add(event);
            }
            else {
                timedEvent.add(event);
            }
        }

        for (Map.Entry<String, List<Event>> entry : eventsByAttendee.entrySet()) {
            String attendeeName = entry.getKey();
            // Hidden attendees are filtered out here, yet their events stay in eventsByAttendee so
            // showing them again needs no new fetch.
            if (!mInvisibleCalendars.contains(attendeeName)) {
                for (Event event : entry.getValue()) {
                        if (event.drawAsAllday()) {
                            allDayEvents.add(event);
                        }
                        else {
                            timedEvent.add(event);
                        }

                }
            }
        }

        // Timed events are ordered by layout start time, earliest first, before positions are
        // computed.
        Collections.sort(timedEvent, new Comparator<Event>() {
            @Override
            public int compare(Event e1, Event e2) {
                if (e1.getStartMillisForLayout() == e2.getStartMillisForLayout()) {
                    return 0;
                } else if (e1.getStartMillisForLayout() > e2.getStartMillisForLayout()) {
                    return 1;
                } else {
                    return -1;
                }
            }
        });

        // Both lists are passed to Event.doComputePositions with a value of 15 minutes in
        // milliseconds; the flag marks which list is all-day.
        Event.doComputePositions(allDayEvents, DateUtils.MINUTE_IN_MILLIS * 15, true);
        Event.doComputePositions(timedEvent, DateUtils.MINUTE_IN_MILLIS * 15, false);

        // The timed events are wrapped as a single list inside the outer list.
        List<List<Event>> timedEventsList = new ArrayList<List<Event>>();
        timedEventsList.add(timedEvent);


        // Cached for onStartLoading and for later visibility-only reloads.
        mResult = new IFTCalendarResult(mStartJulianDay, mNumDays, allDayEvents, timedEventsList,
                ownerEvents, eventsByAttendee);
        return mResult;
    }

    /**
     * Sets the visibility flag before forcing a load, so loadInBackground takes the cached path
     * when a result exists.
     */
    public void updateInvisibleAttendees(Set<String> invisibleCalendars) {
        mInvisibleCalendars = invisibleCalendars;
        mChangeVisibility = true;
        forceLoad();
    }

    /**
     * Clearing the cache makes the next start fetch again.
     */
    @Override
    protected void onReset() {
        mResult = null;
    }

    /**
     * A cached result is redelivered at once; a load runs only when none exists.
     */
    @Override
    protected void onStartLoading() {
        if (mResult != null) {
            deliverResult(mResult);
        }
        else {
            forceLoad();
        }
    }

    /**
     * Days are Julian days from mTime's GMT offset, and times are minutes since local midnight.
     * The attendee email is stored in the location field, and the RSVP string is mapped to a
     * CalendarContract status.
     */
    private RIQEvent convertDTOToEvent(CalendarEventDTO eventDTO, int calendarColor,
                                       int attendeeColor, String userEmail) {
        RIQEvent event = RIQEvent.newInstance();

        event.startMillis = eventDTO.startTime;
        event.startDay = Time.getJulianDay(event.startMillis, mTime.gmtoff);
        event.startTime = getMinutesFromStartOfTheDay(eventDTO.startTime);

        event.endMillis = eventDTO.endTime;
        event.endDay = Time.getJulianDay(event.endMillis, mTime.gmtoff);
        event.endTime = getMinutesFromStartOfTheDay(eventDTO.endTime);

        // An event ending exactly at midnight is treated as ending at minute 1440 of the previous
        // day, e.g. ending 00:00 on day 101 becomes day 100 at 24:00, so it does not take up an
        // empty slot on the next day.
        if (event.endTime == 0) {
            event.endTime = 24 * 60;
            event.endDay--;
        }

        event.title = eventDTO.eventTitle;
        event.location = userEmail;
        event.color = calendarColor; // Used to draw event boxes
        event.textColor = attendeeColor;

        // Null or unrecognised RSVP strings map to ATTENDEE_STATUS_NONE.
        if (eventDTO.rsvpStatus != null) {
            switch (eventDTO.rsvpStatus) {
                case "CONFIRMED": {
                    event.selfAttendeeStatus = Attendees.ATTENDEE_STATUS_ACCEPTED;
                    break;
                }
                case "DECLINED": {
                    event.selfAttendeeStatus = Attendees.ATTENDEE_STATUS_DECLINED;
                    break;
                }
                case "TENTATIVE": {
                    event.selfAttendeeStatus = Attendees.ATTENDEE_STATUS_TENTATIVE;
                    break;
                }
                case "NEED_ACTION": {
                    event.selfAttendeeStatus = Attendees.ATTENDEE_STATUS_INVITED;
                    break;
                }
                default:
                    event.selfAttendeeStatus = Attendees.ATTENDEE_STATUS_NONE;
                    break;
            }
        }
        else {
            event.selfAttendeeStatus = Attendees.ATTENDEE_STATUS_NONE;
        }

        event.mExternalId = eventDTO.externalId;
        event.mTransparency = eventDTO.transparency;
        event.mRsvpStatus = eventDTO.rsvpStatus;

        return event;
    }

    /**
     * Uses the default time zone, e.g. 14:30 gives 14*60 + 30 = 870.
     */
    private int getMinutesFromStartOfTheDay(long millis) {
        Time time = new Time();
        time.set(millis);
        return time.hour * 60 + time.minute;
    }

    /**
     * Clips an event to the window for drawing only: a start before the window moves to minute 0
     * of the first day, and an end after it moves to minute 1440 of the last day. startMillis and
     * endMillis keep their real values; only the layout millis change.
     */
    private void adjustStartEndTime(Event event, int endDay) {
        //If start time is out of the boundary
        if (event.startDay < mStartJulianDay) {
            mTime.setJulianDay(mStartJulianDay);
            event.startTime = 0;
            event.startDay = mStartJulianDay;
            event.startMillisForLayout = mTime.toMillis(false);
        }
        //Check end time
        if (event.endDay > endDay){
            // Midnight after the last day is the layout end for an event that runs past the
            // window.
            mTime.setJulianDay(endDay + 1);
            event.endDay = endDay;
            event.endTime = 24 * 60;
            event.endMillisForLayout = mTime.toMillis(false);
        }
    }
}
