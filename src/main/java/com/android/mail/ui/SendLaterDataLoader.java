/*
 * Loads the scheduled "send later" messages for one account in the background and turns them into
 * both a map and a conversation-style cursor. loadInBackground resolves the account's data source
 * from the email address, then makes two fetches by status, IDLE and NOT_STARTED. It merges the
 * results into an insertion-ordered map keyed by event identifier. populateSendLaterCursor then
 * publishes a cursor built from that map through SendLaterDataCursor. deliverResult stores each
 * non-null result in the shared SendLaterDataProvider before handing it to the loader's listener.
 */
package com.android.mail.ui;

import android.content.Context;
import android.database.MatrixCursor;
import android.text.TextUtils;
import android.util.Log;

import androidx.loader.content.AsyncTaskLoader;

import com.android.email.provider.EmailProvider;
import com.android.mail.SendLaterDataProvider;
import com.android.mail.browse.SendLaterDataCursor;
import com.android.mail.providers.ConversationInfo;
import com.android.mail.providers.ParticipantInfo;
import com.android.mail.providers.UIProvider;
import com.android.mail.utils.Utils;
import com.calvovik.android.data.network.retrofit.IQHttpException;
import com.calvovik.android.data.network.retrofit.NetworkApi;
import com.calvovik.android.data.network.retrofit.serviceInterface.SnoozeSendLaterApiService;
import com.calvovik.android.data.providers.DataSources;
import com.calvovik.dto.client.AbstractDTO;
import com.calvovik.dto.client.ActionSendLaterDTO;
import com.calvovik.dto.client.PersonEmailDTO;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SendLaterDataLoader extends AsyncTaskLoader<Map<String, ActionSendLaterDTO>> {

    private String mEmail;

    private SendLaterDataProvider mSendLaterDataProvider;

    public SendLaterDataLoader(Context c, String email) {
        super(c);
        mEmail = email;
        mSendLaterDataProvider = SendLaterDataProvider.getInstance();
    }

    @Override
    public Map<String, ActionSendLaterDTO> loadInBackground() {
        final Context context = getContext();
        // With no data source for this email there is nothing to fetch, and the null result is
        // later dropped by deliverResult.
        final AbstractDTO dataSourceDTO = DataSources.restoreDataSourceWithEmail(context, mEmail);
        if (dataSourceDTO == null) {
            return null;
        }

        final List<ActionSendLaterDTO> actionSendLaterDTOS = new ArrayList<>();
        List<ActionSendLaterDTO> sendLaterDTOs;
        final SnoozeSendLaterApiService apiService = NetworkApi.getInstance().getSalesforceApiService(SnoozeSendLaterApiService.class);;
        // Each fetch has its own try block, so a failed IDLE fetch is logged and the NOT_STARTED
        // results are still collected.
        try {
            sendLaterDTOs = (List) apiService.fetchSendLaterEmails(dataSourceDTO.getId(), "IDLE").execute().body();
            if (sendLaterDTOs != null) {
                // Idle entries are marked as having no target time
                for (final ActionSendLaterDTO sendLaterDTO : sendLaterDTOs) {
                    sendLaterDTO.setTargetTime(-1L);
                }
                actionSendLaterDTOS.addAll(sendLaterDTOs);
            }
        } catch (IQHttpException e) {
            Log.e("SendLaterDataLoader", "Failed to fetch send later emails (IDLE)", e);
        }

        try {
            sendLaterDTOs = (List) apiService.fetchSendLaterEmails(dataSourceDTO.getId(), "NOT_STARTED").execute().body();
            if (sendLaterDTOs != null) {
                actionSendLaterDTOS.addAll(sendLaterDTOs);
            }
        } catch (IQHttpException e) {
            Log.e("SendLaterDataLoader", "Failed to fetch send later emails (NOT_STARTED)", e);
        }

        // A LinkedHashMap keeps IDLE entries ahead of NOT_STARTED ones; if an identifier repeats,
        // the later entry replaces the value but keeps the first entry's position.
        final Map<String,ActionSendLaterDTO> sendLaterDTOMap = new LinkedHashMap<>();
        for (final ActionSendLaterDTO sendLater : actionSendLaterDTOS) {
            sendLaterDTOMap.put(sendLater.getUniqueEventIdentifier(), sendLater);
        }
        populateSendLaterCursor(sendLaterDTOMap);
        return sendLaterDTOMap;
    }

    /**
     * Builds one row per map entry, in map order, with the running index i as the row's first
     * argument. The recipient list becomes the participants, the plain-text body becomes every
     * snippet, and the target time becomes the row's time, which is -1 for IDLE entries.
     */
    public static void populateSendLaterCursor(final Map<String,ActionSendLaterDTO> sendLaterDTOMap) {
        final MatrixCursor snoozedConversationsCursor = new MatrixCursor(UIProvider.CONVERSATION_PROJECTION);
        int i = 0;
        for (final ActionSendLaterDTO actionSendLaterDTO : sendLaterDTOMap.values()) {
            final ConversationInfo conversationInfo = new ConversationInfo();
            if (actionSendLaterDTO.getEmailMessage().getTo() != null) {
                for (final PersonEmailDTO toEmail : actionSendLaterDTO.getEmailMessage().getTo()) {
                    String name = toEmail.getName();
                    // A recipient with no display name is shown by address instead.
                    if (TextUtils.isEmpty(name)) {
                        name = toEmail.getTargetEmail();
                    }
                    conversationInfo.addParticipant(
                            new ParticipantInfo(name, toEmail.getTargetEmail(), 0, true));
                }
            }
            conversationInfo.messageCount = 1;
            conversationInfo.markRead(true);
            final String snippet = Utils.convertHtmlToPlainText(actionSendLaterDTO.getEmailMessage().getBody());
            conversationInfo.lastSnippet = snippet;
            conversationInfo.firstUnreadSnippet = snippet;
            conversationInfo.firstSnippet = snippet;

            snoozedConversationsCursor.addRow(
                EmailProvider.buildObjectListForSendLater(i, actionSendLaterDTO.getUniqueEventIdentifier(),
                    actionSendLaterDTO.getUniqueEventIdentifier(),
                    actionSendLaterDTO.getEmailMessage().getSubject(),
                    conversationInfo.toBlob(), actionSendLaterDTO.getTargetTime().longValue(),
                    actionSendLaterDTO.getEmailMessage().getAttachments() != null &&
                        !actionSendLaterDTO.getEmailMessage().getAttachments().isEmpty()));
            i++;
        }
        // Replaces the shared cursor on every load, even when the map is empty.
        SendLaterDataCursor.setCursor(snoozedConversationsCursor);
    }

    @Override
    public void deliverResult(Map<String, ActionSendLaterDTO> data) {
        // Results arriving after reset are discarded without touching the shared provider.
        if (isReset()) {
            return;
        }
        if (data != null) {
            // The provider is updated even while the loader is stopped; only the callback delivery
            // waits for the started state.
            mSendLaterDataProvider.setSendLaterEmails(data);

            if (isStarted()) {
                super.deliverResult(data);
            }
        }
    }

    @Override
    protected void onStartLoading() {
        // No result is cached here, so every start triggers a fresh network fetch.
        forceLoad();
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        onStopLoading();
    }
}
