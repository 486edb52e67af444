/*
 * Declares the Retrofit endpoints for delayed email actions: scheduling, listing, editing and
 * cancelling send-later messages, and listing, submitting, confirming and cancelling snoozes.
 * Every method carries ApiEnvelope, which marks its response data as wrapped in the response
 * envelope. Send-later listing takes its filters as query parameters, while the snooze-list and
 * confirm endpoints carry the data source id in the path.
 */
package com.calvovik.android.data.network.retrofit.serviceInterface;

import com.calvovik.android.data.network.retrofit.IQCall;
import com.calvovik.android.data.network.retrofit.wrapper.ApiEnvelope;
import com.calvovik.dto.client.ActionSendLaterDTO;
import com.calvovik.dto.client.ActionSnoozeDTO;
import com.calvovik.dto.client.DelayedActionEditRequestDTO;
import com.calvovik.dto.client.DelayedActionIdentifierDTO;
import com.calvovik.dto.client.SnoozeResultDTO;

import java.util.Collection;
import java.util.List;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface SnoozeSendLaterApiService {

    @ApiEnvelope
    @POST("dlaction/sendlater")
    IQCall<String> sendLater(@Body ActionSendLaterDTO delayedAction);

    /**
     * Both filters are caller-supplied query parameters; the snooze fetch below fixes its status
     * in the URL instead.
     */
    @ApiEnvelope
    @GET("dlaction/sendlater")
    IQCall<List<ActionSendLaterDTO>> fetchSendLaterEmails(@Query("dataSourceId") String dataSourceId,
                                                          @Query("status") String status);

    @ApiEnvelope
    @POST("dlaction/sendlateredit")
    IQCall<ActionSendLaterDTO> sendLaterEdit(@Body DelayedActionEditRequestDTO dlActionEdit);

    /**
     * Several actions are cancelled in one request, one identifier DTO per action.
     */
    @ApiEnvelope
    @POST("dlaction/cancelactions")
    IQCall<Object> cancelSendLater(@Body List<DelayedActionIdentifierDTO> identifiers);

    /**
     * The data source id goes into the path and the snoozes go in the body as a collection, so one
     * request can carry several.
     */
    @ApiEnvelope
    @POST("dlaction/{dataSourceId}/snoozelist")
    IQCall<SnoozeResultDTO> snoozeListAction(@Path("dataSourceId") String dataSourceId,
                                                           @Body Collection<ActionSnoozeDTO> dto);

    @ApiEnvelope
    @POST("dlaction/{dataSourceId}/confirmsa")
    IQCall<String> confirmSnoozeAction(@Path("dataSourceId") String dataSourceId,
                                                          @Body ActionSnoozeDTO actionSnoozeDTOs);

    /**
     * The status and lastN values are fixed in the path; Retrofit appends dataSourceId after them
     * as another query parameter.
     */
    @ApiEnvelope
    @GET("dlaction/snooze?status=NOT_STARTED&lastN=10000000")
    IQCall<List<ActionSnoozeDTO>> fetchSnoozedEmails(@Query("dataSourceId") String dataSourceId);

    /**
     * Takes no data source id; each identifier in the body names the action to cancel.
     */
    @ApiEnvelope
    @POST("dlaction/cancelunsnooze")
    IQCall<String> cancelSnoozedEmails(@Body Collection<DelayedActionIdentifierDTO> delayedActionIdentifiers);

}
