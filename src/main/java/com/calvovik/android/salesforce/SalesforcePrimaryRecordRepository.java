/*
 * Logs a Salesforce event or updates one already logged, reporting the outcome through a LiveData
 * of ConsumableResource that starts in the loading state. updateOrLogEvent chooses the path. For
 * an update whose original has a subject and a positive start time, it looks up the existing event
 * by those two values on the network IO executor, then updates that event by id, or posts a new
 * one if no id is found. Any other call posts directly. Posting goes through the Retrofit
 * Salesforce API service and sets the result in its callback, while updating sends a Salesforce
 * SDK REST request and posts the result from its listener.
 */
package com.calvovik.android.salesforce;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.WorkerThread;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.calvovik.android.crm.prefs.RIQDefaultSharedPreferences;
import com.calvovik.android.data.AppExecutors;
import com.calvovik.android.data.model.ConsumableResource;
import com.calvovik.android.data.model.Resource;
import com.calvovik.android.data.network.retrofit.NetworkApi;
import com.calvovik.android.data.network.retrofit.serviceInterface.SalesforceApiService;
import com.calvovik.android.data.repository.SimpleIQCallback;
import com.calvovik.crmprovider.dto.client.CrmCreateDataOptionDTO;
import com.calvovik.crmprovider.dto.client.CrmCreateRequestDTO;
import com.calvovik.crmprovider.dto.client.CrmCreateResponseDTO;
import com.calvovik.crmprovider.dto.client.CrmEventDTO;
import com.salesforce.androidsdk.app.SalesforceSDKManager;
import com.salesforce.androidsdk.rest.ApiVersionStrings;
import com.salesforce.androidsdk.rest.RestRequest;
import com.salesforce.network.NetworkListener;
import com.salesforce.network.SalesforceNetworkRepository;
import com.salesforce.network.SalesforceQueryUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

/**
 * Logs and updates Salesforce events
 */
public class SalesforcePrimaryRecordRepository {
    private static final String TAG = "SFDCPrimaryRecordRepo";

    /**
     * Returns at once, and the caller observes the LiveData. Example: isUpdate true with an
     * original start time of 0 skips the lookup and logs a new event.
     */
    public static LiveData<ConsumableResource<SalesforceLogEventResponse>> updateOrLogEvent(final Context context, final CrmEventDTO crmEventDTO, boolean isUpdate, final CrmEventDTO originalEventDTO) {
        final MutableLiveData<ConsumableResource<SalesforceLogEventResponse>> result = new MutableLiveData<>();
        // LiveData.setValue must run on the main thread, so this method must be called there.
        result.setValue(ConsumableResource.<SalesforceLogEventResponse>loading(null));

        if (isUpdate && originalEventDTO != null && !TextUtils.isEmpty(originalEventDTO.getSubject()) && originalEventDTO.getStartDateTime() > 0) {
            AppExecutors.getInstance().executeOnNetworkIO(new Runnable() {
                        @Override
                        public void run() {
                            // This is a synchronous network call, which is why it runs on the
                            // network IO executor.
                            Resource<String> loggedEventResponse = getExistingSalesforceEvent(originalEventDTO.getSubject(),
                                    originalEventDTO.getStartDateTime());
                            // Any status other than 1 means the lookup itself failed, and the flow
                            // ends with an error of status 5 instead of posting a new event.
                            if (loggedEventResponse.mStatus == 1) {
                                String loggedEvent = loggedEventResponse.getData();

                                String eventId = null;
                                // A parse failure leaves eventId null, which is then handled the
                                // same as finding no match.
                                try {
                                    JSONObject loggedEventJson = new JSONObject(loggedEvent);
                                    // optString gives an empty string when the key is absent, so
                                    // both cases reach the new-log path.
                                    eventId = loggedEventJson.optString("eventId");
                                } catch (JSONException e) {
                                    // Do nothing
                                }

                                if (TextUtils.isEmpty(eventId)) {
                                    // We didn't find a logged event. Try to log a new event.
                                    performNewLogEvent(context, crmEventDTO, result);
                                } else {
                                    // We found a logged event. Update it.
                                    updateLoggedSalesforceEvent(eventId, crmEventDTO, result);
                                }
                            } else {
                                result.postValue(ConsumableResource.<SalesforceLogEventResponse>error(
                                        5, null, null));
                            }
                        }
                    });
        } else {
            // We're not updating a logged event. Just do a new POST.
            performNewLogEvent(context, crmEventDTO, result);
        }

        return result;
    }

    static void performNewLogEvent(final Context context,
                                   final CrmEventDTO eventDTO,
                                   final MutableLiveData<ConsumableResource<SalesforceLogEventResponse>> result) {
        // Wraps the event in a single create option sent with type Event.
        CrmCreateDataOptionDTO option = new CrmCreateDataOptionDTO();
        option.setSalesforceEvent(eventDTO);

        CrmCreateRequestDTO requestDTO = new CrmCreateRequestDTO();
        requestDTO.setTypeString("Event");
        List<CrmCreateDataOptionDTO> options = new ArrayList<>();
        options.add(option);
        requestDTO.setCreateOptions(options);

        // The call is asynchronous; the result is set from the callback.
        NetworkApi.getInstance()
                .getSalesforceApiService(SalesforceApiService.class)
                .postLogEvent(RIQDefaultSharedPreferences.getInstance(context).getOrganizationId(), requestDTO)
                .enqueue(new SimpleIQCallback<CrmCreateResponseDTO>() {
                    @Override
                    public void error(Resource<CrmCreateResponseDTO> errorResponse) {
                        result.setValue(ConsumableResource.<SalesforceLogEventResponse>error(
                                errorResponse.mStatus, null, errorResponse.getError()));
                    }

                    @Override
                    public void success(Request request, Response<CrmCreateResponseDTO> successResponse) {
                        CrmCreateResponseDTO resultDTO = successResponse.body();
                        // A successful response with no body is reported as an error with status
                        // 5.
                        if (resultDTO != null) {
                            // Pairs the server response with the event's What record.
                            result.setValue(ConsumableResource.success(
                                    new SalesforceLogEventResponse(context, resultDTO, eventDTO.getWhat())));
                        } else {
                            result.setValue(ConsumableResource.<SalesforceLogEventResponse>error(
                                    5, null, null));
                        }
                    }
                });
    }

    /**
     * Gets the Event Json that matches the given subject and start time
     */

    @WorkerThread
    public static Resource<String> getExistingSalesforceEvent(String eventSubject, long startDateTime) {
        // The query matches events by subject and start time.
        String queryString = SalesforceQueryUtil.getRelatedRecordByEventQuery(eventSubject, startDateTime);

        try {
            String queryResponse = SalesforceNetworkRepository.getInstance().sendQueryRequestSync(queryString);
            JSONObject responseJSON = new JSONObject(queryResponse);
            // optJSONArray returns null when the response has no records array.
            JSONArray events = responseJSON.optJSONArray("records");

            // Stays empty when there is no usable match, and the method still returns success with
            // "{}", which the caller reads as having no eventId.
            JSONObject eventInfoJson = new JSONObject();

            // Use the first matching event
            if (events != null && events.length() > 0) {

                // Only the first returned record is used, even when several events share the
                // subject and start time.
                JSONObject eventObj =  events.getJSONObject(0);
                if ( eventObj != null && !TextUtils.isEmpty(eventObj.optString("Id"))) {
                    eventInfoJson.put("eventId", eventObj.optString("Id"));

                    // recordId is copied only when WhatId is present and not JSON null.
                    if (!eventObj.isNull("WhatId")) {
                        eventInfoJson.put("recordId", eventObj.getString("WhatId"));
                    }

                    // The related What object supplies the record's name and type when it is
                    // present.
                    JSONObject infoObj = eventObj.optJSONObject("What");
                    if (infoObj != null) {
                        eventInfoJson.put("recordName", infoObj.optString("Name"));
                        eventInfoJson.put("recordType", infoObj.optString("Type"));
                    }
                }
            }
            return Resource.success(eventInfoJson.toString());
        } catch (JSONException | IOException e) {
            Log.e(TAG, "Error getting logged event.", e);
        }

        return Resource.error(5, null, null);
    }

    /**
     * Update a Logged Event
     */

    static void updateLoggedSalesforceEvent(String eventId,
                                            final CrmEventDTO eventDTO,
                                            final MutableLiveData<ConsumableResource<SalesforceLogEventResponse>> result) {
        // These fields are sent in the update; a missing value such as the location is put in as
        // null.
        HashMap<String, Object> eventFields = new HashMap<>();
        eventFields.put("Subject", eventDTO.getSubject());
        eventFields.put("StartDateTime", eventDTO.getStartDateTime());
        eventFields.put("EndDateTime", eventDTO.getEndDateTime());
        eventFields.put("Location", eventDTO.getLocation());

        // A missing What gives a null WhatId.
        String eventWhatId = eventDTO.getWhat() == null ? null : eventDTO.getWhat().getId();
        eventFields.put("WhatId", eventWhatId);

        // The API version comes from the SDK's application context.
        RestRequest updateRequest = RestRequest.getRequestForUpdate(ApiVersionStrings.getVersionNumber(
                SalesforceSDKManager.getInstance().getAppContext()), "Event", eventId, eventFields);

        SalesforceNetworkRepository.getInstance().sendRequestAsync(updateRequest, new NetworkListener() {
            @Override
            public void onSuccess(String responseText, int responseCode, Map<String, List<String>> additionalResponseHeaders) {
                // postValue can be called from any thread. The success result carries only the
                // What record, with no create response.
                result.postValue(ConsumableResource.success(new SalesforceLogEventResponse(
                        eventDTO.getWhat(), null)));
            }

            @Override
            public void onError(Exception exception, com.calvovik.android.data.network.retrofit.Error error) {
                // Use the first error message from the response array
                if (error != null && error.message != null) {
                    try {
                        // If the text is not such an array or has no message, the exception is
                        // swallowed and the raw text stays.
                        error.message = new JSONArray(error.message).getJSONObject(0).getString("message");
                    } catch (JSONException ignored) {
                    }
                }

                // Reported with status 5 whatever the failure; error may be null here.
                result.postValue(ConsumableResource.<SalesforceLogEventResponse>error(5, null, error));
            }
        });
    }
}
