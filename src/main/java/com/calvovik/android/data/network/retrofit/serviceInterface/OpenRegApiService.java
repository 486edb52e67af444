/*
 * Retrofit endpoints for sign-up and sign-in. They fetch provider authorization URLs with the
 * provider type fixed in the path, complete OAuth2 sign-in or sign-up by sending back the state
 * and code, record acceptance of the terms of service, and connect an Exchange account with a form
 * post. The callback, terms and Exchange calls return a UserCredentialDTO; the authorization-URL
 * calls return a String.
 */
package com.calvovik.android.data.network.retrofit.serviceInterface;

import com.calvovik.android.data.network.retrofit.IQCall;
import com.calvovik.android.data.network.retrofit.wrapper.ApiEnvelope;
import com.calvovik.dto.client.UserCredentialDTO;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface OpenRegApiService {
    /**
     * A POST with both values in the query string; accept is a primitive boolean, so it is always
     * sent as true or false.
     */
    @ApiEnvelope
    @POST("openreg/tosaccept")
    IQCall<UserCredentialDTO> termsOfServiceAcceptanceUserCredential(
            @Query("signUpId") String signUpId,
            @Query("accept") boolean accept);

    /**
     * The provider type and source are fixed in the annotation's query string, so this call takes
     * no arguments; the Office 365 call below differs only in type.
     */
    @ApiEnvelope
    @GET("openreg/authurl?type=googleapiv3mobile&source=MobileAndroid")
    IQCall<String> fetchGmailAuthorizationUrl();

    @ApiEnvelope
    @GET("openreg/authurl?type=office365&source=MobileAndroid")
    IQCall<String> fetchOffice365AuthorizationUrl();

    /**
     * Retrofit encodes state and code as query parameters, so callers pass them unencoded; a null
     * value is omitted.
     */
    @ApiEnvelope
    @GET("openreg/oauth2callback")
    IQCall<UserCredentialDTO> OAuth2SignInCallback(@Query("state") String state, @Query("code") String code);

    /**
     * Takes the same parameters as the sign-in callback but sends them to the sign-up callback
     * path.
     */
    @ApiEnvelope
    @GET("openreg/oauth2signupcallback")
    IQCall<UserCredentialDTO> OAuth2SignUpCallback(@Query("state") String state, @Query("code") String code);

    /**
     * instance is appended after the fixed type and source parameters; a null instance is left
     * out.
     */
    @ApiEnvelope
    @GET("openreg/authurl?type=salesforcemobile&source=MobileAndroid")
    IQCall<String> fetchSalesforceAuthorizationUrl(@Query("instance") String instanceUrl);

    /**
     * Same form fields as DataSourceApiService.createOrUpdateExchange. email, password, sourceId,
     * domain and endpoint are marked encoded=true and are sent unchanged, so callers must
     * form-encode them first. Retrofit encodes source and allowInsecure.
     */
    @ApiEnvelope
    @POST("openreg/connectexchange")
    @FormUrlEncoded
    IQCall<UserCredentialDTO> exchangeAuthenticationForUserCredential(@Field("source") String source,
                                                                      @Field(encoded = true,
                                                                              value = "email") String emailAddress,
                                                                      @Field(encoded = true,
                                                                              value = "password") String password,
                                                                      @Field(encoded = true,
                                                                              value = "sourceId") String signUpId,
                                                                      @Field(encoded = true, value = "domain") String domain,
                                                                      @Field(encoded = true,
                                                                              value = "endpoint") String ewsServiceUri,
                                                                      @Field("allowInsecure") boolean allowInsecureConnection);

}
