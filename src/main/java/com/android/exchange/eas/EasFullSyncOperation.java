/*
 * Collects the outbox's message ids first, then handles each message in turn. For each one it runs
 * the smart-send provider, then an EWS CreateItem, then an EWS SendItem built from the draft id
 * and change key that CreateItem left. The result is the count of successful sends, unless the
 * account is missing or refused. The provider is static and shared by every instance, so it has to
 * be set before a sync for it to run.
 */
package com.android.exchange.eas;

import android.content.Context;
import android.database.Cursor;

import com.android.emailcommon.SmartSendProvider;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Mailbox;
import com.android.exchange.ews.EwsCreateItem;
import com.android.exchange.ews.EwsSendItem;
import com.android.exchange.service.ExchangeOperation;
import com.android.mail.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The outgoing half of an Exchange account's sync: every message in its outbox is saved on the
 * server as a draft (EWS CreateItem, carrying the smart-send info) and then sent from there (EWS
 * SendItem), which removes the local copy. The smart-send provider the application sets runs on
 * each message first, so tracking goes into the mail that is sent.
 */
public class EasFullSyncOperation {
    /**
     * Shared by all instances and all accounts; while it is null, which is its starting value, the
     * smart-send step is skipped.
     */
    private static SmartSendProvider<?> sSmartSendProvider;

    private final Context mContext;
    private final long mAccountId;

    public EasFullSyncOperation(final Context context, final long accountId) {
        mContext = context;
        mAccountId = accountId;
    }

    public static void setSmartSendProvider(final SmartSendProvider<?> provider) {
        sSmartSendProvider = provider;
    }

    /**
     * Sends the outbox; the number of messages the server accepted, or a negative result (an
     * unknown account, or the server refusing the account's credentials, which stops the run).
     */
    public int performOperation() {
        // The account is reloaded on every run, so a removed account ends the sync with
        // RESULT_ACCOUNT_ID_INVALID before anything is queried.
        final Account account = Account.restoreAccountWithId(mContext, mAccountId);
        if (account == null) {
            return ExchangeOperation.RESULT_ACCOUNT_ID_INVALID;
        }
        final Mailbox outbox = Mailbox.restoreMailboxOfType(mContext, mAccountId,
                Mailbox.TYPE_OUTBOX);
        // An account without an outbox has nothing to send, so this counts as success with zero
        // messages sent.
        if (outbox == null) {
            return 0;
        }
        // The ids are gathered and the cursor is closed before any network call; each message is
        // then reloaded below, and one removed in the meantime restores as null and is skipped.
        final List<Long> ids = new ArrayList<>();
        try (Cursor c = mContext.getContentResolver().query(EmailContent.Message.CONTENT_URI,
                EmailContent.ID_PROJECTION, "mailboxKey=?",
                new String[] {Long.toString(outbox.mId)}, null)) {
            // The query may return null, which this check treats as an empty outbox;
            // try-with-resources does not call close on a null resource.
            while (c != null && c.moveToNext()) {
                ids.add(c.getLong(EmailContent.ID_PROJECTION_COLUMN));
            }
        }
        int sent = 0;
        for (final long id : ids) {
            final EmailContent.Message message =
                    EmailContent.Message.restoreMessageWithId(mContext, id);
            if (message == null) {
                continue;
            }
            // Runs before CreateItem, so the draft saved on the server already carries the
            // provider's changes.
            if (sSmartSendProvider != null) {
                applySmartSend(sSmartSendProvider, account, message);
            }
            final EwsCreateItem create = new EwsCreateItem(mContext, account, message);
            final int createResult = create.performOperation();
            if (createResult == ExchangeOperation.RESULT_AUTHENTICATION_ERROR) {
                // The server refuses the account: the rest would fail alike, so the sync reports it.
                return createResult;
            }
            // A non-negative result without a draft id still counts as a failure, because SendItem
            // needs that id; this method then leaves the message alone and moves on to the next
            // one.
            if (createResult < ExchangeOperation.RESULT_MIN_OK_RESULT
                    || create.getDraftItemId() == null) {
                LogUtils.w(ExchangeOperation.LOG_TAG, "Saving message %d on server failed: %d",
                        id, createResult);
                continue;
            }
            final int sendResult = new EwsSendItem(mContext, account, create.getDraftItemId(),
                    create.getChangeKey(), message).performOperation();
            // Only successful sends are counted: five messages with one failed CreateItem and one
            // failed SendItem return 3.
            if (sendResult >= ExchangeOperation.RESULT_MIN_OK_RESULT) {
                sent++;
            } else {
                LogUtils.w(ExchangeOperation.LOG_TAG, "Sending message %d failed: %d", id,
                        sendResult);
            }
        }
        return sent;
    }

    /**
     * Generic over T so the data the provider prepared is passed back to that same provider with
     * its own type, which the wildcard field alone could not express.
     */
    private <T> void applySmartSend(final SmartSendProvider<T> provider, final Account account,
            final EmailContent.Message message) {
        final T data = provider.prepareSmartSendData(mContext, message);
        provider.handlePostSmartSend(mContext, message, data, account.getEmailAddress(), null,
                null);
    }
}
