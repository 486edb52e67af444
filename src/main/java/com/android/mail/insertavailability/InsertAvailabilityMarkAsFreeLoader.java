/*
 * Asks the calendar API service, in the background, to mark a list of the owner's events as free
 * on behalf of the signed-in account. It returns the caller's chosen result value on success and
 * -1 when the account cannot be restored or the request throws IQHttpException. Every start forces
 * a new request, and no result is cached.
 */
package com.android.mail.insertavailability;

import android.content.Context;
import android.util.Log;

import androidx.loader.content.AsyncTaskLoader;

import com.calvovik.android.data.network.retrofit.IQHttpException;
import com.calvovik.android.data.network.retrofit.NetworkApi;
import com.calvovik.android.data.network.retrofit.serviceInterface.DynamicCalApiService;
import com.calvovik.android.data.providers.DataSources;
import com.calvovik.dto.client.AbstractDTO;

import java.util.List;

public class InsertAvailabilityMarkAsFreeLoader extends AsyncTaskLoader<Long> {

    private static final String TAG = "IA_MarkAsFreeLoader";

    private String mUserEmail;
    private String mOwnerEmail;
    private List<String> mEventIds;
    /**
     * Value supplied by the caller and returned unchanged on success, so the caller can tell which
     * request finished.
     */
    private long mSuccessResult;

    public InsertAvailabilityMarkAsFreeLoader(Context context, String userEmail, String ownerEmail,
                                              List<String> eventIds, long result) {
        super(context);
        mUserEmail = userEmail;
        mOwnerEmail = ownerEmail;
        mEventIds = eventIds;
        mSuccessResult = result;
    }

    @Override
    public Long loadInBackground() {
        boolean success = false;
        // Without a stored data source for the email there is no id to send, so the call fails
        // with -1 before any network work.
        AbstractDTO dataSource = DataSources.restoreDataSourceWithEmail(getContext(), mUserEmail);
        if (dataSource == null) {
            return -1l;
        }

        try {
            DynamicCalApiService dynamicCalApiService = NetworkApi.getInstance()
                    .getSalesforceApiService(DynamicCalApiService.class);
            // execute() runs the request synchronously on the loader's background thread; only
            // IQHttpException is caught here, and the response body is not inspected.
            dynamicCalApiService.markEventAsFreeForOwner(dataSource.getId(), mOwnerEmail, mEventIds).execute();
            success = true;
        } catch (IQHttpException IqEx) {
            Log.e(TAG, "Failed to mark events as free", IqEx);
        }

        return success ? mSuccessResult : -1l;
    }

    @Override
    protected void onStartLoading() {
        // Forces a load on each start with no cached result, so the request is sent again whenever
        // the loader restarts.
        forceLoad();
    }
}
