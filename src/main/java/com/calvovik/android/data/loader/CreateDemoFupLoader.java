/*
 * Loader that asks the feed API to create a demo follow-up and reports success as a Boolean,
 * reloading on every start.
 */
package com.calvovik.android.data.loader;

import android.content.Context;
import android.util.Log;

import androidx.loader.content.AsyncTaskLoader;

import com.calvovik.android.data.network.retrofit.IQHttpException;
import com.calvovik.android.data.network.retrofit.NetworkApi;
import com.calvovik.android.data.network.retrofit.serviceInterface.FeedApiService;

import com.calvovik.android.data.network.retrofit.IQCall;

public class CreateDemoFupLoader extends AsyncTaskLoader<Boolean> {

    public CreateDemoFupLoader(Context context) {
        super(context);
    }

    @Override
    public Boolean loadInBackground() {

        try {
            IQCall<Object> requestCall = NetworkApi.getInstance()
                    .getSalesforceApiService(FeedApiService.class)
                    .feedCreateDemoFup();
            // The response body is ignored, so only an IQHttpException counts as failure.
            requestCall.execute();
        } catch (IQHttpException e) {
            Log.e("CreateDemoFupLoader", "Failed to create demo follow up", e);
            // The failure is logged and reported as false rather than rethrown.
            return false;
        }

        return true;
    }

    @Override
    protected void onStartLoading() {
        forceLoad();  // Kick off async load
    }
}
