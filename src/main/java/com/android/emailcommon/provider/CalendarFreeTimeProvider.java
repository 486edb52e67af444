package com.android.emailcommon.provider;

import android.text.TextUtils;
import android.text.format.DateUtils;

import com.android.emailcommon.dto.CalendarBusyResponse;
import com.android.emailcommon.dto.CalendarBusyResponse.CalendarBusyTime;
import com.android.emailcommon.dto.CalendarFreeTimeDTO;
import com.android.emailcommon.dto.CalendarFreeTimeItemDTO;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Caches the last busy-time response and the free-time list built from it. The fetch is repeated
 * only when the time range, attendees or account change. A change in duration only recomputes the
 * list. The class is not synchronized.
 */
public class CalendarFreeTimeProvider {
    /**
     * Fraction of people who may be busy at a time (in range [0.0..1.0])
     * for a time slot to still count as a possible free time.
     */
    private static final float PEOPLE_BUSY_RATIO = 0.5f;

    /**
     * This is required by all DTO generation methods that actually result in network requests.
     */
    public interface CalendarBusyRequest {
        /**
         * Get the busy-times from the network
         */
        CalendarBusyResponse getBusyTimesFromNetwork(long startMillis, long endMillis,
                List<String> attendeeEmails);

        /**
         * AccountId is being used in this provider to detect account change (and only that), in
         * order to issue a new request for the new account.
         *
         * @return String id of the account used for this request
         */
        String getAccountId();
    }

    // Account and busy response from network with free times cached
    private String mAccountId;
    private List<String> mAttendeeEmails;
    private CalendarBusyResponse mBusyResponse;

    // Current request params
    private long mStartMillis;
    private long mEndMillis;
    /**
     * Starts empty rather than null, so getLastResponse never hands out a null excluded list.
     */
    private List<String> mExcludedEmails = Collections.emptyList();
    private long mFreeTimeDurationInMinutes;

    // List of free times. When calculated, is retained for availability checks against it.
    private List<CalendarFreeTimeItemDTO> mLastFreeTimeList;

    /**
     * Stores the new values as a side effect, so the result tells whether they differed from the
     * previous call's values.
     */
    private boolean hasTimeChanged(long startMillis, long endMillis) {
        boolean hasChanged = false;
        if (startMillis != mStartMillis) {
            mStartMillis = startMillis;
            hasChanged = true;
        }
        if (endMillis != mEndMillis) {
            mEndMillis = endMillis;
            hasChanged = true;
        }
        return hasChanged;
    }

    /**
     * The attendeeEmails argument must be non-null. The list is stored by reference, so if the
     * caller later changes it, the next comparison may miss the change.
     */
    private boolean haveAttendeesChanged(List<String> attendeeEmails) {
        if (!attendeeEmails.equals(mAttendeeEmails)) {
            mAttendeeEmails = attendeeEmails;
            return true;
        }
        return false;
    }

    private boolean hasDurationChanged(long freeTimeDurationInMinutes) {
        if (freeTimeDurationInMinutes != mFreeTimeDurationInMinutes) {
            mFreeTimeDurationInMinutes = freeTimeDurationInMinutes;
            return true;
        }
        return false;
    }

    private boolean hasAccountChanged(String newAccountId) {
        if (!TextUtils.equals(newAccountId, mAccountId)) {
            mAccountId = newAccountId;
            return true;
        }
        return false;
    }

    /**
     * Get free-time info generated most recently
     */
    private CalendarFreeTimeDTO getLastResponse() {
        return new CalendarFreeTimeDTO(mExcludedEmails, mLastFreeTimeList);
    }

    /**
     * Generate a list of free-time blocks based on busy-blocks retrieved from the network.
     *
     * @return non-null list of free time, or null if there is no available busy-block response.
     */
    private CalendarFreeTimeDTO generateFreeTimeResponse(long desiredStartMillis,
            long desiredEndMillis, long freeTimeDuration) {

        // If failed to fetch busy-times it should not be here
        if (mBusyResponse == null) return null;

        // Track, per calendar, the index of the next busy-time to check.
        Map<String, List<CalendarBusyTime>> busyTimeByCalendarId =
                mBusyResponse.busyTimeByCalendarId;
        // Per-calendar cursor into that calendar's busy list. Because windows only move forward,
        // busy blocks that end before the current window are never checked again. This assumes
        // each list is sorted by start time.
        final Map<String, Integer> calendarIdToIndexMap = new HashMap<>();
        for (final String calendarId : busyTimeByCalendarId.keySet())
            calendarIdToIndexMap.put(calendarId, 0);
        // Every calendar in the response counts, including those with no busy blocks.
        final int totalPeopleCount = busyTimeByCalendarId.size();
        long freeRangeStart = desiredStartMillis;
        long freeRangeEnd;
        // Converts minutes to milliseconds. For example, a 60-minute duration gives 3,600,000.
        long desiredDurationMillis = freeTimeDuration * 60 * 1000;

        // Now generate result list. Each time slot is tested using the sliding-window approach.
        List<CalendarFreeTimeItemDTO> resultList = new ArrayList<>();

        // Start from starting position, iterate the whole time range using sliding windows
        while (freeRangeStart <= desiredEndMillis - desiredDurationMillis) {
            // Set end-position of the window
            freeRangeEnd = freeRangeStart + desiredDurationMillis;

            // Get list of busy persons
            ArrayList<String> busyPeople = new ArrayList<>();
            for (String calendarId : busyTimeByCalendarId.keySet()) {
                List<CalendarBusyTime> busyTimes = busyTimeByCalendarId.get(calendarId);
                if (busyTimes.isEmpty())
                    continue;
                int busyTimeIndex = calendarIdToIndexMap.get(calendarId);
                while (busyTimeIndex < busyTimes.size()) {
                    CalendarBusyTime busyTime = busyTimes.get(busyTimeIndex);
                    // The block starts at or after the window's end, so this person is free here.
                    // The index is not advanced because the block may overlap a later window.
                    if (freeRangeEnd <= busyTime.startMillis) {
                        // No need to continue further, person is not busy anymore (in this range)
                        break;
                    } else if (!(freeRangeStart >= busyTime.endMillis
                        || freeRangeEnd <= busyTime.startMillis)) {
                        // The window overlaps this block. The index stays on the block, since it
                        // may also overlap the next window.
                        busyPeople.add(calendarId);
                        break;
                    }
                    // The block ended at or before the window's start, so it can never overlap a
                    // later window either.
                    busyTimeIndex++;
                    calendarIdToIndexMap.put(calendarId, busyTimeIndex);
                }
            }

            // The threshold is not rounded. For example, with 5 calendars the limit is 2.5, so up
            // to 2 busy people still counts as free. With 3 calendars the limit is 1.5.
            if (busyPeople.size() <= totalPeopleCount * PEOPLE_BUSY_RATIO) {
                resultList.add(new CalendarFreeTimeItemDTO(freeRangeStart, freeRangeEnd, busyPeople));
            }

            // Move the window by 30 minutes
            freeRangeStart += DateUtils.MINUTE_IN_MILLIS * 30;
        }

        // Windows are already added in start order; the sort applies whatever ordering
        // CalendarFreeTimeItemDTO defines.
        Collections.sort(resultList);

        // Save to most recent list for checks
        mLastFreeTimeList = resultList;
        mExcludedEmails = mBusyResponse.excludedEmails;

        return new CalendarFreeTimeDTO(mExcludedEmails, mLastFreeTimeList);
    }

    /**
     * Get a {@link CalendarFreeTimeDTO} - a list of free-time items.
     */
    public CalendarFreeTimeDTO getFreeTime(CalendarBusyRequest busyRequest,
            List<String> attendeeEmails, long startMillis, long endMillis,
            long freeTimeDurationInMinutes) {
        Calendar dateTime = Calendar.getInstance();

        // Move the start to the next half-hour boundary
        dateTime.setTimeInMillis(startMillis);
        // Rounds up to the next :00 or :30. For example, 10:10 becomes 10:30 and 10:45 becomes
        // 11:00. An exact 10:30 moves to 11:00, and 10:00 becomes 10:30, so the start always moves
        // forward. The local default time zone is used.
        if (dateTime.get(Calendar.MINUTE) >= 30) {
            dateTime.set(Calendar.MINUTE, 0);
            dateTime.add(Calendar.HOUR_OF_DAY, 1);
        } else {
            dateTime.set(Calendar.MINUTE, 30);
        }
        dateTime.set(Calendar.SECOND, 0);
        dateTime.set(Calendar.MILLISECOND, 0);
        startMillis = dateTime.getTimeInMillis();

        // Check if it is necessary to recreate busy-time request
        boolean hasNetworkRequestParametersChanged = hasTimeChanged(startMillis, endMillis) |
                haveAttendeesChanged(attendeeEmails) | hasAccountChanged(busyRequest.getAccountId());
        boolean hasFetchedBusyTimes = false;
        // A failed fetch leaves mBusyResponse null, so the next call fetches again even if the
        // parameters are unchanged. The new parameters are already stored, however.
        if (hasNetworkRequestParametersChanged || mBusyResponse == null) {
            mBusyResponse =  busyRequest.getBusyTimesFromNetwork(startMillis, endMillis,
                    attendeeEmails);
            // If no response is returned, then we cannot proceed further
            if (mBusyResponse == null)
                return null;
            hasFetchedBusyTimes = true;
        }

        // Check if it is necessary to recreate the list based on previous response
        boolean hasParametersChanged = hasDurationChanged(freeTimeDurationInMinutes);
        // Reuses the cached list only when nothing was fetched and the duration is the same. The
        // first call always recomputes, because a fetch happened.
        if (!hasFetchedBusyTimes && !hasParametersChanged) {
            return getLastResponse();
        } else {
            // Can return null only if mBusyResponse is null, and the code above rules that out.
            return generateFreeTimeResponse(startMillis, endMillis, freeTimeDurationInMinutes);
        }
    }

    /**
     * Get {@link CalendarFreeTimeDTO} for an empty available range.
     *
     * @return {@link CalendarFreeTimeDTO}, or null if the busy-times could not be fetched
     */
    public CalendarFreeTimeDTO checkFreeTime(final CalendarBusyRequest busyRequest,
            final List<String> attendeeEmails, final long startMillis, final long endMillis) {
        // Check single time
        CalendarBusyResponse busyResponse = busyRequest.getBusyTimesFromNetwork(startMillis,
                endMillis, attendeeEmails);
        // This path neither reads nor updates the cache used by getFreeTime.
        if (busyResponse == null)
            return null;

        // Keep only the calendars that have busy blocks
        final Map<String, List<CalendarBusyTime>> busyPeopleByEmail = new HashMap<>();
        Set<Entry<String, List<CalendarBusyTime>>> entries =
                busyResponse.busyTimeByCalendarId.entrySet();
        for (Entry<String, List<CalendarBusyTime>> entry : entries) {
            List<CalendarBusyTime> busyBlocks = entry.getValue();
            // Null or empty block lists are dropped, so the resulting map lists only people who
            // are actually busy in the range.
            if (busyBlocks == null || busyBlocks.isEmpty())
                continue;
            busyPeopleByEmail.put(entry.getKey(), busyBlocks);
        }

        CalendarFreeTimeItemDTO freeTimeItem = new CalendarFreeTimeItemDTO(startMillis, endMillis,
                busyPeopleByEmail);
        List<CalendarFreeTimeItemDTO> convertedBusyResponse =
                new ArrayList<>(1);
        convertedBusyResponse.add(freeTimeItem);
        return new CalendarFreeTimeDTO(busyResponse.excludedEmails, convertedBusyResponse);
    }
}
