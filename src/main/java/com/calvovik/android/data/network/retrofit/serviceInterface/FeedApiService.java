/*
 * Retrofit endpoints for reading a feed: one fetches the latest items, one fetches older items
 * before a timestamp, and a third issues a bare GET to feed/createDemoSfup.
 */
package com.calvovik.android.data.network.retrofit.serviceInterface;

import com.calvovik.android.data.network.retrofit.IQCall;
import com.calvovik.android.data.network.retrofit.wrapper.ApiEnvelope;
import com.calvovik.dto.client.feed.FeedDTO;

import retrofit2.http.GET;
import retrofit2.http.Query;

public interface FeedApiService {
  @ApiEnvelope
  @GET("feed/latest")
  IQCall<FeedDTO> fetchFeedItems(
          @Query("limit") int queryLimit,
          @Query("filterByOrgId") String filterByOrgId);

  /**
   * newestTimestamp and limit are primitives, so both are always sent; a null filterByOrgId is
   * left out of the query.
   */
  @ApiEnvelope
  @GET("feed/older")
  IQCall<FeedDTO> fetchOlderFeedItems(
          @Query("limit") int queryLimit,
          @Query("newestTimestamp") long queryMaxTimestamp,
          @Query("filterByOrgId") String filterByOrgId);

  @ApiEnvelope
  @GET("feed/createDemoSfup")
  IQCall<Object> feedCreateDemoFup();
}
