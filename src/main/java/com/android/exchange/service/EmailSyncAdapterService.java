/*
 * Hands one process-wide sync adapter to the platform through the service binder. Each sync
 * matches the platform account to the mail account whose e-mail address is its name, sends the
 * outbox, then updates EWS message ids and insights. It reports the result of sending through
 * SyncResult's stats. Only authentication failures and other negative results are counted, so a
 * sync that sent nothing is not an error.
 */
package com.android.exchange.service;

import android.accounts.Account;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.IBinder;

import com.android.email.service.InsightSyncUtils;
import com.android.exchange.eas.EasFullSyncOperation;
import com.android.exchange.utility.EwsMessageIdSyncUtil;
import com.android.mail.utils.LogUtils;

/**
 * The mail sync adapter of Exchange accounts: a sync of the account (as the compose screen asks
 * for once a message is in the outbox) runs EasFullSyncOperation, which sends the outbox, then
 * fetches the EWS ids of the account's messages, by which their insights are then looked up.
 */
public class EmailSyncAdapterService extends Service {
    /**
     * The lock makes sure the adapter is built only once per process, even if onCreate runs more
     * than once; because it is static, every instance of the service binds the same adapter.
     */
    private static final Object sSyncAdapterLock = new Object();
    private static SyncAdapterImpl sSyncAdapter;

    @Override
    public void onCreate() {
        super.onCreate();
        synchronized (sSyncAdapterLock) {
            if (sSyncAdapter == null) {
                // Uses the application context so that the static adapter does not keep this
                // service alive.
                sSyncAdapter = new SyncAdapterImpl(getApplicationContext());
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Depends on onCreate having built the adapter, which the platform guarantees by calling
        // onCreate before onBind.
        return sSyncAdapter.getSyncAdapterBinder();
    }

    private static class SyncAdapterImpl extends AbstractThreadedSyncAdapter {
        SyncAdapterImpl(Context context) {
            // With autoInitialize set, an initialization request marks the account syncable
            // without reaching onPerformSync.
            super(context, true /* autoInitialize */);
        }

        @Override
        public void onPerformSync(Account account, Bundle extras, String authority,
                ContentProviderClient provider, SyncResult syncResult) {
            // Extras, authority and provider are ignored: every sync request does the same full
            // run.
            performSync(getContext(), account, syncResult);
        }
    }

    static void performSync(Context context, Account account, SyncResult syncResult) {
        final com.android.emailcommon.provider.Account acct =
                com.android.emailcommon.provider.Account.restoreAccountWithAddress(context,
                        account.name);
        // A platform account with no matching mail account ends the sync without touching
        // syncResult, so it is reported as a success.
        if (acct == null) {
            LogUtils.w(ExchangeOperation.LOG_TAG, "No mail account for %s", account);
            return;
        }
        // Sending comes first and its result is held until the end, so the id download and the
        // insight sync below run whatever the outcome of sending.
        final int result = new EasFullSyncOperation(context, acct.mId).performOperation();
        // The synced messages get their EWS ids (by their MIME ids) from the backend.
        EwsMessageIdSyncUtil.downloadEwsMessageIds(context, acct);
        InsightSyncUtils.synchronizeInsights(context, acct);
        // The authentication case is tested first because it is also negative and would otherwise
        // count as an I/O error: -7 adds to numAuthExceptions, -4 to numIoExceptions.
        if (result == ExchangeOperation.RESULT_AUTHENTICATION_ERROR) {
            syncResult.stats.numAuthExceptions++;
        } else if (result < ExchangeOperation.RESULT_MIN_OK_RESULT) {
            syncResult.stats.numIoExceptions++;
        }
    }
}
