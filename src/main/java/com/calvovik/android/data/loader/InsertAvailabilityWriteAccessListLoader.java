/*
 * Fetches the write-access calendar entries for a user's data source and a list of calendar ids,
 * and returns the response body as it is. Null comes back in three cases: no data source matches
 * the email, the request throws IQHttpException, or the body is empty, so callers cannot tell
 * these cases apart. Each start forces a new load.
 */
package com.calvovik.android.data.loader;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.calvovik.android.data.network.dto.WriteAccessCalDTO;
import com.calvovik.android.data.network.retrofit.IQHttpException;
import com.calvovik.android.data.network.retrofit.NetworkApi;
import com.calvovik.android.data.network.retrofit.serviceInterface.DynamicCalApiService;
import com.calvovik.android.data.providers.DataSources;
import com.calvovik.dto.client.AbstractDTO;

import java.util.Collections;
import java.util.List;

import retrofit2.Response;

/**
 * Loader for fetching salesforce calendar objects when the user is inserting an event
 */
public class InsertAvailabilityWriteAccessListLoader extends AsyncTaskLoader<List<WriteAccessCalDTO>> {

    private final String mUserEmail;
    private final List<String> mCalendarIds;

    public InsertAvailabilityWriteAccessListLoader(Context context, String userEmail, List<String> calendarIds) {
        super(context);
        mUserEmail = userEmail;
        // Unlike InsertAvailabilityInternalEventsLoader, this keeps the caller's list by reference
        // rather than copying it. Only null is replaced by an empty list.
        mCalendarIds = calendarIds != null ? calendarIds : Collections.<String>emptyList();
    }

    @Override
    public List<WriteAccessCalDTO> loadInBackground() {
        AbstractDTO dataSource = DataSources.restoreDataSourceWithEmail(getContext(), mUserEmail);
        if (dataSource == null) {
            return null;
        }

        NetworkApi networkApi = NetworkApi.getInstance();
        try {
            DynamicCalApiService apiService = networkApi
                    .getSalesforceApiService(DynamicCalApiService.class);
            Response<List<WriteAccessCalDTO>> response = apiService
                    .fetchWriteAccessInboxCalendars(dataSource.getId(), mCalendarIds).execute();
            return response.body();
        } catch (IQHttpException e) {
            return null;
        }
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }
}
