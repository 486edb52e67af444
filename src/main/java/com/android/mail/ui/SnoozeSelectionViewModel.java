/*
 * Runs the network calls behind snoozing emails and publishes each outcome on its own LiveData
 * stream, so observers see a loading value first and then a success or an error. Checking
 * permission, snoozing and fetching the snoozed list use enqueued calls whose callbacks write with
 * setValue. Cancelling runs on a network I/O thread and writes with postValue. It fetches the
 * current snoozed list itself and matches the requested emails against it through keys built by
 * SnoozeSelectionDialog. It then reports the updated id-to-time map together with a folder
 * resolved from the given URI.
 */
package com.android.mail.ui;

import android.app.Application;
import android.net.Uri;
import android.util.Log;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.android.mail.providers.Folder;
import com.android.mail.utils.Utils;
import com.calvovik.android.data.AppExecutors;
import com.calvovik.android.data.model.ConsumableResource;
import com.calvovik.android.data.model.Resource;
import com.calvovik.android.data.network.retrofit.IQHttpException;
import com.calvovik.android.data.network.retrofit.NetworkApi;
import com.calvovik.android.data.network.retrofit.serviceInterface.SnoozeSendLaterApiService;
import com.calvovik.android.data.repository.SimpleIQCallback;
import com.calvovik.dto.client.ActionSnoozeDTO;
import com.calvovik.dto.client.DelayedActionIdentifierDTO;
import com.calvovik.dto.client.ExchangeMessageDTO;
import com.calvovik.dto.client.SnoozeResultDTO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import okhttp3.Request;

import retrofit2.Response;

public class SnoozeSelectionViewModel extends AndroidViewModel {
    /**
     * Each stream wraps its value in ConsumableResource, and each operation below sets a loading
     * value on its stream before it issues any request.
     */
    private MutableLiveData<ConsumableResource<Boolean>> mSnoozePermissionLiveData = new MutableLiveData<>();
    private MutableLiveData<ConsumableResource<Boolean>> mSnoozeActionResultLiveData = new MutableLiveData<>();
    private MutableLiveData<ConsumableResource<List<ActionSnoozeDTO>>> mSnoozedEmailsLiveData = new MutableLiveData<>();
    private MutableLiveData<ConsumableResource<CancelSnoozeResultDTO>> mCancelSnoozeResultLiveData = new MutableLiveData<>();

    public SnoozeSelectionViewModel(Application application) {
        super(application);
    }

    /**
     * The getters return the streams typed as read-only LiveData, so only this class can publish
     * values on them.
     */
    LiveData<ConsumableResource<Boolean>> getSnoozePermissionLiveData() {
        return this.mSnoozePermissionLiveData;
    }

    LiveData<ConsumableResource<Boolean>> getSnoozeActionResultLiveData() {
        return this.mSnoozeActionResultLiveData;
    }

    LiveData<ConsumableResource<List<ActionSnoozeDTO>>> getSnoozedEmailsLiveData() {
        return this.mSnoozedEmailsLiveData;
    }

    LiveData<ConsumableResource<CancelSnoozeResultDTO>> getCancelSnoozeResultLiveData() {
        return this.mCancelSnoozeResultLiveData;
    }

    /**
     * Asks the server to confirm the snooze action for dto. Success publishes true without reading
     * the response body. Failure publishes false along with the status and error from the
     * callback's Resource. The loading value uses setValue, so this must be called on the main
     * thread.
     */
    void checkSnoozePermission(String dsId, ActionSnoozeDTO dto) {
        this.mSnoozePermissionLiveData.setValue(ConsumableResource.loading(null));
        NetworkApi.getInstance().getSalesforceApiService(SnoozeSendLaterApiService.class).confirmSnoozeAction(dsId, dto).enqueue(new SimpleIQCallback<String>() {
            @Override // com.calvovik.android.data.repository.SimpleIQCallback
            public void error(Resource<String> resource) {
                SnoozeSelectionViewModel.this.mSnoozePermissionLiveData.setValue(ConsumableResource.error(resource.mStatus, false, resource.getError()));
            }

            @Override // com.calvovik.android.data.repository.SimpleIQCallback
            public void success(Request request, Response<String> response) {
                SnoozeSelectionViewModel.this.mSnoozePermissionLiveData.setValue(ConsumableResource.success(true));
            }
        });
    }

    /**
     * Sends all dtos in a single list request. The returned SnoozeResultDTO is never read, so
     * success only publishes true.
     */
    void snoozeEmails(String dsId, Collection<ActionSnoozeDTO> dtos) {
        this.mSnoozeActionResultLiveData.setValue(ConsumableResource.loading(null));
        NetworkApi.getInstance().getSalesforceApiService(SnoozeSendLaterApiService.class).snoozeListAction(dsId, dtos).enqueue(new SimpleIQCallback<SnoozeResultDTO>() {
            @Override // com.calvovik.android.data.repository.SimpleIQCallback
            public void error(Resource<SnoozeResultDTO> resource) {
                SnoozeSelectionViewModel.this.mSnoozeActionResultLiveData.setValue(ConsumableResource.error(resource.mStatus, false, resource.getError()));
            }

            @Override // com.calvovik.android.data.repository.SimpleIQCallback
            public void success(Request request, Response<SnoozeResultDTO> response) {
                SnoozeSelectionViewModel.this.mSnoozeActionResultLiveData.setValue(ConsumableResource.success(true));
            }
        });
    }

    void fetchSnoozedEmails(String dsId) {
        this.mSnoozedEmailsLiveData.setValue(ConsumableResource.loading(null));
        NetworkApi.getInstance().getSalesforceApiService(SnoozeSendLaterApiService.class).fetchSnoozedEmails(dsId).enqueue(new SimpleIQCallback<List<ActionSnoozeDTO>>() {
            @Override // com.calvovik.android.data.repository.SimpleIQCallback
            public void error(Resource<List<ActionSnoozeDTO>> resource) {
                SnoozeSelectionViewModel.this.mSnoozedEmailsLiveData.setValue(ConsumableResource.error(resource.mStatus, null, resource.getError()));
            }

            @Override // com.calvovik.android.data.repository.SimpleIQCallback
            public void success(Request request, Response<List<ActionSnoozeDTO>> response) {
                // A null body is reported as an error with status 5 and no data, so a success
                // value on this stream always carries a non-null list.
                List<ActionSnoozeDTO> snoozedEmails = response.body();
                if (snoozedEmails != null) {
                    SnoozeSelectionViewModel.this.mSnoozedEmailsLiveData.setValue(ConsumableResource.success(snoozedEmails));
                } else {
                    SnoozeSelectionViewModel.this.mSnoozedEmailsLiveData.setValue(ConsumableResource.error(5, null, null));
                }
            }
        });
    }

    /**
     * Holds the outcome of a cancel: the server's id-to-snooze-time map, in which cancelled
     * entries are set to 0, and the folder resolved from the URI given to cancelSnoozedEmails.
     */
    static class CancelSnoozeResultDTO {
        final Map<String, Long> mIdToSnoozeTimeHashMap;
        final Folder mMoveToInbox;

        CancelSnoozeResultDTO(Map<String, Long> idToSnoozeTimeHashMap, Folder moveToInbox) {
            this.mIdToSnoozeTimeHashMap = idToSnoozeTimeHashMap;
            this.mMoveToInbox = moveToInbox;
        }
    }

    /**
     * Cancels the snoozes for emailsToMove without needing a prior fetch, because the background
     * task re-reads the server list itself. The loading value is set here on the calling thread.
     * The later results use postValue because they are written from the I/O thread.
     */
    void cancelSnoozedEmails(final String dsId, final boolean isExchangeOrOffice365Account, final Collection<ActionSnoozeDTO> emailsToMove, final Uri folderUri) {
        this.mCancelSnoozeResultLiveData.setValue(ConsumableResource.loading(null));
        AppExecutors.getInstance().executeOnNetworkIO(new Runnable() {
            // Finds the server-side identifier for an Exchange or Office 365 item by matching the
            // sender email, the received time and the subject against the fetched list. It returns
            // the first match, or null when the item has no sender or no entry matches.
            String getExchangeUniqueIdentifier(ActionSnoozeDTO itemToCancel, List<ActionSnoozeDTO> existingSnoozedEmails) {
                ExchangeMessageDTO itemToCancelExchangeMessage = itemToCancel.getExchangeMessage();
                if (itemToCancelExchangeMessage != null && itemToCancelExchangeMessage.getFrom() != null) {
                    String fromEmail = itemToCancelExchangeMessage.getFrom().getEmail();
                    for (ActionSnoozeDTO existingSnoozedEmail : existingSnoozedEmails) {
                        ExchangeMessageDTO existingSnoozedEmailExchangeMessage = existingSnoozedEmail.getExchangeMessage();
                        if (existingSnoozedEmailExchangeMessage != null && existingSnoozedEmailExchangeMessage.getFrom() != null && existingSnoozedEmailExchangeMessage.getFrom().getEmail().equals(fromEmail) && existingSnoozedEmailExchangeMessage.getDateTimeReceived() == itemToCancelExchangeMessage.getDateTimeReceived() && existingSnoozedEmailExchangeMessage.getSubject().equals(itemToCancelExchangeMessage.getSubject())) {
                            return existingSnoozedEmail.getUniqueEventIdentifier();
                        }
                    }
                    return null;
                }
                return null;
            }

            @Override // java.lang.Runnable
            public void run() {
                List<ActionSnoozeDTO> existingSnoozedEmails;
                List<DelayedActionIdentifierDTO> itemsToCancel = new ArrayList<>();
                try {
                    // A blocking execute works here because run is already on the network I/O
                    // executor. An IQHttpException ends the task after posting an error.
                    existingSnoozedEmails = (List) NetworkApi.getInstance().getSalesforceApiService(SnoozeSendLaterApiService.class).fetchSnoozedEmails(dsId).execute().body();
                } catch (IQHttpException e) {
                    Log.e("SnoozeViewModel", "Failed to get snoozed emails", e);
                    SnoozeSelectionViewModel.this.mCancelSnoozeResultLiveData.postValue(ConsumableResource.error(e));
                    return;
                }
                // A null body counts as no snoozed emails, so the map is empty and no item is
                // cancelled.
                if (existingSnoozedEmails == null) {
                    existingSnoozedEmails = Collections.emptyList();
                }
                Map<String, Long> idToSnoozeTimeHashMap = SnoozeSelectionDialog.getSnoozedEmailIdToSnoozeTimeMap(existingSnoozedEmails, isExchangeOrOffice365Account);
                for (ActionSnoozeDTO itemToCancel : emailsToMove) {
                    DelayedActionIdentifierDTO itemToCancelIdentifier = new DelayedActionIdentifierDTO();
                    String itemToCancelKey = SnoozeSelectionDialog.getSnoozedEmailsMapKey(itemToCancel, isExchangeOrOffice365Account);
                    // An item whose key is missing from the server's map is skipped: it joins no
                    // request and leaves the map unchanged.
                    if (idToSnoozeTimeHashMap.containsKey(itemToCancelKey)) {
                        itemToCancelIdentifier.setTargetTime(idToSnoozeTimeHashMap.get(itemToCancelKey).longValue());
                        itemToCancelIdentifier.setDsId(dsId);
                        if (isExchangeOrOffice365Account) {
                            itemToCancelIdentifier.setUniqueEventIdentifier(getExchangeUniqueIdentifier(itemToCancel, existingSnoozedEmails));
                        } else {
                            // Non-Exchange identifiers are built straight from the item id with a
                            // fixed prefix, so no lookup in the fetched list is needed.
                            itemToCancelIdentifier.setUniqueEventIdentifier("SalesforceIQ/Snooze|" + itemToCancel.getItemId());
                        }
                        itemsToCancel.add(itemToCancelIdentifier);
                        // The entry is overwritten with 0 instead of removed, so the map handed to
                        // observers still holds the key and shows cancelled emails by a time of 0.
                        idToSnoozeTimeHashMap.put(itemToCancelKey, 0L);
                    }
                }
                // The folder is resolved before the cancel request, so both success paths below
                // carry it.
                Folder moveToInbox = Utils.getFolder(SnoozeSelectionViewModel.this.getApplication(), folderUri, true);
                // When nothing matched, no cancel request is sent and success is posted with the
                // map unchanged.
                if (!itemsToCancel.isEmpty()) {
                    try {
                        // The response is not inspected, so only an IQHttpException turns the
                        // outcome into an error.
                        NetworkApi.getInstance().getSalesforceApiService(SnoozeSendLaterApiService.class).cancelSnoozedEmails(itemsToCancel).execute();
                        SnoozeSelectionViewModel.this.mCancelSnoozeResultLiveData.postValue(ConsumableResource.success(new CancelSnoozeResultDTO(idToSnoozeTimeHashMap, moveToInbox)));
                        return;
                    } catch (IQHttpException e2) {
                        Log.e("SnoozeViewModel", "Failed to cancel snooze", e2);
                        SnoozeSelectionViewModel.this.mCancelSnoozeResultLiveData.postValue(ConsumableResource.error(e2));
                        return;
                    }
                }
                SnoozeSelectionViewModel.this.mCancelSnoozeResultLiveData.postValue(ConsumableResource.success(new CancelSnoozeResultDTO(idToSnoozeTimeHashMap, moveToInbox)));
            }
        });
    }
}
