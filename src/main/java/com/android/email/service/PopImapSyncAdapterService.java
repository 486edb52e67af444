/*
 * Runs one mail sync pass for a system account. The framework binds to this service and gets the
 * binder of a single shared adapter, and each sync request then reaches performSync on that
 * adapter's worker thread. performSync finds the mail account, sends pending mail, refreshes
 * folders, picks a mailbox from the extras and hands it to the receive protocol's service, either
 * as a search or as a sync. Messaging and I/O failures are not thrown back to the caller; they are
 * counted in the SyncResult stats, with auth failures kept apart from I/O errors.
 */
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
import com.android.emailcommon.service.SearchParams;

import java.io.IOException;

/**
 * The mail sync adapter of the accounts whose store runs in this process: sends the outbox,
 * brings the folder list up to date and syncs the inbox through the service of the account's
 * receive protocol. The sync extras may name another mailbox ({@link Mailbox#SYNC_EXTRA_MAILBOX_ID}),
 * ask for older mail than it holds ({@link Mailbox#SYNC_EXTRA_LOAD_MORE}) or carry the text of a
 * server search whose hits go into that mailbox ({@link Mailbox#SYNC_EXTRA_SEARCH}).
 */
public class PopImapSyncAdapterService extends Service {
    private static final String TAG = "PopImapSyncAdapterSvc";

    /**
     * Guards the lazy creation of the static adapter, so repeated onCreate calls reuse one
     * instance.
     */
    private static final Object sSyncAdapterLock = new Object();
    private static SyncAdapterImpl sSyncAdapter;

    @Override
    public void onCreate() {
        super.onCreate();
        synchronized (sSyncAdapterLock) {
            if (sSyncAdapter == null) {
                // The application context is passed rather than the service, so the static adapter
                // never holds a service instance that may be destroyed.
                sSyncAdapter = new SyncAdapterImpl(getApplicationContext());
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Depends on onCreate having run first, which the service lifecycle ensures before onBind;
        // every binding gets the same adapter binder.
        return sSyncAdapter.getSyncAdapterBinder();
    }

    private static class SyncAdapterImpl extends AbstractThreadedSyncAdapter {
        SyncAdapterImpl(Context context) {
            super(context, true /* autoInitialize */);
        }

        @Override
        public void onPerformSync(Account account, Bundle extras, String authority,
                ContentProviderClient provider, SyncResult syncResult) {
            // Authority and provider are unused; all the work is in the static performSync, which
            // needs only a context.
            performSync(getContext(), account, extras, syncResult);
        }
    }

    static void performSync(Context context, Account account, SyncResult syncResult) {
        // Bundle.EMPTY leaves every extra absent: the mailbox id defaults to -1 and selects the
        // inbox, load-more is false and search is null, so this is a plain inbox sync followed by
        // the insights sync.
        performSync(context, account, Bundle.EMPTY, syncResult);
    }

    static void performSync(Context context, Account account, Bundle extras, SyncResult syncResult) {
        // The system account's name is matched as the email address; with no match the sync ends
        // without counting anything in the stats.
        com.android.emailcommon.provider.Account acct =
                com.android.emailcommon.provider.Account.restoreAccountWithAddress(context,
                        account.name);
        if (acct == null) {
            Log.w(TAG, "No mail account for " + account);
            return;
        }
        try {
            // Pending mail is sent before the store is looked up, so it still goes out when
            // Store.getInstance returns null.
            EmailServiceStub.sendMailImpl(context, acct.mId);
            Store store = Store.getInstance(acct, context);
            if (store == null) {
                return;
            }
            store.updateFolders();
            // Any negative id, including the -1 default when the key is absent, means the inbox;
            // for example, an id of 42 restores mailbox 42 directly.
            long mailboxId = extras.getLong(Mailbox.SYNC_EXTRA_MAILBOX_ID, -1);
            Mailbox mailbox = mailboxId < 0
                    ? Mailbox.restoreMailboxOfType(context, acct.mId, Mailbox.TYPE_INBOX)
                    : Mailbox.restoreMailboxWithId(context, mailboxId);
            if (mailbox == null) {
                return;
            }
            // Absent keys give false and null respectively.
            boolean loadMore = extras.getBoolean(Mailbox.SYNC_EXTRA_LOAD_MORE);
            String search = extras.getString(Mailbox.SYNC_EXTRA_SEARCH);
            SearchParams params = new SearchParams(mailbox.mId, search);
            String protocol = acct.getOrCreateHostAuthRecv(context).mProtocol;
            // A search string takes precedence: the mailbox is searched rather than synced, and
            // loadMore is not used. Protocols other than these two fall through without a mailbox
            // sync here.
            if ("gmail_api".equals(protocol) && search != null) {
                GmailApiService.doSearch(context, acct.mId, mailbox.mId, params);
            } else if ("gmail_api".equals(protocol)) {
                GmailApiService.synchronizeMailboxSynchronous(context, acct, mailbox, loadMore, true);
            } else if ("office_api".equals(protocol) && search != null) {
                Office365ApiService.doSearch(context, acct.mId, mailbox.mId, params);
            } else if ("office_api".equals(protocol)) {
                Office365ApiService.synchronizeMailboxSynchronous(context, acct, mailbox, loadMore);
            }
            // Insights sync only on non-search passes, including the plain sync from the
            // two-argument overload.
            if (search == null) {
                InsightSyncUtils.synchronizeInsights(context, acct);
            }
        } catch (MessagingException e) {
            Log.e(TAG, "Error syncing mail for " + account, e);
            // Auth failures go to their own counter; every other MessagingException is counted as
            // an I/O error.
            if (e.getExceptionType() == MessagingException.AUTHENTICATION_FAILED) {
                syncResult.stats.numAuthExceptions++;
            } else {
                syncResult.stats.numIoExceptions++;
            }
        } catch (IOException e) {
            // The message says searching, but any IOException from the try block lands here and is
            // counted as an I/O error.
            Log.e(TAG, "Error searching mail for " + account, e);
            syncResult.stats.numIoExceptions++;
        }
    }
}
