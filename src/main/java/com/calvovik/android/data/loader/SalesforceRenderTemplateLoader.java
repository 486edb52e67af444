/*
 * Asks the Salesforce API service to render an email template with the given options. The Retrofit
 * call runs synchronously inside loadInBackground, and its body is wrapped in a Resource. Each
 * start forces a new request.
 */
package com.calvovik.android.data.loader;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.calvovik.android.data.model.Resource;
import com.calvovik.android.data.network.retrofit.IQHttpException;
import com.calvovik.android.data.network.retrofit.NetworkApi;
import com.calvovik.android.data.network.retrofit.serviceInterface.SalesforceApiService;
import com.calvovik.crmprovider.dto.client.CrmEmailTemplateDTO;
import com.calvovik.crmprovider.dto.client.CrmRenderEmailTemplateOptionsDTO;

public class SalesforceRenderTemplateLoader extends AsyncTaskLoader<Resource<CrmEmailTemplateDTO>> {
    private String mDataSourceId;
    private CrmRenderEmailTemplateOptionsDTO mTemplateOptions;

    public SalesforceRenderTemplateLoader(final Context context,
                                   final String dataSourceId,
                                   final CrmRenderEmailTemplateOptionsDTO templateOptions) {
        super(context);
        mDataSourceId = dataSourceId;
        mTemplateOptions = templateOptions;
    }

    @Override
    public Resource<CrmEmailTemplateDTO> loadInBackground() {
        // execute() blocks until the response arrives, which works here only because
        // loadInBackground runs on the loader's worker thread.
        try {
            CrmEmailTemplateDTO responseDTO = NetworkApi.getInstance()
                    .getSalesforceApiService(SalesforceApiService.class)
                    .renderEmailTemplate(mDataSourceId, mTemplateOptions)
                    .execute()
                    .body();
            // A missing body becomes an error Resource rather than a success that wraps null.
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
