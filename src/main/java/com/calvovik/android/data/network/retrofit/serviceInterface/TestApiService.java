package com.calvovik.android.data.network.retrofit.serviceInterface;

import com.calvovik.android.data.network.retrofit.IQCall;
import com.calvovik.android.data.network.retrofit.wrapper.ApiEnvelope;

import retrofit2.http.POST;

/**
 * Endpoints intended for testing only.
 */
public interface TestApiService {

    /**
     * Deletes the Sales Cloud user. To be used by tests only.
     */
    @ApiEnvelope
    @POST("test/deleteSalesCloudUser")
    IQCall<Object> deleteSalesCloudUser();

}
