/*
 * Drives the two network calls of the log-event screen. A save starts by setting mLogEventRequest;
 * switchMap turns each request into the LiveData from
 * SalesforcePrimaryRecordRepository.updateOrLogEvent, so observers of getLogEventResult follow
 * only the newest save. Event options are fetched lazily on the first getLogEventOptions call and
 * kept in one LiveData for the life of the view model. A recreated view therefore gets the stored
 * result instead of sending a new request.
 */
package com.calvovik.android.salesforce;

import android.app.Application;

import androidx.arch.core.util.Function;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;

import com.calvovik.android.crm.prefs.RIQDefaultSharedPreferences;
import com.calvovik.android.data.model.ConsumableResource;
import com.calvovik.android.data.model.Resource;
import com.calvovik.android.data.network.retrofit.NetworkApi;
import com.calvovik.android.data.network.retrofit.serviceInterface.SalesforceApiService;
import com.calvovik.android.data.repository.SimpleIQCallback;
import com.calvovik.crmprovider.dto.client.CrmCreateDataSelectionDTO;
import com.calvovik.crmprovider.dto.client.CrmEventDTO;
import com.calvovik.crmprovider.dto.client.CrmQueryDTO;

import java.util.LinkedHashSet;

import okhttp3.Request;
import retrofit2.Response;

/**
 * Logs or updates a Salesforce event for the request set last, and loads the event options (the
 * relatable record types and whether many people may be related) for the log-event screen.
 */
public class SalesforceLogEventViewModel extends AndroidViewModel {

    /**
     * Holds the latest request; setValue requires setLogEventRequest to be called on the main
     * thread.
     */
    private final MutableLiveData<SalesforceLogEventRequest> mLogEventRequest = new MutableLiveData<>();
    /**
     * switchMap only watches the request while this is observed; a request set earlier runs once
     * an observer arrives.
     */
    private final LiveData<ConsumableResource<SalesforceLogEventResponse>> mLogEventResult;
    /**
     * Null until getLogEventOptions first runs.
     */
    private MutableLiveData<Resource<CrmCreateDataSelectionDTO>> mLogEventOptions;

    public SalesforceLogEventViewModel(Application application) {
        super(application);
        // Each new request starts a new save; the result of an earlier one is dropped.
        mLogEventResult = Transformations.switchMap(mLogEventRequest,
                new Function<SalesforceLogEventRequest, LiveData<ConsumableResource<SalesforceLogEventResponse>>>() {
                    @Override
                    public LiveData<ConsumableResource<SalesforceLogEventResponse>> apply(SalesforceLogEventRequest input) {
                        return SalesforcePrimaryRecordRepository.updateOrLogEvent(getApplication(),
                                input.eventDTO, input.shouldUpdate, input.originalEventDTO);
                    }
                });
    }

    public void setLogEventRequest(CrmEventDTO eventDTO, boolean shouldUpdate, CrmEventDTO originalEventDTO) {
        // The three values are wrapped in one object because a LiveData carries a single value.
        mLogEventRequest.setValue(new SalesforceLogEventRequest(eventDTO, shouldUpdate, originalEventDTO));
    }

    public LiveData<ConsumableResource<SalesforceLogEventResponse>> getLogEventResult() {
        return mLogEventResult;
    }

    /**
     * The create options of Event, fetched once per view model.
     */
    public LiveData<Resource<CrmCreateDataSelectionDTO>> getLogEventOptions() {
        // Only the first call sends the request; later calls return the same LiveData with
        // whatever it holds.
        if (mLogEventOptions == null) {
            mLogEventOptions = new MutableLiveData<>();
            // Loading is set before the request is sent, so observers show progress at once.
            mLogEventOptions.setValue(Resource.<CrmCreateDataSelectionDTO>loading(null));
            CrmQueryDTO query = new CrmQueryDTO();
            LinkedHashSet<String> types = new LinkedHashSet<>();
            // Options are requested for the Event type only.
            types.add("Event");
            query.setTypesString(types);
            NetworkApi.getInstance().getSalesforceApiService(SalesforceApiService.class)
                    .getLogEventTypes(RIQDefaultSharedPreferences.getInstance(getApplication()).getOrganizationId(), query)
                    .enqueue(new SimpleIQCallback<CrmCreateDataSelectionDTO>() {
                        @Override
                        public void error(Resource<CrmCreateDataSelectionDTO> error) {
                            // Retrofit delivers enqueue callbacks on the main thread on Android,
                            // which setValue needs.
                            mLogEventOptions.setValue(error);
                        }

                        @Override
                        public void success(Request request, Response<CrmCreateDataSelectionDTO> response) {
                            // An empty body becomes an error with null data, which the fragment
                            // shows as a toast and pages without relatable types.
                            mLogEventOptions.setValue(response.body() != null
                                    ? Resource.success(response.body())
                                    : Resource.<CrmCreateDataSelectionDTO>error(5, null, null));
                        }
                    });
        }
        return mLogEventOptions;
    }
}
