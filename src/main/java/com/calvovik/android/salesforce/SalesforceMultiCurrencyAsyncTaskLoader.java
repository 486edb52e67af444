/*
 * Fetches a data source's CRM user currency info on a background thread and wraps the outcome in a
 * Resource. The loader machinery calls onStartLoading, which triggers loadInBackground;
 * onStopLoading cancels it.
 */
package com.calvovik.android.salesforce;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.calvovik.android.data.model.Resource;
import com.calvovik.android.data.network.retrofit.IQHttpException;
import com.calvovik.android.data.network.retrofit.NetworkApi;
import com.calvovik.android.data.network.retrofit.serviceInterface.SalesforceApiService;
import com.calvovik.crmprovider.dto.client.CrmUserCurrencyInfoDTO;

import com.calvovik.android.data.network.retrofit.IQCall;
import retrofit2.Response;

public class SalesforceMultiCurrencyAsyncTaskLoader extends AsyncTaskLoader<Resource<CrmUserCurrencyInfoDTO>> {
    private String mDataSourceId;

    public SalesforceMultiCurrencyAsyncTaskLoader(Context context, String dataSourceId) {
        super(context);
        mDataSourceId = dataSourceId;
    }

    @Override
    public Resource<CrmUserCurrencyInfoDTO> loadInBackground() {
        // With no data source id, no request is made and error code 4 is returned at once.
        if (mDataSourceId == null) return Resource.<CrmUserCurrencyInfoDTO>error(4, null, null);
        SalesforceApiService apiService = NetworkApi.getInstance().getSalesforceApiService(SalesforceApiService.class);
        final IQCall<CrmUserCurrencyInfoDTO> call = apiService.getMultiCurrencyInfo(mDataSourceId);
        try {
            // The call runs synchronously, blocking this background thread until the response
            // arrives or an IQHttpException is thrown.
            Response<CrmUserCurrencyInfoDTO> response = call.execute();
            CrmUserCurrencyInfoDTO multiCurrency = response.body();
            // A missing body gives error code 5 rather than a success holding null.
            return multiCurrency != null ? Resource.success(multiCurrency) : Resource.<CrmUserCurrencyInfoDTO>error(5, null, null);
        } catch (IQHttpException e) {
            return Resource.error(e);
        }
    }

    @Override
    protected void onStartLoading() {
        // A new request starts every time loading starts, because this loader keeps no earlier
        // result to hand back.
        forceLoad();
    }

    @Override
    protected void onStopLoading() {
        // An in-flight load is cancelled when the loader stops.
        cancelLoad();
    }
}
