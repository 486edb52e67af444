/*
 * Fetches the email templates of one folder for a data source and wraps the outcome in a Resource.
 * An empty or null folder id fails at once without a request. A missing body and an
 * IQHttpException are also turned into error Resources. Each start forces a new load.
 */
package com.calvovik.android.data.loader;

import android.content.Context;
import android.text.TextUtils;

import androidx.loader.content.AsyncTaskLoader;

import com.calvovik.android.data.model.Resource;
import com.calvovik.android.data.network.retrofit.IQHttpException;
import com.calvovik.android.data.network.retrofit.NetworkApi;
import com.calvovik.android.data.network.retrofit.serviceInterface.SalesforceApiService;
import com.calvovik.crmprovider.dto.client.CrmQueryResultDTO;

public class SalesforceEmailTemplatesByFolderLoader extends AsyncTaskLoader<Resource<CrmQueryResultDTO>> {

    private String mDataSourceId;
    private String mFolderId;

    public SalesforceEmailTemplatesByFolderLoader(Context context, String dataSourceId, String folderId) {
        super(context);
        mDataSourceId = dataSourceId;
        mFolderId = folderId;
    }

    @Override
    public Resource<CrmQueryResultDTO> loadInBackground() {
        // Checked first, so no service lookup or request happens without a folder. This uses code
        // 4, the same code InsertAvailabilityLoaderUtils returns for a missing data source.
        if (TextUtils.isEmpty(mFolderId)) return Resource.error(4, null, null);
        try {
            final SalesforceApiService apiService = NetworkApi.getInstance()
                    .getSalesforceApiService(SalesforceApiService.class);
            final CrmQueryResultDTO queryResultDTO = apiService
                    .getEmailTemplatesByFolder(mDataSourceId, mFolderId, false).execute().body();
            // A missing body, such as after an unsuccessful response, becomes an error with code
            // 5.
            return queryResultDTO != null ? Resource.success(queryResultDTO)
                    : Resource.error(5, null, null);
        } catch (IQHttpException e) {
            return Resource.error(e);
        }
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }
}
