package com.android.email.service;

import android.accounts.Account;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.android.email.mail.Store;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.Mailbox;

/**
 * The mail sync adapter of the accounts whose store runs in this process: sends the outbox,
 * brings the folder list up to date and syncs the inbox through the service of the account's
 * receive protocol.
 */
public class PopImapSyncAdapterService extends Service {
    private static final String TAG = "PopImapSyncAdapterSvc";

    private static final Object sSyncAdapterLock = new Object();
    private static SyncAdapterImpl sSyncAdapter;

    @Override
    public void onCreate() {
        super.onCreate();
        synchronized (sSyncAdapterLock) {
            if (sSyncAdapter == null) {
                sSyncAdapter = new SyncAdapterImpl(getApplicationContext());
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return sSyncAdapter.getSyncAdapterBinder();
    }

    private static class SyncAdapterImpl extends AbstractThreadedSyncAdapter {
        SyncAdapterImpl(Context context) {
            super(context, true /* autoInitialize */);
        }

        @Override
        public void onPerformSync(Account account, Bundle extras, String authority,
                ContentProviderClient provider, SyncResult syncResult) {
            performSync(getContext(), account, syncResult);
        }
    }

    static void performSync(Context context, Account account, SyncResult syncResult) {
        com.android.emailcommon.provider.Account acct =
                com.android.emailcommon.provider.Account.restoreAccountWithAddress(context,
                        account.name);
        if (acct == null) {
            Log.w(TAG, "No mail account for " + account);
            return;
        }
        try {
            EmailServiceStub.sendMailImpl(context, acct.mId);
            Store store = Store.getInstance(acct, context);
            if (store == null) {
                return;
            }
            store.updateFolders();
            Mailbox inbox = Mailbox.restoreMailboxOfType(context, acct.mId, Mailbox.TYPE_INBOX);
            if (inbox == null) {
                return;
            }
            String protocol = acct.getOrCreateHostAuthRecv(context).mProtocol;
            if ("gmail_api".equals(protocol)) {
                GmailApiService.synchronizeMailboxSynchronous(context, acct, inbox, false, true);
            } else if ("office_api".equals(protocol)) {
                Office365ApiService.synchronizeMailboxSynchronous(context, acct, inbox, false);
            }
        } catch (MessagingException e) {
            Log.e(TAG, "Error syncing mail for " + account, e);
            if (e.getExceptionType() == MessagingException.AUTHENTICATION_FAILED) {
                syncResult.stats.numAuthExceptions++;
            } else {
                syncResult.stats.numIoExceptions++;
            }
        }
    }
}
