/*
 * Two requests posted to the same signals-graphql proxy path, marked @GraphQL rather than
 * @ApiEnvelope. The two calls differ only in the body type they post and the result type they
 * declare.
 */
package com.calvovik.android.data.network.retrofit.serviceInterface;

import com.calvovik.android.data.model.InsightsByTime;
import com.calvovik.android.data.model.graphql.InsightByTimeQuery;
import com.calvovik.android.data.model.graphql.UpdateInsightStatusQuery;
import com.calvovik.android.data.network.retrofit.IQCall;
import com.calvovik.android.data.network.retrofit.wrapper.GraphQL;

import retrofit2.http.Body;
import retrofit2.http.POST;

public interface InsightApiService {
    @POST("proxy/signals-graphql/signals")
    @GraphQL
    IQCall<InsightsByTime> getInsights(@Body InsightByTimeQuery query);

    /**
     * Shares its endpoint with getInsights; the result is typed only as Object.
     */
    @POST("proxy/signals-graphql/signals")
    @GraphQL
    IQCall<Object> updateInsightStatus(@Body UpdateInsightStatusQuery query);
}
