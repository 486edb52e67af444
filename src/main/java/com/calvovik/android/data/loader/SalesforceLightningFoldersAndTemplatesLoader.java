/*
 * Loads template folders for a data source and, when a folder id is given, also that folder's
 * email templates, then merges both into one CrmQueryResultDTO. The two requests run in order on
 * the background thread: the folder query first, then the template query, whose templates are
 * copied onto the folder result. If either request is unsuccessful or has no body, the result is
 * an error with code 5. An IQHttpException becomes the error built from it.
 */
package com.calvovik.android.data.loader;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.calvovik.android.data.model.Resource;
import com.calvovik.android.data.network.retrofit.IQHttpException;
import com.calvovik.android.data.network.retrofit.NetworkApi;
import com.calvovik.android.data.network.retrofit.serviceInterface.SalesforceApiService;
import com.calvovik.crmprovider.dto.client.CrmQueryResultDTO;

import retrofit2.Response;

public class SalesforceLightningFoldersAndTemplatesLoader extends AsyncTaskLoader<Resource<CrmQueryResultDTO>> {

    private final String mDataSourceId;
    private final String mFolderID;

    public SalesforceLightningFoldersAndTemplatesLoader(Context context, String dataSourceId, String folderID) {
        super(context);
        mDataSourceId = dataSourceId;
        mFolderID = folderID;
    }

    @Override
    public Resource<CrmQueryResultDTO> loadInBackground() {
        try {
            final SalesforceApiService apiService = NetworkApi.getInstance()
                    .getSalesforceApiService(SalesforceApiService.class);
            final Response<CrmQueryResultDTO> getFoldersResponse = apiService
                    .getLightningTemplateFolders(mDataSourceId, mFolderID, 100).execute();
            final CrmQueryResultDTO queryResultDTO = getFoldersResponse.body();

            // Both the success flag and the body are checked, so a response that is not successful
            // counts as a failure whatever its body.
            if (!getFoldersResponse.isSuccessful() || queryResultDTO == null) {
                return Resource.error(5, null, null);
            }
            // A null folder id skips the second request and returns the folder result with
            // whatever templates it already carries.
            if (mFolderID != null) {
                final Response<CrmQueryResultDTO> getEmailsResponse = apiService
                        .getEmailTemplatesByFolder(mDataSourceId, mFolderID, true).execute();
                final CrmQueryResultDTO emailQueryResultDTO = getEmailsResponse.body();

                if (!getEmailsResponse.isSuccessful() || emailQueryResultDTO == null) {
                    return Resource.error(5, null, null);
                }
                // Replaces the folder result's templates with those from the second response,
                // while the folder data itself is kept.
                queryResultDTO.setEmailTemplates(emailQueryResultDTO.getEmailTemplates());
            }

            return Resource.success(queryResultDTO);
        } catch (IQHttpException e) {
            return Resource.error(e);
        }
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }
}
