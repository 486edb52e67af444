/*
 * Runs one bulk network request for the sharing settings of a list of events on a background
 * loader thread, and wraps the outcome in a Resource. The constructor stores the data source ids,
 * event ids and id type. Each start of the loader forces a fresh load. loadInBackground checks the
 * inputs, builds one request entry per event, and maps the response body or an IQHttpException to
 * a success or an error Resource.
 */
package com.calvovik.android.salesforce;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.text.TextUtils;

import com.calvovik.android.data.model.Resource;
import com.calvovik.android.data.network.retrofit.IQHttpException;
import com.calvovik.android.data.network.retrofit.NetworkApi;
import com.calvovik.android.data.network.retrofit.serviceInterface.SalesforceApiService;
import com.calvovik.crmprovider.dto.client.CrmBulkEventSharingResultDTO;
import com.calvovik.crmprovider.dto.client.CrmEventSharingRequestDTO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class SalesforceSharingSettingsLoader extends AsyncTaskLoader<Resource<CrmBulkEventSharingResultDTO>> {

    private final String mEmailDataSourceId;
    private final String mSalesforceDataSourceId;
    private final String mEventIdType;
    private final List<String> mEventIds;

    SalesforceSharingSettingsLoader(Context context, String salesforceDataSourceId, String emailDataSourceId, List<String> eventIds, String eventIdType) {
        super(context);
        mSalesforceDataSourceId = salesforceDataSourceId;
        mEmailDataSourceId = emailDataSourceId;
        // A null list becomes an empty one, so the emptiness check and the loop below cannot
        // throw; such a loader then returns error status 4.
        mEventIds = eventIds == null ? Collections.<String> emptyList() : eventIds;
        mEventIdType = eventIdType;
    }


    @Override
    protected void onStartLoading() {
        // No result is cached here, so every start sends a new request.
        forceLoad();
    }

    @Override
    protected void onStopLoading() {
        this.cancelLoad();
    }

    @Override
    public Resource<CrmBulkEventSharingResultDTO> loadInBackground() {

        // No request is sent if either data source id is null or empty or there are no events; for
        // example, a null eventIds argument lands here.
        if (TextUtils.isEmpty(mSalesforceDataSourceId)  || TextUtils.isEmpty(mEmailDataSourceId) || mEventIds.isEmpty()) {
            return Resource.error(4, null, null);
        }

        // Each entry repeats the same email data source id and id type with one event id, so ["a",
        // "b"] yields two entries; the list is sized up front.
        List<CrmEventSharingRequestDTO> requestDTOList = new ArrayList<>(mEventIds.size());
        for (String eventId : mEventIds) {
            CrmEventSharingRequestDTO eventSharingRequestDTO = new CrmEventSharingRequestDTO();
            eventSharingRequestDTO.setEmailDataSourceId(mEmailDataSourceId);
            eventSharingRequestDTO.setEventId(eventId);
            eventSharingRequestDTO.setEventIdType(mEventIdType);
            requestDTOList.add(eventSharingRequestDTO);
        }

        try {
            // The call is synchronous, which is acceptable because this runs on the loader's
            // worker thread; all entries travel in one request under the data source id.
            CrmBulkEventSharingResultDTO resultDTO = NetworkApi.getInstance()
                .getSalesforceApiService(SalesforceApiService.class)
                .fetchEventSharingSettings(mSalesforceDataSourceId, requestDTOList)
                .execute()
                .body();
            if (resultDTO != null) {
                return Resource.success(resultDTO);
            } else {
                // A call that completes with no body gives error status 5 rather than a success
                // carrying null.
                return Resource.error(5, null, null);
            }
        } catch (IQHttpException e) {
            // Only IQHttpException is turned into an error Resource here.
            return Resource.error(e);
        }
    }
}
