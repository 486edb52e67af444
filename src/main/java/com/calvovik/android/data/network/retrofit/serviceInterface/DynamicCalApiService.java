/*
 * Retrofit endpoints for a calendar service. They read one owner's events within a time window,
 * check write access for several calendars, read events for several calendars, save an event
 * request, mark events as free, and fetch availability HTML. Time bounds and proposed times are
 * sent as long values with a time-zone string alongside. Calls that take several calendars repeat
 * the calendarIds query parameter once per element.
 */
package com.calvovik.android.data.network.retrofit.serviceInterface;

import com.calvovik.android.data.network.dto.CalendarEventDTO;
import com.calvovik.android.data.network.dto.EventRequestDTO;
import com.calvovik.android.data.network.dto.WriteAccessCalDTO;
import com.calvovik.android.data.network.retrofit.IQCall;
import com.calvovik.android.data.network.retrofit.wrapper.ApiEnvelope;

import java.util.List;
import java.util.Map;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface DynamicCalApiService {

    /**
     * start and end are primitive longs, so both bounds are always sent; Retrofit drops a null
     * dsId, calendarId or timeZone from the query.
     */
    @ApiEnvelope
    @GET("dynamiccal/v2/events")
    IQCall<List<CalendarEventDTO>> fetchOwnerEvents(
            @Query("dsId") String dataSourceId,
            @Query("calendarId") String calendarEmailAddress,
            @Query("start") long startInMilliSec,
            @Query("end") long endInMilliSec,
            @Query("timeZone") String timeZone);

    @ApiEnvelope
    @GET("dynamiccal/v2/writeAccess")
    IQCall<List<WriteAccessCalDTO>> fetchWriteAccessInboxCalendars(
            @Query("dsId") String dataSourceId, @Query("calendarIds") List<String> emailAddresses);

    /**
     * Each list entry becomes its own calendarIds parameter, and the response is typed as a map
     * from string to a list of events.
     */
    @ApiEnvelope
    @GET("dynamiccal/v2/internalEvents")
    IQCall<Map<String, List<CalendarEventDTO>>> fetchInternalEvents(
            @Query("dsId") String dataSourceId,
            @Query("calendarIds") List<String> calendarEmailAddresses,
            @Query("start") long startTime,
            @Query("end") long endTime,
            @Query("timeZone") String timeZoneId);

    @POST("dynamiccal/save")
    @ApiEnvelope
    IQCall<Object> saveEventRequest(@Body EventRequestDTO request);

    /**
     * Although this is a POST, every argument goes in the query string and no body is sent;
     * eventIds is repeated once per element.
     */
    @POST("dynamiccal/v2/markEventsFree")
    @ApiEnvelope
    IQCall<Object> markEventAsFreeForOwner(
            @Query("dsId") String ownerDsId,
            @Query("calendarId") String calendarId,
            @Query("eventIds") List<String> eventIds);

    /**
     * A POST that carries only query parameters. times is repeated per element, so two proposed
     * times give two times parameters. duration and offsetInMin are primitives and are always
     * present.
     */
    @POST("dynamiccal/v2/fetchHtmlMobile")
    @ApiEnvelope
    IQCall<String> getAvailabilityHtml(
            @Query("title") String title,
            @Query("times") List<Long> timesInMilliSec,
            @Query("duration") long durationInMin,
            @Query("location") String location,
            @Query("timeZoneName") String timeZoneName,
            @Query("offsetInMin") int offsetInMin,
            @Query("host") String domain);
}
