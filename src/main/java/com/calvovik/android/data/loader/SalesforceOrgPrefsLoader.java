/*
 * Fetches the organization preferences as a string-to-string map and wraps them in a Resource. A
 * missing body becomes an error with code 5. An IQHttpException is logged and then turned into an
 * error Resource. Each start forces a fresh request, with nothing cached.
 */
package com.calvovik.android.data.loader;

import android.content.Context;
import android.util.Log;

import androidx.loader.content.AsyncTaskLoader;

import com.calvovik.android.data.model.Resource;
import com.calvovik.android.data.network.retrofit.IQHttpException;
import com.calvovik.android.data.network.retrofit.NetworkApi;
import com.calvovik.android.data.network.retrofit.serviceInterface.SalesforceApiService;

import java.util.Map;

public class SalesforceOrgPrefsLoader extends AsyncTaskLoader<Resource<Map<String, String>>> {

    public SalesforceOrgPrefsLoader(Context context) {
        super(context);
    }

    @Override
    public Resource<Map<String, String>> loadInBackground() {
        try {
            final SalesforceApiService apiService = NetworkApi.getInstance()
                    .getSalesforceApiService(SalesforceApiService.class);
            final Map<String, String> orgPrefsMap
                    = apiService.getOrgPrefs().execute().body();
            return orgPrefsMap != null ? Resource.success(orgPrefsMap)
                    : Resource.error(5, null, null);
        } catch (IQHttpException e) {
            // Logged before conversion, so the stack trace reaches the log while callers only see
            // the Resource.
            Log.e("OrgPrefsLoader", "Failed to fetch Salesforce org prefs", e);
            return Resource.error(e);
        }
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }
}
