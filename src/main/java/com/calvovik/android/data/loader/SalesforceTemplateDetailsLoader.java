/*
 * Fetches the details of one Salesforce email template by id with a synchronous Retrofit call in
 * loadInBackground. A non-null body maps to success, while an empty body or an IQHttpException
 * maps to an error Resource. Each start forces a new request.
 */
package com.calvovik.android.data.loader;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.calvovik.android.data.model.Resource;
import com.calvovik.android.data.network.retrofit.IQHttpException;
import com.calvovik.android.data.network.retrofit.NetworkApi;
import com.calvovik.android.data.network.retrofit.serviceInterface.SalesforceApiService;
import com.calvovik.crmprovider.dto.client.CrmEmailTemplateDTO;

public class SalesforceTemplateDetailsLoader extends AsyncTaskLoader<Resource<CrmEmailTemplateDTO>> {
    private String mDataSourceId;
    private String mTemplateId;

    public SalesforceTemplateDetailsLoader(final Context context,
                                           final String dataSourceId,
                                           final String templateId) {
        super(context);
        mDataSourceId = dataSourceId;
        mTemplateId = templateId;
    }

    @Override
    public Resource<CrmEmailTemplateDTO> loadInBackground() {
        // Both ids go into the request without checks, and the call blocks, so it must stay on the
        // background thread.
        try {
            CrmEmailTemplateDTO responseDTO = NetworkApi.getInstance()
                    .getSalesforceApiService(SalesforceApiService.class)
                    .getTemplateDetails(mDataSourceId, mTemplateId)
                    .execute()
                    .body();
            if (responseDTO != null) {
                return Resource.success(responseDTO);
            } else {
                return Resource.error(5, null, null);
            }

        } catch (IQHttpException httpException) {
            return Resource.error(httpException);
        }
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }
}
