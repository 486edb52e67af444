/*
 * Loads the internal events for each calendar id within a start and end time on behalf of the
 * given user. All network work is delegated to InsertAvailabilityLoaderUtils, and its
 * Resource-wrapped map is returned unchanged. Every start triggers a new load, since no result is
 * cached.
 */
package com.calvovik.android.data.loader;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.calvovik.android.data.model.Resource;
import com.calvovik.android.data.network.dto.CalendarEventDTO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Loader for fetching salesforce events for a given list of calendar ids
 */

public class InsertAvailabilityInternalEventsLoader
        extends AsyncTaskLoader<Resource<Map<String, List<CalendarEventDTO>>>> {

    private long mStartTime;
    private long mEndTime;
    private String mUserEmail;
    private final List<String> mCalendarIds;
    private String mTimeZone;

    public InsertAvailabilityInternalEventsLoader(Context context, String userEmail,
                                                  long startTime, long endTime,
                                                  List<String> calendarIds, String timezone) {
        super(context);
        mUserEmail = userEmail;
        mStartTime = startTime;
        mEndTime = endTime;
        // Copying the list means later changes made by the caller don't reach the request. A null
        // list becomes an empty one, which makes the helper return an empty success map without
        // any network call.
        mCalendarIds = calendarIds != null ? new ArrayList<>(calendarIds) : Collections.<String>emptyList();
        mTimeZone = timezone;
    }

    @Override
    public Resource<Map<String, List<CalendarEventDTO>>> loadInBackground() {
        return InsertAvailabilityLoaderUtils.getInternalAttendeesAvailability(getContext(), mUserEmail,
                mStartTime, mEndTime, mCalendarIds, mTimeZone);
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }
}
