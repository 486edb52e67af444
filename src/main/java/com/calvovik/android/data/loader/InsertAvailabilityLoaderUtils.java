/*
 * Static helpers that restore the stored data source for a user email and then ask the calendar
 * API service for events within a time window. getInternalAttendeesAvailability reports every
 * outcome through Resource. getOwnerEvents returns null on failure and an empty list when the
 * response has no body. Both return before any request if no data source can be restored from the
 * email.
 */
package com.calvovik.android.data.loader;

import android.content.Context;

import com.calvovik.android.data.model.Resource;
import com.calvovik.android.data.network.dto.CalendarEventDTO;
import com.calvovik.android.data.network.retrofit.IQHttpException;
import com.calvovik.android.data.network.retrofit.NetworkApi;
import com.calvovik.android.data.network.retrofit.serviceInterface.DynamicCalApiService;
import com.calvovik.android.data.providers.DataSources;
import com.calvovik.dto.client.AbstractDTO;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Response;

public class InsertAvailabilityLoaderUtils {

    public static Resource<Map<String, List<CalendarEventDTO>>> getInternalAttendeesAvailability(
            Context context, String userEmail, long startTime, long endTime,
            List<String> calendarIds, String timezone) {
        // calendarIds must be non-null. An empty list returns an empty success at once, so no data
        // source lookup or request happens.
        if (calendarIds.isEmpty()) {
            return Resource.success(new HashMap<String, List<CalendarEventDTO>>());
        }

        AbstractDTO dataSource = DataSources.restoreDataSourceWithEmail(context, userEmail);
        if (dataSource == null) {
            // A missing data source is reported as an error Resource rather than thrown, with both
            // extra arguments null.
            return Resource.error(4, null, null);
        }

        NetworkApi networkApi = NetworkApi.getInstance();
        Map<String, List<CalendarEventDTO>> eventsMap = null;
        try {
            DynamicCalApiService apiService = networkApi
                    .getSalesforceApiService(DynamicCalApiService.class);
            // The request is keyed by the restored data source's id, not the email. The time
            // bounds and timezone are passed through unchanged.
            eventsMap = apiService.fetchInternalEvents(
                    dataSource.getId(),
                    calendarIds,
                    startTime,
                    endTime,
                    timezone).execute().body();
        } catch (IQHttpException e) {
            return Resource.error(e);
        }

        // A response with no body is treated as success with an empty map, so a success result
        // never carries a null map.
        if (eventsMap == null) {
            return Resource.success(new HashMap<String, List<CalendarEventDTO>>());
        }

        return Resource.success(eventsMap);
    }

    public static List<CalendarEventDTO> getOwnerEvents(
            Context context, String userEmail, long startTime, long endTime,
            String attendees, String timezone) {

        AbstractDTO dataSource = DataSources.restoreDataSourceWithEmail(context, userEmail);
        if (dataSource == null) {
            return null;
        }

        NetworkApi networkApi = NetworkApi.getInstance();
        final List<CalendarEventDTO> eventList;
        try {
            DynamicCalApiService apiService = networkApi
                    .getSalesforceApiService(DynamicCalApiService.class);
            Response<List<CalendarEventDTO>> response = apiService.fetchOwnerEvents(
                    dataSource.getId(),
                    attendees,
                    startTime,
                    endTime,
                    timezone).execute();
            // A missing body becomes an immutable empty list. As a result, null from this method
            // only ever means the data source was missing or an IQHttpException was thrown.
            eventList = response.body() != null ? response.body() : Collections.<CalendarEventDTO>emptyList();
        } catch (IQHttpException e) {
            return null;
        }

        return eventList;
    }
}
