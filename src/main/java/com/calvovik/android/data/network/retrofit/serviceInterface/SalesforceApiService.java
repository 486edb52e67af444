/*
 * Retrofit endpoints for a CRM service under ibx/sfdc/v3. They list objects and favorites, read
 * page layouts, permissions, email templates and folders, query and search records, and create and
 * update records. They also log calls, emails and events, manage event-sharing settings, and read
 * currency, locale, license and org preferences. Every call except getLocaleInfo and getOrgPrefs
 * puts the data source id in the path, which scopes the request to one connected source. Every
 * POST carries a request body, while GETs use only path and query values.
 */
package com.calvovik.android.data.network.retrofit.serviceInterface;

import com.calvovik.android.data.network.retrofit.IQCall;
import com.calvovik.android.data.network.retrofit.wrapper.ApiEnvelope;
import com.calvovik.crmprovider.dto.client.CrmBulkEventSharingResultDTO;
import com.calvovik.crmprovider.dto.client.CrmCreateDataSelectionDTO;
import com.calvovik.crmprovider.dto.client.CrmCreateNewRequestDTO;
import com.calvovik.crmprovider.dto.client.CrmCreateRequestDTO;
import com.calvovik.crmprovider.dto.client.CrmCreateResponseDTO;
import com.calvovik.crmprovider.dto.client.CrmDataPermissionsDTO;
import com.calvovik.crmprovider.dto.client.CrmEmailTemplateDTO;
import com.calvovik.crmprovider.dto.client.CrmEventSharingRequestDTO;
import com.calvovik.crmprovider.dto.client.CrmLicenseQueryResultDTO;
import com.calvovik.crmprovider.dto.client.CrmLogTaskRequestDTO;
import com.calvovik.crmprovider.dto.client.CrmObjectListDTO;
import com.calvovik.crmprovider.dto.client.CrmPageLayoutResultDTO;
import com.calvovik.crmprovider.dto.client.CrmQueryDTO;
import com.calvovik.crmprovider.dto.client.CrmQueryResultDTO;
import com.calvovik.crmprovider.dto.client.CrmRenderEmailTemplateOptionsDTO;
import com.calvovik.crmprovider.dto.client.CrmSearchDTO;
import com.calvovik.crmprovider.dto.client.CrmUpdateRequestDTO;
import com.calvovik.crmprovider.dto.client.CrmUserCurrencyInfoDTO;
import com.calvovik.crmprovider.dto.client.LocaleInformationDTO;

import java.util.List;
import java.util.Map;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface SalesforceApiService {
    @ApiEnvelope
    @GET("ibx/sfdc/v3/{dataSourceId}/objects")
    IQCall<CrmObjectListDTO> allObjects(
            @Path("dataSourceId") String dataSourceId);

    /**
     * A POST whose path also carries a fixed displayNonRequiredFields=true query parameter;
     * Retrofit substitutes and URL-encodes both path values, and the CrmQueryDTO goes in the body.
     */
    @ApiEnvelope
    @POST("ibx/sfdc/v3/{dataSourceId}/pageLayout/{layoutId}?displayNonRequiredFields=true")
    IQCall<CrmPageLayoutResultDTO> getPageLayout(
            @Path("dataSourceId") String dataSourceId,
            @Path("layoutId") String layoutId,
            @Body CrmQueryDTO params);

    @ApiEnvelope
    @POST("ibx/sfdc/v3/{dataSourceId}/createNewCrmData")
    IQCall<CrmCreateResponseDTO> createNewCrmData(@Path("dataSourceId") String dataSourceId,
                                        @Body CrmCreateNewRequestDTO params);

    @ApiEnvelope
    @GET("ibx/sfdc/v3/{dataSourceId}/invalidateCache")
    IQCall<Object> invalidateCache(@Path("dataSourceId") String dataSourceId);

    /**
     * forceReload is a primitive boolean, so it is always sent.
     */
    @ApiEnvelope
    @GET("ibx/sfdc/v3/{dataSourceId}/dataPermissions")
    IQCall<CrmDataPermissionsDTO> getPermissions(@Path("dataSourceId") String dataSourceId,
                                                   @Query("forceReload") boolean forceReload);

    @ApiEnvelope
    @GET("ibx/sfdc/v3/{dataSourceId}/favoriteObjects")
    IQCall<List<String>> favoriteObjects(@Path("dataSourceId") String dataSourceId);

    /**
     * The isLighting argument is sent as the isLightning query parameter, and the templates come
     * back as a single CrmQueryResultDTO.
     */
    @ApiEnvelope
    @GET("ibx/sfdc/v3/{dataSourceId}/emailTemplates/{folderId}")
    IQCall<CrmQueryResultDTO> getEmailTemplatesByFolder(@Path("dataSourceId") String dataSourceId,
                                                  @Path("folderId") String folderId,
                                                  @Query("isLightning") boolean isLighting);

    @ApiEnvelope
    @GET("ibx/sfdc/v3/{dataSourceId}/emailTemplateDetail/{templateId}")
    IQCall<CrmEmailTemplateDTO> getTemplateDetails(
            @Path("dataSourceId") String dataSourceId, @Path("templateId") String templateId);

    @ApiEnvelope
    @POST("ibx/sfdc/v3/{dataSourceId}/renderEmailTemplate")
    IQCall<CrmEmailTemplateDTO> renderEmailTemplate(
            @Path("dataSourceId") String dataSourceId, @Body CrmRenderEmailTemplateOptionsDTO params);

    /**
     * Unlike search, which returns one CrmQueryResultDTO, this call returns a list of them for one
     * query body.
     */
    @ApiEnvelope
    @POST("ibx/sfdc/v3/{dataSourceId}/queryCrmData")
    IQCall<List<CrmQueryResultDTO>> queryCrmData(@Path("dataSourceId") String dataSourceId,
                                                       @Body CrmQueryDTO params);

    @ApiEnvelope
    @POST("ibx/sfdc/v3/{dataSourceId}/searchCrmDataManyTypes")
    IQCall<CrmQueryResultDTO> search(@Path("dataSourceId") String dataSourceId,
                                           @Body CrmSearchDTO searchRequest);

    /**
     * Posts the list of object names as the body to the same path that favoriteObjects reads with
     * a GET.
     */
    @ApiEnvelope
    @POST("ibx/sfdc/v3/{dataSourceId}/favoriteObjects")
    IQCall<Object> saveFavoriteObjects(@Path("dataSourceId") String dataSourceId,
                                         @Body List<String> objectNames);

    /**
     * logCall and logEmail take the same CrmLogTaskRequestDTO body and differ only in path; both
     * return a CrmCreateResponseDTO.
     */
    @ApiEnvelope
    @POST("ibx/sfdc/v3/{dataSourceId}/logPhoneCall")
    IQCall<CrmCreateResponseDTO> logCall(@Path("dataSourceId") String dataSourceId,
                                               @Body CrmLogTaskRequestDTO params);

    @ApiEnvelope
    @POST("ibx/sfdc/v3/{dataSourceId}/logEmail")
    IQCall<CrmCreateResponseDTO> logEmail(@Path("dataSourceId") String dataSourceId,
                                                @Body CrmLogTaskRequestDTO params);

    /**
     * Posts a CrmCreateRequestDTO to the createCrmData path, whereas createNewCrmData uses a
     * different path and body type.
     */
    @ApiEnvelope
    @POST("ibx/sfdc/v3/{dataSourceId}/createCrmData")
    IQCall<CrmCreateResponseDTO> postLogEvent(@Path("dataSourceId") String dataSourceId,
                                                    @Body CrmCreateRequestDTO params);

    @ApiEnvelope
    @POST("ibx/sfdc/v3/{dataSourceId}/updateCrmData")
    IQCall<CrmCreateResponseDTO> updateCrmData(@Path("dataSourceId") String dataSourceId,
                                                     @Body CrmUpdateRequestDTO params);

    /**
     * Sends a list of sharing requests in one body and receives a single bulk result;
     * updateEventSharingSettings below sends one request at a time.
     */
    @ApiEnvelope
    @POST("ibx/sfdc/v3/{dataSourceId}/eventSharingSettings")
    IQCall<CrmBulkEventSharingResultDTO> fetchEventSharingSettings(@Path("dataSourceId") String dataSourceId,
                                                                   @Body List<CrmEventSharingRequestDTO> params);

    @ApiEnvelope
    @POST("ibx/sfdc/v3/{dataSourceId}/updateEventSharingSettings")
    IQCall<CrmCreateResponseDTO> updateEventSharingSettings(@Path("dataSourceId") String dataSourceId,
                                                              @Body CrmEventSharingRequestDTO params);


    /**
     * getCreateOptions and getLogEventTypes post the same body type to the same dataCreateOptions
     * path and return the same type, so the only difference is the query the caller builds.
     */
    @ApiEnvelope
    @POST("ibx/sfdc/v3/{dataSourceId}/dataCreateOptions")
    IQCall<CrmCreateDataSelectionDTO> getCreateOptions(@Path("dataSourceId") String dataSourceId,
                                                             @Body CrmQueryDTO params);

    @ApiEnvelope
    @POST("ibx/sfdc/v3/{dataSourceId}/dataCreateOptions")
    IQCall<CrmCreateDataSelectionDTO> getLogEventTypes(@Path("dataSourceId") String dataSourceId,
                                                             @Body CrmQueryDTO query);

    /**
     * limit is an Integer, so a null value leaves it out of the query, as a null folderId is left
     * out too; in getEmailTemplatesLightning, limit is a primitive and is always sent.
     */
    @ApiEnvelope
    @GET("ibx/sfdc/v3/{dataSourceId}/foldersLightning")
    IQCall<CrmQueryResultDTO> getLightningTemplateFolders(@Path("dataSourceId") String dataSourceId,
                                                           @Query("folderId") String folderId,
                                                           @Query("limit") Integer limit);

    @ApiEnvelope
    @GET("ibx/sfdc/v3/{dataSourceId}/emailTemplatesLightning")
    IQCall<CrmQueryResultDTO> getEmailTemplatesLightning(@Path("dataSourceId") String dataSourceId,
                                                     @Query("ownedByMe") boolean ownedByMe,
                                                     @Query("limit") int limit);

    @ApiEnvelope
    @GET("ibx/sfdc/v3/{dataSourceId}/currencyInformation")
    IQCall<CrmUserCurrencyInfoDTO> getMultiCurrencyInfo(@Path("dataSourceId") String dataSourceId);

    /**
     * Not scoped to a data source: only the locale string fills the path.
     */
    @ApiEnvelope
    @GET("ibx/sfdc/v3/localeInformation/{locale}")
    IQCall<LocaleInformationDTO>getLocaleInfo(@Path("locale")String locale);

    @ApiEnvelope
    @GET("ibx/sfdc/v3/{dataSourceId}/licenseInfo")
    IQCall<CrmLicenseQueryResultDTO> getLicenseInfo(@Path("dataSourceId") String dataSourceId);

    /**
     * Takes no arguments and no data source id; the preferences come back as a string-to-string
     * map.
     */
    @ApiEnvelope
    @GET("ibx/sfdc/v3/orgPrefs")
    IQCall<Map<String, String>> getOrgPrefs();
}
