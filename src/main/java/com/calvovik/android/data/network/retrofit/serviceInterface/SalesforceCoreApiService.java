/*
 * Declares the Retrofit GET endpoints that read Salesforce files: paged listings of owned, shared,
 * folder and external-repository items, a batch metadata lookup, streamed content downloads and a
 * recent-documents query. Each method returns an IQCall typed to its response DTO. Every method
 * carries ErrorType(List.class), so its error response body is declared as a List. The paths have
 * no leading slash, so Retrofit resolves them against its base URL.
 */
package com.calvovik.android.data.network.retrofit.serviceInterface;

import com.calvovik.android.data.model.SalesforceBatchDTO;
import com.calvovik.android.data.model.SalesforceExternalFileDTO;
import com.calvovik.android.data.model.SalesforceOwnedDTO;
import com.calvovik.android.data.model.SalesforceRecentDTO;
import com.calvovik.android.data.model.SalesforceSyncedDTO;
import com.calvovik.android.data.network.retrofit.IQCall;
import com.calvovik.android.data.network.retrofit.wrapper.ErrorType;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Streaming;

public interface SalesforceCoreApiService {

    /**
     * The page query parameter selects which page of the listing is returned; this endpoint and
     * the shared one return the same DTO type.
     */
    @ErrorType(List.class)
    @GET("chatter/users/me/files")
    IQCall<SalesforceOwnedDTO> getOwnedDocuments(@Query("page") int pageNumber);

    @ErrorType(List.class)
    @GET("chatter/users/me/files/filter/sharedwithme")
    IQCall<SalesforceOwnedDTO> getSharedDocuments(@Query("page") int pageNumber);

    /**
     * folderId is a default-encoded path parameter, so Retrofit percent-escapes reserved
     * characters such as '/' before inserting it.
     */
    @ErrorType(List.class)
    @GET("chatter/folders/{folderId}/items")
    IQCall<SalesforceSyncedDTO> getSyncedDocuments(@Path(value = "folderId") String folderId, @Query("page") int pageNumber);

    @ErrorType(List.class)
    @GET("connect/content-hub/repositories")
    IQCall<SalesforceExternalFileDTO> fetchExternalConnections();

    /**
     * folderId is declared encoded = true, so it is inserted exactly as given; the caller must
     * supply an already-escaped value, and a '/' in it stays a path separator.
     */
    @ErrorType(List.class)
    @GET("connect/content-hub/repositories/{repositoryId}/folders/{folderId}/items")
    IQCall<SalesforceSyncedDTO> getExternalDocuments(@Path(value = "repositoryId") String repositoryId,
                                          @Path(value = "folderId", encoded = true) String folderId,
                                          @Query("page") int pageNumber);

    /**
     * The ids for the whole batch travel as one string in a single path segment, so the caller
     * must join them before the call.
     */
    @ErrorType(List.class)
    @GET("chatter/files/batch/{fileIds}")
    IQCall<SalesforceBatchDTO> getFilesInfo(@Path(value = "fileIds") String fileIds);

    @ErrorType(List.class)
    @Streaming
    @GET("chatter/files/{fileId}/content")
    IQCall<ResponseBody> fetchFileContent(@Path(value = "fileId") String fileId);

    /**
     * Combines streaming with an encoded = true fileId, so the id must already be escaped and the
     * returned body must be read and closed.
     */
    @ErrorType(List.class)
    @Streaming
    @GET("connect/content-hub/repositories/{repositoryId}/files/{fileId}/content")
    IQCall<ResponseBody> fetchExternalFileContent(@Path(value = "repositoryId") String repositoryId,
                                          @Path(value = "fileId", encoded = true) String fileId);

    /**
     * Takes no page or filter parameter, unlike the listing calls above.
     */
    @ErrorType(List.class)
    @GET("sobjects/ContentDocument")
    IQCall<SalesforceRecentDTO> getRecentDocuments();
}
