/*
 * Runs the network work for scheduling emails to send later, editing those schedules and
 * cancelling them, and reports each outcome as loading, success or error on one of three LiveData
 * streams. Scheduling and editing run on the network IO executor. They first upload every
 * attachment, stop with an error if any upload throws, then build an ActionSendLaterDTO with the
 * target time and post the result from that worker. sendLater can also fetch a tracking pixel,
 * inject it into the HTML body and register the recipients for tracking, and it deletes the local
 * draft once the schedule call completes without throwing. Cancels are enqueued asynchronously and
 * report from their callbacks.
 */
package com.android.mail.compose;

import android.app.Application;
import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.android.emailcommon.provider.EmailContent;
import com.android.mail.providers.Account;
import com.android.mail.providers.Attachment;
import com.android.mail.providers.Message;
import com.calvovik.android.auth.RIQAccount;
import com.calvovik.android.data.AppExecutors;
import com.calvovik.android.data.model.ConsumableResource;
import com.calvovik.android.data.model.Resource;
import com.calvovik.android.data.network.NetworkUtil;
import com.calvovik.android.data.network.dto.MessageCustomMetadataDTO;
import com.calvovik.android.data.network.retrofit.IQHttpException;
import com.calvovik.android.data.network.retrofit.NetworkApi;
import com.calvovik.android.data.network.retrofit.serviceInterface.EmailTrackingApiService;
import com.calvovik.android.data.network.retrofit.serviceInterface.SnoozeSendLaterApiService;
import com.calvovik.android.data.repository.SimpleIQCallback;
import com.calvovik.android.utils.DataSourceManager;
import com.calvovik.android.utils.RIQSmartSendProvider;
import com.calvovik.dto.client.ActionSendLaterDTO;
import com.calvovik.dto.client.DelayedActionEditRequestDTO;
import com.calvovik.dto.client.DelayedActionIdentifierDTO;
import com.calvovik.dto.client.EmailTrackingDTO.MessagePixelKeyDTO;
import com.calvovik.dto.client.MessageInfoDTO;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.Request;

import retrofit2.Response;

/**
 * View model which handles network calls for Send Later and Compose
 */
public class ComposeSendLaterViewModel extends AndroidViewModel {

    /**
     * Fires after a successful {@link #sendLater(Message, Calendar, MessageInfoDTO, MessageCustomMetadataDTO, CharSequence, CharSequence, CharSequence, Message, Account)}
     * or {@link #editSendLater(Message, Calendar, DelayedActionEditRequestDTO, MessageInfoDTO, String, List)}
     * NOTE: This postValue task should not happen on mainThread, it must be on executor service.
     */
    private MutableLiveData<ConsumableResource<ActionSendLaterDTO>> mActionSendLaterDTOLiveData = new MutableLiveData<>();

    /**
     * Outcome of performCancel, carrying back the uid passed in, on success or error.
     */
    private MutableLiveData<ConsumableResource<String>> mCancelSendLaterResultLiveData = new MutableLiveData<>();

    /**
     * Outcome of performBatchCancel, carrying back the whole uid list passed in, on success or
     * error.
     */
    private MutableLiveData<ConsumableResource<List<String>>> mBatchCancelSendLaterLiveData = new MutableLiveData<>();

    public ComposeSendLaterViewModel(@NonNull Application application) {
        super(application);
    }

    /**
     * Package-private, so only code in this package can observe schedule and edit results.
     */
    MutableLiveData<ConsumableResource<ActionSendLaterDTO>> getActionSendLaterDTOLiveData() {
        return mActionSendLaterDTOLiveData;
    }

    public MutableLiveData<ConsumableResource<String>> getCancelSendLaterResultLiveData() {
        return mCancelSendLaterResultLiveData;
    }

    public MutableLiveData<ConsumableResource<List<String>>> getBatchCancelSendLaterLiveData() {
        return mBatchCancelSendLaterLiveData;
    }

    /**
     * Updates the {@link ActionSendLaterDTO}
     */
    void editSendLater(final Message localMessage,
                       final Calendar selectedCal,
                       final DelayedActionEditRequestDTO requestDTO,
                       final MessageInfoDTO messageDTO,
                       final String dsId,
                       final List<String> delayedAttachments) {

        // setValue runs on the calling thread, which LiveData requires to be the main thread;
        // every later update comes from the worker through postValue.
        mActionSendLaterDTOLiveData.setValue(ConsumableResource.<ActionSendLaterDTO>loading(null));

        // The uploads and the blocking execute() call below must stay off the main thread.
        AppExecutors.getInstance().executeOnNetworkIO(new Runnable() {
            @Override
            public void run() {

                // A null list means an upload threw; the edit is dropped before any request is
                // made.
                List<String> uploadedAttachments = uploadAttachments(localMessage);
                if (uploadedAttachments == null) {
                    mActionSendLaterDTOLiveData.postValue(ConsumableResource.<ActionSendLaterDTO>error(7, null, null));
                    return;
                }

                // Adds to the caller's list, so delayedAttachments must be mutable and afterwards
                // also holds the new upload URLs.
                delayedAttachments.addAll(uploadedAttachments);

                // The message lists the previously delayed attachments first and the newly
                // uploaded ones after them.
                messageDTO.setAttachments(delayedAttachments);

                ActionSendLaterDTO actionSendLaterDTO = new ActionSendLaterDTO();
                actionSendLaterDTO.setTargetTime(selectedCal.getTimeInMillis());
                actionSendLaterDTO.setDsId(dsId);
                actionSendLaterDTO.setEmailMessage(messageDTO);

                // dsId comes from the caller here, whereas sendLater looks it up from the account.
                requestDTO.setSendLaterDTO(actionSendLaterDTO);

                try {
                    SnoozeSendLaterApiService sendLaterApiService = NetworkApi.getInstance()
                            .getSalesforceApiService(SnoozeSendLaterApiService.class);

                    // execute() blocks this worker until the server replies; a null body is
                    // treated as failure.
                    ActionSendLaterDTO responseData = sendLaterApiService.sendLaterEdit(requestDTO)
                            .execute().body();

                    if (responseData != null) {
                        mActionSendLaterDTOLiveData.postValue(ConsumableResource.<ActionSendLaterDTO>success(responseData));
                    } else {
                        mActionSendLaterDTOLiveData.postValue(ConsumableResource.<ActionSendLaterDTO>error(5, null, null));
                    }
                } catch (IQHttpException e) {
                    // Only IQHttpException is caught; the loading state is replaced by an error
                    // built from it.
                    Log.e("SendLaterViewModel", "Failed to edit send later email", e);
                    mActionSendLaterDTOLiveData.postValue(ConsumableResource.<ActionSendLaterDTO>error(e));
                }
            }
        });
    }

    /**
     * Utilizes {@link RIQSmartSendProvider} to inject various smart-send features. After which,
     * it calls SFIQ service to schedule sending of the email for a later time and date
     */
    void sendLater(final Message message,
                          final Calendar selectedCal,
                          final MessageInfoDTO messageDTO,
                          final MessageCustomMetadataDTO data,
                          final CharSequence msgToRecipients,
                          final CharSequence msgCcRecipients,
                          final CharSequence msgBccRecipients,
                          final Message draftMessage,
                          final Account account) {

        // Same thread split as editSendLater: loading is set here and everything after is posted
        // from the worker.
        mActionSendLaterDTOLiveData.setValue(ConsumableResource.<ActionSendLaterDTO>loading(null));

        AppExecutors.getInstance().executeOnNetworkIO(new Runnable() {
            @Override
            public void run() {

                // Upload the attachments of the message
                List<String> uploadedAttachments = uploadAttachments(message);
                // An attachment that failed to upload stops the schedule, so the user is told.
                if (uploadedAttachments == null) {
                    mActionSendLaterDTOLiveData.postValue(ConsumableResource.<ActionSendLaterDTO>error(7, null, null));
                    return;
                }
                // Set before the tracking step, so the schedule carries the upload URLs whether or
                // not tracking succeeds.
                messageDTO.setAttachments(uploadedAttachments);

                // A pixel is needed for read tracking or for an availability event request; with
                // neither, the message is scheduled unchanged.
                if (messageDTO.isTrackingRequested() || data.eventRequest != null) {
                    // Get a new tracking pixel from SalesforceIQ
                    MessagePixelKeyDTO messagePixelKeyDTO = null;

                    try {
                        EmailTrackingApiService emailTrackingApiService =
                                NetworkApi.getInstance().getSalesforceApiService(EmailTrackingApiService.class);

                        // A failure here is only logged; scheduling still goes ahead without
                        // tracking.
                        messagePixelKeyDTO = emailTrackingApiService.createEmailTrackingToken().execute().body();
                    } catch (IQHttpException e) {
                        Log.e("SendLaterViewModel", "Failed to obtain tracking pixel from SalesforceIQ", e);
                    }

                    // Without both a pixel and its encrypted id, nothing is injected and no
                    // calendar request is sent, yet the email is still scheduled.
                    if (messagePixelKeyDTO != null && messagePixelKeyDTO.getEncryptedId() != null) {

                        String modifiedHtml = messageDTO.getBody();

                        // The event request takes the pixel's id, and the availability HTML gets
                        // tracking tied to the event's host.
                        if (data.eventRequest != null) {
                            data.eventRequest.setId(messagePixelKeyDTO.getId());
                            modifiedHtml = RIQSmartSendProvider.injectEmailTrackingToAvailabilityHtml(modifiedHtml,
                                    messagePixelKeyDTO, data.eventRequest.getHost());
                        }

                        // The body changes in sequence: availability injection first, then the
                        // pixel is appended to that result.
                        if (messageDTO.isTrackingRequested()) {
                            // append the pixel tracking to html body
                            modifiedHtml = RIQSmartSendProvider.appendEmailTracking(modifiedHtml, messagePixelKeyDTO);
                            messageDTO.setMessagePixelKeyDTO(messagePixelKeyDTO);

                            // notify our tracking service to start tracking this email

                            Set<String> toRecipients = new HashSet<>();
                            // Recipients are reduced to bare addresses and held in sets, so an
                            // address repeated within one field is kept once.
                            String[] toArray = getAddressesWithoutReadableNamesFromList(msgToRecipients);
                            Collections.addAll(toRecipients, toArray);

                            Set<String> ccRecipients = new HashSet<>();
                            String[] ccArray = getAddressesWithoutReadableNamesFromList(msgCcRecipients);
                            Collections.addAll(ccRecipients, ccArray);

                            Set<String> bccRecipients = new HashSet<>();
                            String[] bccArray = getAddressesWithoutReadableNamesFromList(msgBccRecipients);
                            Collections.addAll(bccRecipients, bccArray);

                            // This lookup goes by email address and is used only for tracking
                            // registration; the schedule below uses a lookup by account.
                            String dsId = DataSourceManager.getDataSourceIdForEmail(getApplication(),
                                    account.getEmailAddress());

                            RIQSmartSendProvider.registerTrackingData(getApplication(), messageDTO.getSubject(),
                                    account.getEmailAddress(), toRecipients, ccRecipients, bccRecipients,
                                    messagePixelKeyDTO, null, null, dsId);
                        }

                        // Written back only inside this branch, so the body changes only when a
                        // pixel was obtained.
                        messageDTO.setBody(modifiedHtml);

                        RIQSmartSendProvider.sendCalendarEventRequestIfEnabled(data);

                    } else {
                        // Reached when the body is null or has no encrypted id, including after a
                        // logged exception above.
                        Log.e("SendLaterViewModel", "Failed to obtain tracking pixel from SalesforceIQ");
                    }
                }

                ActionSendLaterDTO actionSendLaterDTO = new ActionSendLaterDTO();
                // Target time is the selected calendar's epoch milliseconds.
                actionSendLaterDTO.setTargetTime(selectedCal.getTimeInMillis());
                actionSendLaterDTO.setDsId(DataSourceManager.getDataSourceIdForAccount(getApplication(), account));
                actionSendLaterDTO.setEmailMessage(messageDTO);

                // True only when the schedule call returned without throwing; only then is the
                // draft deleted.
                boolean success = false;

                try {
                    SnoozeSendLaterApiService sendLaterApiService = NetworkApi.getInstance()
                            .getSalesforceApiService(SnoozeSendLaterApiService.class);

                    // The response is not read; the value posted on success is the DTO built
                    // locally.
                    sendLaterApiService.sendLater(actionSendLaterDTO).execute();
                    success = true;

                    mActionSendLaterDTOLiveData.postValue(ConsumableResource.<ActionSendLaterDTO>success(actionSendLaterDTO));
                } catch (IQHttpException e) {
                    Log.e("SendLaterViewModel", "Failed to schedule email for sending", e);
                    mActionSendLaterDTOLiveData.postValue(ConsumableResource.<ActionSendLaterDTO>error(e));
                }

                // If our request was successful and the message was previously a draft, delete its representation from
                // the DB
                if (success && draftMessage != null) {
                    // The draft is deleted once for each mailbox returned, through a URI ending in
                    // the message id and then the mailbox id.
                    final List<Long> mailboxes = EmailContent.Message.getMailboxesForMessage(
                            getApplication(), draftMessage.id);

                    for (long mailboxId: mailboxes) {
                        getApplication().getContentResolver().delete(
                                EmailContent.Message.SYNCED_CONTENT_URI.buildUpon()
                                        .appendPath(String.valueOf(draftMessage.id))
                                        .appendPath(String.valueOf(mailboxId))
                                        .build(), null, null);
                    }
                }
            }
        });
    }

    /**
     * Reads each attachment twice: once to compute the MD5 hex string, then again as the stream
     * that is uploaded. An attachment that fails with an error gives null for the whole list.
     */
    private List<String> uploadAttachments(Message message) {
        // Upload URLs are collected in attachment order; an attachment whose stream opens as null
        // or whose upload returns null is skipped, not treated as a failure.
        List<String> attachments = new ArrayList<>();

        List<Attachment> localAttachments = message.getAttachments();

        for (Attachment localAttachment : localAttachments) {
            InputStream inputStream = null;

            try {
                inputStream = getApplication().getContentResolver().openInputStream(localAttachment.contentUri);

                if (inputStream != null) {
                    // The hash is fed 1024 bytes at a time, so a large file is never held in
                    // memory whole.
                    byte[] buffer = new byte[1024];
                    MessageDigest complete = MessageDigest.getInstance("MD5");

                    int numRead = 0;

                    // Read each file in chunks and create the MD5 hash as you read the file bit by bit
                    while (numRead != -1) {
                        // read returns -1 at end of stream, which ends the loop; a read of 0
                        // simply loops again.
                        numRead = inputStream.read(buffer);
                        if (numRead > 0) {
                            complete.update(buffer, 0, numRead);
                        }
                    }

                    // Closed after hashing; the finally block closes it again, and the upload
                    // reads from a newly opened stream.
                    inputStream.close();

                    byte[] md5Hash = complete.digest();

                    String result = "";

                    for (int i = 0; i < md5Hash.length; i++) {
                        // Each byte becomes two lowercase hex digits: adding 0x100 forces a
                        // leading 1 that substring(1) drops, so 0x0a gives 266, "10a", then "0a",
                        // and a byte of -1 masks to 255, gives "1ff", then "ff".
                        result += Integer.toString((md5Hash[i] & 0xff) + 0x100, 16).substring(1);
                    }

                    // Sends the auth token, name, content type, size and MD5 hex along with a
                    // fresh stream, since the first one is exhausted.
                    String redirectUrl = NetworkUtil.uploadEntireAttachment(RIQAccount.getAuthToken(getApplication()), localAttachment.getName(),
                            localAttachment.getContentType(), localAttachment.size, result, getApplication(),
                            getApplication().getContentResolver().openInputStream(localAttachment.contentUri));

                    if (redirectUrl != null) {
                        attachments.add(redirectUrl);
                    }
                }
            } catch (Throwable e) {
                // Any Throwable, such as a missing file or a failed digest lookup, aborts the
                // whole batch, and URLs already collected are discarded with it.
                Log.e("SendLaterViewModel", "Failed to upload attachment " + localAttachment.getName(), e);
                return null;
            } finally {
                // Close errors are ignored so that a successful upload is not turned into a
                // failure.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        // ignore this error
                    }
                }
            }
        }

        // Empty rather than null when the message has no attachments, so callers carry on.
        return attachments;
    }

    /**
     * Turns an RFC 822 recipient string into bare addresses without display names; null gives an
     * empty array, so sendLater needs no null check.
     */
    private static String[] getAddressesWithoutReadableNamesFromList(CharSequence listString) {
        if (listString == null) {
            return new String[0];
        }

        Rfc822Token[] tokens = Rfc822Tokenizer.tokenize(listString);
        String[] addresses = new String[tokens.length];

        for (int i = 0; i < addresses.length; i++) {
            addresses[i] = tokens[i].getAddress();
        }

        return addresses;
    }

    /**
     * Cancels the given delayed actions through an asynchronous call; uid is echoed back in the
     * result so an observer can tell which item it concerns.
     */
    public void performCancel(List<DelayedActionIdentifierDTO> delayedIds, final String uid) {
        mCancelSendLaterResultLiveData.setValue(ConsumableResource.<String>loading(null));
        SnoozeSendLaterApiService sendLaterApiService = NetworkApi.getInstance().getSalesforceApiService(SnoozeSendLaterApiService.class);
        sendLaterApiService.cancelSendLater(delayedIds).enqueue(new SimpleIQCallback<Object>() {
            @Override
            public void error(Resource<Object> response) {
                // Uses setValue, which LiveData allows only on the main thread, so this depends on
                // the callback running there.
                mCancelSendLaterResultLiveData.setValue(ConsumableResource.<String>error(response.mStatus, uid, response.getError()));
            }

            @Override
            public void success(Request networkRequest, Response<Object> response) {
                mCancelSendLaterResultLiveData.setValue(ConsumableResource.<String>success(uid));
            }
        });
    }

    /**
     * Same request as performCancel, but it reports to the batch stream and echoes the full uid
     * list.
     */
    public void performBatchCancel(List<DelayedActionIdentifierDTO> delayedIds, final List<String> uids) {
        mBatchCancelSendLaterLiveData.setValue(ConsumableResource.<List<String>>loading(null));
        SnoozeSendLaterApiService sendLaterApiService = NetworkApi.getInstance().getSalesforceApiService(SnoozeSendLaterApiService.class);
        sendLaterApiService.cancelSendLater(delayedIds).enqueue(new SimpleIQCallback<Object>() {
            @Override
            public void error(Resource<Object> response) {
                mBatchCancelSendLaterLiveData.setValue(ConsumableResource.<List<String>>error(response.mStatus, uids, response.getError()));
            }

            @Override
            public void success(Request networkRequest, Response<Object> response) {
                mBatchCancelSendLaterLiveData.setValue(ConsumableResource.<List<String>>success(uids));
            }
        });
    }
}
