/*
 * Fetches email templates for a data source through getEmailTemplatesLightning, passing the
 * owned-by-me flag and a fixed count of 100. The outcome is wrapped in a Resource. Each start
 * forces a new load with no caching.
 */
package com.calvovik.android.data.loader;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.calvovik.android.data.model.Resource;
import com.calvovik.android.data.network.retrofit.IQHttpException;
import com.calvovik.android.data.network.retrofit.NetworkApi;
import com.calvovik.android.data.network.retrofit.serviceInterface.SalesforceApiService;
import com.calvovik.crmprovider.dto.client.CrmQueryResultDTO;

public class SalesforceEmailTemplatesOwnedByMeLoader extends AsyncTaskLoader<Resource<CrmQueryResultDTO>> {

    private final boolean mOwnedByMe;
    private final String mDataSourceId;

    public SalesforceEmailTemplatesOwnedByMeLoader(Context context, String dataSourceId,
                                                   boolean ownedByMe) {
        super(context);
        mOwnedByMe = ownedByMe;
        mDataSourceId = dataSourceId;
    }

    @Override
    public Resource<CrmQueryResultDTO> loadInBackground() {
        try {
            final SalesforceApiService apiService = NetworkApi.getInstance()
                    .getSalesforceApiService(SalesforceApiService.class);
            final CrmQueryResultDTO queryResultDTO = apiService
                    .getEmailTemplatesLightning(mDataSourceId, mOwnedByMe, 100).execute().body();
            // A missing body becomes an error with code 5. An IQHttpException is converted by
            // Resource.error instead of being thrown to the caller.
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
