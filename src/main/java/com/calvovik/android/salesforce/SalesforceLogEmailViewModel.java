/*
 * Logs one email, or every email in a conversation thread, to chosen Salesforce records and
 * reports the outcome through a LiveData. Each public logEmails overload stores its target map and
 * its message or cursor in fields. It then runs the private logEmails on the network IO executor.
 * That method posts a loading state, visits each message and calls logEmailTask for it.
 * logEmailTask builds the email DTO and request, sends the request synchronously and writes error
 * text and created ids into shared fields. Callers read those fields through the getters once
 * success or error has been posted.
 */
package com.calvovik.android.salesforce;

import android.app.Application;
import android.text.TextUtils;
import android.util.Log;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.android.mail.browse.ConversationMessage;
import com.android.mail.content.ObjectCursor;
import com.android.mail.providers.Attachment;
import com.android.mail.providers.Message;
import com.calvovik.android.R;
import com.calvovik.android.crm.prefs.RIQDefaultSharedPreferences;
import com.calvovik.android.data.AppExecutors;
import com.calvovik.android.data.model.ConsumableResource;
import com.calvovik.android.data.network.retrofit.IQCall;
import com.calvovik.android.data.network.retrofit.IQHttpException;
import com.calvovik.android.data.network.retrofit.NetworkApi;
import com.calvovik.android.data.network.retrofit.serviceInterface.SalesforceApiService;
import com.calvovik.crmprovider.dto.client.CrmCreateResponseDTO;
import com.calvovik.crmprovider.dto.client.CrmDataDTO;
import com.calvovik.crmprovider.dto.client.CrmEmailMessageDTO;
import com.calvovik.crmprovider.dto.client.CrmLogTaskRequestDTO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class SalesforceLogEmailViewModel extends AndroidViewModel {

    /**
     * Starts as the generic failure text. Each run resets it, and logEmailTask may replace it with
     * per-record errors or add the no-connection text to it.
     */
    private String mErrorMessage = getApplication().getString(R.string.failed_to_log_emails);
    private Message mMessage;
    /**
     * Outer key is a Salesforce object type and inner key a record id. logEmailTask sends the
     * inner keys as ids and prints the inner values in error messages.
     */
    private Map<String, Map<String, String>> mObjectTypeToIdToEmail = new HashMap<>();
    /**
     * Observers see loading first, then either success carrying a Boolean or error carrying FALSE.
     */
    private MutableLiveData<ConsumableResource<Boolean>> mLogEmailResultLiveData = new MutableLiveData<>();

    /**
     * Set to true when any logged message has attachments; the shown code never sets it back to
     * false.
     */
    private boolean mHasAttachments;
    private List<Attachment> mAttachments;
    /**
     * Ids of records created by the most recent response that reported created objects; stays null
     * until one does.
     */
    private ArrayList<String> mSalesforceIds;
    private ObjectCursor<ConversationMessage> mMessageCursor;

    public SalesforceLogEmailViewModel(Application application) {
        super(application);
    }

    MutableLiveData<ConsumableResource<Boolean>> getLogEmailResultLiveData() {
        return mLogEmailResultLiveData;
    }

    /**
     * Log email asynchronously based on ads thread (Thread Conversation View)
     *
     * @param objectTypeToIdToEmail - salesforce object types + ids + relatedTo emails
     * @param messageCursor         - ads email message cursor (thread)
     */
    void logEmails(final Map<String, Map<String, String>> objectTypeToIdToEmail,
                          final ObjectCursor<ConversationMessage> messageCursor) {
        // The message left from an earlier call is cleared so the cursor is used in the
        // background run.
        mMessage = null;
        // These fields are read later by the background run, not by this method.
        mMessageCursor = messageCursor;
        mObjectTypeToIdToEmail = objectTypeToIdToEmail;
        // Runs on the network executor because logEmailTask blocks on HTTP execute for each
        // message.
        AppExecutors.getInstance().executeOnNetworkIO(new Runnable() {
            @Override
            public void run() {
                logEmails();
            }
        });
    }

    /**
     * Log an {@link Message} asynchronously on a background thread
     *
     * @param objectTypeToIdToEmail - salesforce object types + ids + relatedTo emails
     * @param message               - single ads email message to log
     */
    void logEmails(final Map<String, Map<String, String>> objectTypeToIdToEmail, final Message message) {
        // A non-null mMessage makes the private logEmails take its single-message branch, so no
        // cursor is touched.
        mMessage = message;
        mObjectTypeToIdToEmail = objectTypeToIdToEmail;
        AppExecutors.getInstance().executeOnNetworkIO(new Runnable() {
            @Override
            public void run() {
                logEmails();
            }
        });
    }

    /**
     * Prepare json request for Salesforce API to log email(s) and execute service via model or
     * cursor
     */
    private void logEmails() {
        // Loading is posted before any checks, so every run moves observers through loading before
        // its result.
        mLogEmailResultLiveData.postValue(ConsumableResource.loading(null));
        // Resetting here stops an error text from an earlier run leaking into this one.
        mErrorMessage = getApplication().getString(R.string.failed_to_log_emails);

        // With no target records nothing is sent. Observers get error code 4 and getErrorMessage
        // returns the select-a-record text.
        if (mObjectTypeToIdToEmail.isEmpty()) {
            mErrorMessage = getApplication().getString(R.string.select_at_least_one_record);
            mLogEmailResultLiveData.postValue(ConsumableResource.error(4, Boolean.FALSE, null));
        } else if (mMessage != null || mMessageCursor.moveToFirst()) {
            // Each message's result is ANDed in, so results true, false, true give false overall.
            // Later messages are still sent after one fails.
            Boolean isSuccessful = Boolean.TRUE;
            if (mMessage == null) {
                do {
                    // mMessage holds the current row, so after the loop getMessage returns the
                    // last message of the thread.
                    mMessage = mMessageCursor.getModel();
                    if (mMessage == null) {
                        // A row without a model stops the walk with an error. Messages logged
                        // before it stay logged.
                        mLogEmailResultLiveData.postValue(ConsumableResource.error(4, Boolean.FALSE, null));
                        return;
                    }

                    // store attachment data
                    List<Attachment> attachments = mMessage.getAttachments();
                    if (attachments != null && !attachments.isEmpty()) {
                        mHasAttachments = true;
                        if (mAttachments == null) {
                            mAttachments = new ArrayList<>();
                        }
                        // In the thread path, attachments from every message are appended into one
                        // list.
                        mAttachments.addAll(attachments);
                    }
                    // Each message is sent as its own request with the same target records.
                    isSuccessful &= logEmailTask(mMessage);

                } while (mMessageCursor.moveToNext());
            } else {
                // The single message is sent first; its attachments are recorded afterwards.
                isSuccessful = logEmailTask(mMessage);
                List<Attachment> attachments = mMessage.getAttachments();
                if (attachments != null && !attachments.isEmpty()) {
                    mHasAttachments = true;
                    // Here the list is replaced by the message's own list rather than appended to.
                    mAttachments = attachments;
                }
            }

            // Posted as success even when isSuccessful is FALSE. Observers must check the value
            // and read getErrorMessage to tell a failed log.
            mLogEmailResultLiveData.postValue(ConsumableResource.success(isSuccessful));
        } else {
            // Reached when the cursor has no first row, meaning an empty thread.
            mLogEmailResultLiveData.postValue(ConsumableResource.error(4, Boolean.FALSE, null));
        }

    }

    /**
     * Execute service to log email task
     *
     * @param message - ads email message
     * @return - log email response
     */
    private boolean logEmailTask(Message message) {
        // initial creation of json email object to send to server
        CrmEmailMessageDTO emailObject = new CrmEmailMessageDTO();

        // A missing or non-positive received time falls back to the current time.
        if (message.dateReceivedMs > 0) {
            emailObject.setTimestamp(message.dateReceivedMs);
        } else {
            emailObject.setTimestamp(System.currentTimeMillis());
        }

        emailObject.setFrom(message.getFrom());
        emailObject.setTo(new HashSet<>(Arrays.asList(message.getToAddresses())));
        emailObject.setCc(new HashSet<>(Arrays.asList(message.getCcAddresses())));
        emailObject.setBcc(new HashSet<>(Arrays.asList(message.getBccAddresses())));
        emailObject.setSubject(message.subject);
        // The offset is taken at the chosen timestamp, so daylight saving at that instant is
        // reflected.
        emailObject.setUtcOffsetMillis(TimeZone.getDefault().getOffset(emailObject.getTimestamp()));

        // Plain text is preferred, and the html flag tells the server which kind of body it
        // received.
        if (!TextUtils.isEmpty(message.bodyText)) {
            emailObject.setBody(message.bodyText);
            emailObject.setHtml(false);
        } else {
            emailObject.setBody(message.bodyHtml);
            emailObject.setHtml(true);
        }

        CrmLogTaskRequestDTO logTaskRequest = new CrmLogTaskRequestDTO();
        logTaskRequest.setEmail(emailObject);

        // loop through salesforce object types + ids + email addresses
        Map<String, String> objectIdToName = new HashMap<>();
        // Each object type adds its id set to the request. All id-to-value pairs are merged into
        // one map for error messages. If an id appears under two types, the later entry's value
        // wins.
        for (Map.Entry<String, Map<String, String>> objectTypeToIdToEmailEntry : mObjectTypeToIdToEmail.entrySet()) {
            objectIdToName.putAll(objectTypeToIdToEmailEntry.getValue());

            logTaskRequest.addObjectIds(objectTypeToIdToEmailEntry.getKey(),
                    objectTypeToIdToEmailEntry.getValue().keySet());
        }

        // create IQCall
        SalesforceApiService apiService = NetworkApi.getInstance().getSalesforceApiService(SalesforceApiService.class);
        // The organization id from preferences scopes the request.
        IQCall<CrmCreateResponseDTO> cloneCall = apiService.logEmail(RIQDefaultSharedPreferences.getInstance(getApplication()).getOrganizationId(), logTaskRequest);

        // execute request
        try {
            // Executes synchronously on the caller's thread, which is the network executor, and
            // casts the body.
            CrmCreateResponseDTO responseObject = (CrmCreateResponseDTO) cloneCall.execute().body();
            if (responseObject != null) {
                // Each error key may hold several comma-separated ids, and only the first is
                // looked up. For example, key "a1,a2" with value "Invalid" becomes "<value for
                // a1>, etc: Invalid". An id missing from the map prints as "null". Entries are
                // joined by newlines.
                if (responseObject.getRecordErrors() != null && !responseObject.getRecordErrors().isEmpty()) {
                    StringBuilder builder = new StringBuilder();
                    for (Map.Entry<String, String> errorEntry : responseObject.getRecordErrors().entrySet()) {
                        if (builder.length() > 0) {
                            builder.append("\n");
                        }

                        String[] keyParts = errorEntry.getKey().split(",");
                        String objectId = keyParts[0];
                        builder.append(objectIdToName.get(objectId));

                        if (keyParts.length > 1) {
                            builder.append(", etc");
                        }

                        builder.append(": ").append(errorEntry.getValue());
                        Log.e("LogEmailViewModel", "Salesforce API Error: " + errorEntry.getKey() + " - " + errorEntry.getValue());
                    }

                    // The built text replaces the generic message, and the message counts as
                    // failed.
                    mErrorMessage = builder.toString();
                    return false;
                }

                // Ids are collected only when the server reports created records and returns
                // created objects. Blank ids are skipped.
                if (responseObject.getRecordsCreated() > 0 && responseObject.getCreatedObjects() != null && !responseObject.getCreatedObjects().isEmpty()) {
                    mSalesforceIds = new ArrayList<>(responseObject.getCreatedObjects().size());
                    for (CrmDataDTO entry : responseObject.getCreatedObjects().values()) {
                        if (!TextUtils.isEmpty(entry.getId())) {
                            mSalesforceIds.add(entry.getId());
                        }
                    }

                    // Always true at this point, since the same count was checked above.
                    return responseObject.getRecordsCreated() > 0;
                }
            }

            // A null body, or a body with nothing created and no record errors, fails with the
            // generic text left in place.
            return false;

        } catch (IQHttpException e) {
            // Only exception type -100 adds the no-connection text. Other HTTP failures keep the
            // current message.
            if (e.getExceptionType() == -100) {
                mErrorMessage += " " + getApplication().getString(R.string.msg_no_internet_connection);
            }
            return false;
        }
    }

    /**
     * Returns the last message processed, or the one passed in for a single-message log.
     */
    public Message getMessage() {
        return mMessage;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    public boolean hasAttachments() {
        return mHasAttachments;
    }

    /**
     * Null until some message in a run creates records with ids.
     */
    public ArrayList<String> getSalesforceIds() {
        return mSalesforceIds;
    }

}
