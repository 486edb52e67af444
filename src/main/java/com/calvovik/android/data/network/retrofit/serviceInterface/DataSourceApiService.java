/*
 * Retrofit endpoints for the user's connected data sources. They list the sources, obtain OAuth
 * authorization URLs, read and create credentials, disable or delete a source, and convert message
 * IDs within one source. Calls that act on a single source put its id in the {dataSourceId} path
 * segment. The OAuth URL calls pass their arguments as query parameters, which Retrofit appends
 * after the fixed ones written in the annotation.
 */
package com.calvovik.android.data.network.retrofit.serviceInterface;

import com.calvovik.android.data.network.retrofit.IQCall;
import com.calvovik.android.data.network.retrofit.wrapper.ApiEnvelope;
import com.calvovik.dto.client.DataSourceDTO;
import com.calvovik.dto.client.UserCredentialDTO;

import java.util.List;
import java.util.Map;

import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface DataSourceApiService {
  @GET("datasources")
  @ApiEnvelope
  IQCall<List<DataSourceDTO>> getDataSources();

  @ApiEnvelope
  @GET("datasources/fetchOauthUrl?&source=MobileAndroid&secureCallback=true&mobile=true")
  IQCall<String> fetchDataSourceOAuth2Url(
          @Query("uri") String type,
          @Query("id") String emailId,
          @Query("instance") String instanceUrl,
          @Query("hostRedirect") String hostRedirectParameter);

  /**
   * Same request as fetchDataSourceOAuth2Url, except that the fixed query string has no
   * mobile=true.
   */
  @ApiEnvelope
  @GET("datasources/fetchOauthUrl?&source=MobileAndroid&secureCallback=true")
  IQCall<String> fetchO365DataSourceOAuth2Url(
          @Query("uri") String type,
          @Query("id") String emailId,
          @Query("instance") String instanceUrl,
          @Query("hostRedirect") String hostRedirectParameter);

  @GET("datasources/{dataSourceId}/usercreds")
  @ApiEnvelope
  IQCall<UserCredentialDTO> getUserCredentials(@Path("dataSourceId") String dataSourceId);

  /**
   * Form-encoded POST. Fields marked encoded=true are sent exactly as given, so the caller must
   * form-encode email, password, sourceId, domain and endpoint beforehand. Retrofit encodes source
   * and allowInsecure itself.
   */
  @POST("datasources/createOrUpdateExchange")
  @FormUrlEncoded
  @ApiEnvelope
  IQCall<UserCredentialDTO> createOrUpdateExchange(@Field("source") String source,
                                                         @Field(encoded = true, value = "email") String emailAddress,
                                                         @Field(encoded = true, value = "password") String password,
                                                         @Field(encoded = true, value = "sourceId") String signUpId,
                                                         @Field(encoded = true, value = "domain") String domain,
                                                         @Field(encoded = true, value = "endpoint") String ewsServiceUri,
                                                         @Field("allowInsecure") boolean allowInsecureConnection);

  @POST("datasources/{dataSourceId}/disableDatasource")
  @ApiEnvelope
  IQCall<Object> disableDatasource(@Path("dataSourceId") String dataSourceId);


  @POST("datasources/{dataSourceId}/deleteDatasource")
  @ApiEnvelope
  IQCall<Object> deleteDatasource(@Path("dataSourceId") String dataSourceId);

  /**
   * The MIME message IDs are serialized as the request body by the converter configured on
   * Retrofit, and the reply is read as a string-to-string map.
   */
  @POST("datasources/{dataSourceId}/convertMimeMessageIds")
  @ApiEnvelope
  IQCall<Map<String, String>> getEwsMessageIdByMimeMessageIds(
          @Path("dataSourceId") String ewsDataSourceId,
          @Body List<String> mimeMessageIds);
}
