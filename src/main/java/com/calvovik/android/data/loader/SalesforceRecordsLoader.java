/*
 * Loads Salesforce CRM records for a prepared CrmQueryDTO on a background thread through
 * SalesforceNetworkUtil.queryCrmData, reloading on every start.
 */
package com.calvovik.android.data.loader;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.calvovik.android.data.model.Resource;
import com.calvovik.android.data.model.SalesforceCrmResponse;
import com.calvovik.android.data.network.SalesforceNetworkUtil;
import com.calvovik.crmprovider.dto.client.CrmQueryDTO;

public class SalesforceRecordsLoader extends AsyncTaskLoader<Resource<SalesforceCrmResponse>> {
    private String mDataSourceId;
    private CrmQueryDTO mQuery;

    public SalesforceRecordsLoader(final Context context,
                                   final String dataSourceId,
                                   final CrmQueryDTO query) {
        super(context);
        mDataSourceId = dataSourceId;
        mQuery = query;
    }

    @Override
    public Resource<SalesforceCrmResponse> loadInBackground() {
        // With no query there is nothing to ask the server, so an empty successful response is
        // returned instead of an error, and callers can treat it like a query with no rows.
        if (mQuery == null) {
            return Resource.success(new SalesforceCrmResponse());
        }
        return SalesforceNetworkUtil.queryCrmData(mDataSourceId, mQuery);
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }
}
