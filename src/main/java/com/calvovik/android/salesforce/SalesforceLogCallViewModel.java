/*
 * Sends a phone-call log to Salesforce off the main thread and publishes loading, then the
 * outcome, through a LiveData of ConsumableResource<Boolean>. logCall hands the work to the
 * network IO executor. There logCallTask builds one phone-call DTO, attaches every chosen record
 * id grouped by type, and runs the request synchronously. The readable reason for a failure is not
 * in the posted resource: it is kept in mErrorMessage, which callers read through getErrorMessage
 * after an error or a false success.
 */
package com.calvovik.android.salesforce;

import android.app.Application;
import android.text.TextUtils;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.calvovik.android.R;
import com.calvovik.android.crm.prefs.RIQDefaultSharedPreferences;
import com.calvovik.android.data.AppExecutors;
import com.calvovik.android.data.model.ConsumableResource;
import com.calvovik.android.data.network.retrofit.IQHttpException;
import com.calvovik.android.data.network.retrofit.NetworkApi;
import com.calvovik.android.data.network.retrofit.serviceInterface.SalesforceApiService;
import com.calvovik.crmprovider.dto.client.CrmCreateResponseDTO;
import com.calvovik.crmprovider.dto.client.CrmLogTaskRequestDTO;
import com.calvovik.crmprovider.dto.client.CrmPhoneCallDTO;

import java.util.HashMap;
import java.util.Map;

/**
 * Logs a phone call, with an optional comment, to the chosen Salesforce records on the network IO
 * executor, and reports the outcome through a LiveData the same way the email log does.
 */
public class SalesforceLogCallViewModel extends AndroidViewModel {

    /**
     * Starts as the generic failure text, so getErrorMessage has something to show before any log
     * has run.
     */
    private String mErrorMessage = getApplication().getString(R.string.failed_to_log_call);
    /**
     * Values are posted rather than set because logCallTask runs on the network IO thread.
     */
    private final MutableLiveData<ConsumableResource<Boolean>> mLogCallResultLiveData = new MutableLiveData<>();

    public SalesforceLogCallViewModel(Application application) {
        super(application);
    }

    MutableLiveData<ConsumableResource<Boolean>> getLogCallResultLiveData() {
        return mLogCallResultLiveData;
    }

    /**
     * @param objectTypeToIdToName - salesforce object types + ids + display names
     * @param callInfo             - the call: email, time and phone number
     * @param comment              - the user's comment, or null
     */
    void logCall(final Map<String, Map<String, String>> objectTypeToIdToName,
                 final SalesforceCallInfo callInfo, final String comment) {
        // The executor is needed because logCallTask blocks on execute() until the server answers.
        AppExecutors.getInstance().executeOnNetworkIO(new Runnable() {
            @Override
            public void run() {
                logCallTask(objectTypeToIdToName, callInfo, comment);
            }
        });
    }

    private void logCallTask(Map<String, Map<String, String>> objectTypeToIdToName,
                             SalesforceCallInfo callInfo, String comment) {
        // Loading is posted before validation, so the observer shows progress even when the
        // empty-selection check fails right after.
        mLogCallResultLiveData.postValue(ConsumableResource.<Boolean>loading(null));
        // Clears text left by an earlier run, such as record errors or the appended no-connection
        // text.
        mErrorMessage = getApplication().getString(R.string.failed_to_log_call);

        // An empty map means no record was chosen, so the error is posted without calling the
        // server.
        if (objectTypeToIdToName.isEmpty()) {
            mErrorMessage = getApplication().getString(R.string.select_at_least_one_record);
            mLogCallResultLiveData.postValue(ConsumableResource.error(4, Boolean.FALSE, null));
            return;
        }

        CrmPhoneCallDTO phoneCall = new CrmPhoneCallDTO();
        // The task is named by the comment when one is given, else by the phone number; a null or
        // empty comment with phone "555" names it "555".
        phoneCall.setName(!TextUtils.isEmpty(comment) ? comment : callInfo.mPhone);
        // A timestamp of 0 or less is treated as unknown, and the current time is used instead.
        phoneCall.setCreatedDate(callInfo.mTimestamp > 0 ? callInfo.mTimestamp : System.currentTimeMillis());

        CrmLogTaskRequestDTO logTaskRequest = new CrmLogTaskRequestDTO();
        logTaskRequest.setPhoneCall(phoneCall);
        // Flat id-to-name lookup across all types, used only to name records in error messages.
        Map<String, String> objectIdToName = new HashMap<>();
        for (Map.Entry<String, Map<String, String>> entry : objectTypeToIdToName.entrySet()) {
            objectIdToName.putAll(entry.getValue());
            logTaskRequest.addObjectIds(entry.getKey(), entry.getValue().keySet());
        }

        SalesforceApiService apiService = NetworkApi.getInstance().getSalesforceApiService(SalesforceApiService.class);
        try {
            // Blocking call; a null body leaves logged false.
            CrmCreateResponseDTO response = apiService.logCall(
                    RIQDefaultSharedPreferences.getInstance(getApplication()).getOrganizationId(), logTaskRequest)
                    .execute().body();
            boolean logged = false;
            if (response != null) {
                // When the server reports per-record errors, they become the message and logged
                // stays false.
                if (response.getRecordErrors() != null && !response.getRecordErrors().isEmpty()) {
                    // Each error names the first record of its key, as the email log does.
                    StringBuilder builder = new StringBuilder();
                    for (Map.Entry<String, String> error : response.getRecordErrors().entrySet()) {
                        if (builder.length() > 0) {
                            builder.append("\n");
                        }
                        // Error keys are comma-separated record ids: key "a1,a2" with value
                        // "denied", where a1 is named Alpha, adds "Alpha, etc: denied".
                        String[] keyParts = error.getKey().split(",");
                        builder.append(objectIdToName.get(keyParts[0]));
                        if (keyParts.length > 1) {
                            builder.append(", etc");
                        }
                        builder.append(": ").append(error.getValue());
                    }
                    mErrorMessage = builder.toString();
                } else {
                    // Success needs at least one created record; zero created and no errors still
                    // gives false.
                    logged = response.getRecordsCreated() > 0;
                }
            }
            // Posted as success even when logged is false, so callers must check the Boolean
            // before trusting the outcome.
            mLogCallResultLiveData.postValue(ConsumableResource.success(logged));
        } catch (IQHttpException e) {
            // Exception type -100 adds the no-internet text to the generic message; other HTTP
            // failures keep the generic text only.
            if (e.getExceptionType() == -100) {
                mErrorMessage += " " + getApplication().getString(R.string.msg_no_internet_connection);
            }
            mLogCallResultLiveData.postValue(ConsumableResource.error(5, Boolean.FALSE, null));
        }
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }
}
