/*
 * Declares one Retrofit GET endpoint that asks the contextual-services proxy for the closest
 * connections of an email address, capped by a limit.
 */
package com.calvovik.android.data.network.retrofit.serviceInterface;

import com.calvovik.android.data.model.ClosestConnectionsDTO;
import com.calvovik.android.data.network.retrofit.IQCall;
import com.calvovik.android.data.network.retrofit.wrapper.ApiEnvelope;

import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface ClosestConnectionsApiService {
    /**
     * The email fills the {email} path segment, and Retrofit URL-encodes it; limit is a primitive
     * int, so it is always sent.
     */
    @ApiEnvelope
    @GET("proxy/contextual-services/closestConnections/{email}")
    IQCall<ClosestConnectionsDTO> getClosestConnections(@Path("email") String email, @Query("limit") int limit);
}
