/*
 * Creates a mail account on a worker thread and reports the result on the main thread. newInstance
 * keeps the settings in plain fields and retains the fragment; onCreate starts the work once,
 * calling createAccount off the main thread. createAccount saves the account, adds an inbox and an
 * outbox, and for the known receive protocols adds a system account with its sync switches. The
 * outcome goes to the activity if it implements Callback, and otherwise to the DataSourceManager
 * singleton.
 */
package com.android.email.activity.setup;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.util.Log;

import com.android.email.R;
import com.android.email.service.EmailServiceUtils;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Mailbox;
import com.calvovik.android.utils.DataSourceManager;

/**
 * A headless fragment that creates a mail account off the main thread: it stores the account
 * with its inbox and outbox, adds the matching system account with the chosen syncs, and then
 * tells its {@link Callback}.
 */
public class AccountCreationFragment extends Fragment {
    /**
     * Used as the log tag, as the worker thread's name and as the prefix of the fragment tag.
     */
    private static final String TAG = "AccountCreationFragment";
    /** Account flag: notify of new mail. */
    private static final int FLAGS_NOTIFY_NEW_MAIL = 1;

    /** Told of the account creation; the account creator implements it. */
    public interface Callback {
        void setAccount(Account account);

        void onAccountCreationFragmentComplete(String emailAddress);

        void destroyAccountCreationFragment(String emailAddress);

        void showCreateAccountErrorDialog();
    }

    private Account mAccount;
    private boolean mSyncEmail;
    private boolean mSyncCalendar;
    private boolean mSyncContacts;
    private boolean mEnableNotifications;
    /**
     * Set once the worker starts, so onCreate running again on this same instance does not create
     * the account twice.
     */
    private boolean mStarted;

    public static AccountCreationFragment newInstance(Account account, boolean syncEmail,
            boolean syncCalendar, boolean syncContacts, boolean enableNotifications) {
        // The settings are kept in fields rather than an arguments Bundle, so a fragment the
        // system recreates from scratch has a null mAccount and onCreate does nothing.
        AccountCreationFragment f = new AccountCreationFragment();
        f.mAccount = account;
        f.mSyncEmail = syncEmail;
        f.mSyncCalendar = syncCalendar;
        f.mSyncContacts = syncContacts;
        f.mEnableNotifications = enableNotifications;
        f.setRetainInstance(true);
        return f;
    }

    /** The tag the fragment of an address is added under. */
    public static String getAccountCreationFragmentTagByEmail(String emailAddress) {
        // The tag is TAG, a colon, then the address, so there is one tag per address being
        // created.
        return TAG + ":" + emailAddress;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mStarted || mAccount == null) {
            return;
        }
        mStarted = true;
        // The worker holds the application context rather than the activity.
        final Context context = getActivity().getApplicationContext();
        // The callback is chosen once on the main thread before the worker starts, and every
        // result goes to it.
        final Callback callback = getCallback();
        // A handler on the main looper makes every callback run on the UI thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean created = createAccount(context, mAccount, mSyncEmail,
                        mSyncCalendar, mSyncContacts, mEnableNotifications);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // On success the account is handed over before completion is reported; on
                        // failure the error dialog is shown and then the fragment is torn down.
                        if (created) {
                            callback.setAccount(mAccount);
                            callback.onAccountCreationFragmentComplete(mAccount.getEmailAddress());
                        } else {
                            callback.showCreateAccountErrorDialog();
                            callback.destroyAccountCreationFragment(mAccount.getEmailAddress());
                        }
                    }
                });
            }
        }, TAG).start();
    }

    private Callback getCallback() {
        Activity activity = getActivity();
        if (activity instanceof Callback) {
            return (Callback) activity;
        }
        return DataSourceManager.getInstance();
    }

    /** The system account type of a receive protocol, or null for one without a type. */
    static String getAccountManagerType(Context context, String protocol) {
        // Any other protocol gets null, and createAccount then stores the account without adding a
        // system account or setting sync.
        if ("gmail_api".equals(protocol)) {
            return context.getString(R.string.account_manager_type_gmail);
        } else if ("office_api".equals(protocol)) {
            return context.getString(R.string.account_manager_type_office_api);
        } else if ("eas".equals(protocol)) {
            return context.getString(R.string.account_manager_type_exchange);
        }
        return null;
    }

    /**
     * Stores the account with an inbox and an outbox (the stores map the server's folders onto
     * these) and adds the system account that sync runs for.
     */
    static boolean createAccount(Context context, Account account, boolean syncEmail,
            boolean syncCalendar, boolean syncContacts, boolean enableNotifications) {
        try {
            if (enableNotifications) {
                // The notify flag is set before the save so it is part of the stored row.
                account.mFlags |= FLAGS_NOTIFY_NEW_MAIL;
            }
            // The mailboxes below are keyed by account.mId, so the account is saved first.
            account.save(context);
            // createMailbox does nothing when a box of that type already exists, so a repeat run
            // does not add duplicate boxes.
            createMailbox(context, account.mId, Mailbox.TYPE_INBOX, "INBOX");
            createMailbox(context, account.mId, Mailbox.TYPE_OUTBOX, "OUTBOX");

            String type = getAccountManagerType(context,
                    account.getOrCreateHostAuthRecv(context).mProtocol);
            if (type == null) {
                return true;
            }
            android.accounts.Account amAccount =
                    new android.accounts.Account(account.getEmailAddress(), type);
            // The system account gets no password and no extras, and the returned result is not
            // checked.
            AccountManager.get(context).addAccountExplicitly(amAccount, null, null);
            // Email sync is marked syncable (1) or not (0) and its automatic sync set to match.
            ContentResolver.setIsSyncable(amAccount, EmailContent.AUTHORITY, syncEmail ? 1 : 0);
            ContentResolver.setSyncAutomatically(amAccount, EmailContent.AUTHORITY, syncEmail);
            // Calendar sync is only turned on when chosen; nothing here turns it off otherwise.
            if (syncCalendar) {
                EmailServiceUtils.enableCalendarSync(context, amAccount);
            }
            ContentResolver.setSyncAutomatically(amAccount, ContactsContract.AUTHORITY,
                    syncContacts);
            return true;
        } catch (RuntimeException e) {
            Log.e(TAG, "Error creating account " + account.getEmailAddress(), e);
            return false;
        }
    }

    private static void createMailbox(Context context, long accountId, int type, String name) {
        if (Mailbox.restoreMailboxOfType(context, accountId, type) != null) {
            return;
        }
        Mailbox mailbox = new Mailbox();
        mailbox.mAccountKey = accountId;
        mailbox.mType = type;
        // The given name serves as both server id and display name, with '/' as the folder
        // delimiter.
        mailbox.mServerId = name;
        mailbox.mDisplayName = name;
        mailbox.mDelimiter = '/';
        mailbox.mFlagVisible = true;
        mailbox.save(context);
    }
}
