/*
 * Retrofit endpoints that look up contact data by email: a default lookup, a lookup across all
 * sources, and a batch request for image URLs returned as a string-to-string map.
 */
package com.calvovik.android.data.network.retrofit.serviceInterface;

import com.calvovik.android.data.network.retrofit.IQCall;
import com.calvovik.android.data.network.retrofit.wrapper.ApiEnvelope;
import com.calvovik.dto.client.ContactIQDTO;

import java.util.List;
import java.util.Map;

import retrofit2.http.GET;
import retrofit2.http.Query;

public interface ContactIQApiService {
    @ApiEnvelope
    @GET("contactiq")
    IQCall<ContactIQDTO> getContactIQData(@Query("email") String email);

    @ApiEnvelope
    @GET("contactiq/viewAllSources")
    IQCall<ContactIQDTO> getContactIQDataFromAllSources(@Query("email") String email);

    /**
     * Retrofit repeats the email parameter once for each list element, so a two-element list is
     * sent as two email parameters; null elements are skipped.
     */
    @ApiEnvelope
    @GET("contactiq/image")
    IQCall<Map<String, String>> getContactIQImageUrls(@Query("email") List<String> emailList);
}
