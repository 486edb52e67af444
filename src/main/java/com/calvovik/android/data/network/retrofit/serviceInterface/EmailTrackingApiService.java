/*
 * Retrofit endpoints for email tracking, all sent as POST requests: create a tracking token, save
 * tracking info for a message, and mute a token by pixel id.
 */
package com.calvovik.android.data.network.retrofit.serviceInterface;

import com.calvovik.android.data.network.retrofit.IQCall;
import com.calvovik.android.data.network.retrofit.wrapper.ApiEnvelope;
import com.calvovik.dto.client.EmailTrackingDTO.MessagePixelKeyDTO;
import com.calvovik.dto.client.EmailTrackingDTO.MessageTrackDTO;

import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface EmailTrackingApiService {

    @ApiEnvelope
    @POST("emailtracking/mute")
    IQCall<Object> muteEmailTrackingToken(@Query("pixelId") String pixelId);

    @ApiEnvelope
    @POST("emailtracking/createToken")
    IQCall<MessagePixelKeyDTO> createEmailTrackingToken();

    /**
     * The converter configured on Retrofit serializes the tracking DTO as the request body, and
     * the reply is read as a plain String.
     */
    @ApiEnvelope
    @POST("emailtracking/saveTracking")
    IQCall<String> saveEmailTrackingInfo(@Body MessageTrackDTO emailTrackingDTO);
}
