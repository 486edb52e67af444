/*
 * Keeps the app's local email accounts in step with the data sources listed by the server. start()
 * registers a local broadcast receiver and two loaders: a data-source broadcast runs doSync, which
 * reloads the account list; the first account load after that starts the data-source load, and its
 * result drives account creation, updates and deletion, the organization check, the
 * needs-attention messages and calendar sync. New accounts are handed to an
 * AccountCreationFragment, and Exchange accounts with no password are parked in mNeedPassword
 * until that fragment reports completion. Every loader this class registers itself on reports back
 * to onLoadComplete, which switches on the loader id. The class also hands out fresh OAuth tokens,
 * caches passwords, and runs a separate load chain that invalidates Salesforce caches.
 */
package com.calvovik.android.utils;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.AsyncTaskLoader;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.util.Pair;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.email.activity.setup.AccountCreationFragment;
import com.android.email.activity.setup.RIQAccountServerSettingsActivity;
import com.android.email.mail.internet.RIQOAuthAuthenticator;
import com.android.email.service.EmailServiceUtils;
import com.android.emailcommon.mail.AuthenticationFailedException;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.Credential;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.HostAuth;
import com.android.mail.content.ObjectCursor;
import com.android.mail.content.ObjectCursorLoader;
import com.android.mail.preferences.FolderPreferences;
import com.android.mail.providers.Account;
import com.android.mail.providers.MailAppProvider;
import com.android.mail.providers.UIProvider;
import com.android.mail.utils.LogUtils;
import com.calvovik.android.R;
import com.calvovik.android.auth.AuthenticatorActivity;
import com.calvovik.android.auth.PasswordCache;
import com.calvovik.android.auth.RIQAccount;
import com.calvovik.android.crm.MainActivity;
import com.calvovik.android.crm.prefs.DataSourceConnectionStatus;
import com.calvovik.android.crm.prefs.RIQDefaultSharedPreferences;
import com.calvovik.android.data.model.DataSource;
import com.calvovik.android.data.network.retrofit.IQHttpException;
import com.calvovik.android.data.network.retrofit.NetworkApi;
import com.calvovik.android.data.network.retrofit.serviceInterface.DataSourceApiService;
import com.calvovik.android.data.network.retrofit.serviceInterface.SalesforceApiService;
import com.calvovik.android.data.providers.DataSources;
import com.calvovik.android.data.util.NotificationChannelUtil;
import com.calvovik.dto.client.AbstractDTO;
import com.calvovik.dto.client.DataSourceDTO;
import com.calvovik.dto.client.UserCredentialDTO;
import com.calvovik.tracking.TrackingClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Watches for changes in data sources (connections) and updates the state of the app accordingly,
 * by adding and removing email accounts, etc...
 */

public class DataSourceManager implements Loader.OnLoadCompleteListener, AccountCreationFragment.Callback, RIQOAuthAuthenticator.TokenProvider, PasswordCache {
    /**
     * Loader ids passed to registerListener, which onLoadComplete switches on to tell which load
     * finished. requestCalendarSync and requestFolderRefresh also use EVENT_LOAD_ACCOUNT, but with
     * their own anonymous listeners, so their results never reach this class's switch.
     */
    private static final int EVENT_LOAD_ACCOUNT = 0;
    private static final int EVENT_LOAD_DATA_SOURCES = 1;
    private static final int EVENT_INVALIDATE_CACHES = 2;
    private static final int EVENT_INVALIDATE_CACHES_DONE = 3;
    private static final int EVENT_LOAD_FOLDER_PREFERENCES = 4;

    /**
     * The one shared instance, created lazily by getInstance and kept for the life of the process.
     */
    private static DataSourceManager sInstance;

    /**
     * True from start() until stop(); it keeps the receiver and loaders from being registered
     * twice when start() is called again.
     */
    private boolean mStarted = false;

    /**
     * Snapshot of the local mail accounts from the last account load. Null means no load has
     * finished since the last doSync, and updateEmailAccounts and enableCalendarSync return early
     * on null. accountWithEMailExists iterates it directly, so it may only be called once this is
     * set.
     */
    private Account[] mEmailAccounts = null;

    /** Map from EMail address to local Account and UserCredential ID. */
    private final Map<String, Pair<com.android.emailcommon.provider.Account, String>> mNeedPassword = new HashMap<>();
    /**
     * Set when a data-source pass could not run (accounts not yet loaded, or the activity could
     * not take fragment changes), and by removeAllAccounts. A later start() on a started manager
     * then runs doSync. Within this class only setNeedSync can set it back to false.
     */
    private boolean mNeedSync = false;
    /**
     * Passwords keyed by email address, filled by cachePassword. addEMailAccount uses an entry to
     * build an Exchange account that is ready at once, and updateEmailAccounts uses one to skip
     * the password prompt for that address.
     */
    private final HashMap<String, String> mPasswordCache = new HashMap<>();
    /**
     * The "no mail accounts" state from the last pass. It is compared with the new state so the
     * listener hears only about a change.
     */
    private boolean mNoMailAccounts = false;
    /**
     * Recomputed on every updateEmailAccounts pass: true only if some non-attention data source in
     * that pass was a Google mail source.
     */
    private boolean mHasGmailAccount;
    private MainActivity mActivity;
    private Context mAppContext;
    private EMailAccountManagerListener mListener;

    /**
     * Exchange ActiveSync protocol versions passed through as given; sanitizeExchangeVersion maps
     * any other value to "12.0".
     */
    private static List<String> sSupportedEasVersions = Arrays.asList(
            "12.0",
            "12.1",
            "14.0",
            "14.1"
    );
    /**
     * Created on the first EVENT_INVALIDATE_CACHES result and reused for every later invalidation.
     */
    private InvalidateCachesLoader mInvalidateCachesLoader;
    /**
     * Created on the first call to invalidateDataSourceCaches. It selects only ACTIVE Salesforce
     * sources whose inbox is not disabled.
     */
    private CursorLoader mLoadDataSourcesForInvalidatingCacheLoader;
    /**
     * Replaced with a new loader on every loadFolderPreferences call, so it always refers to the
     * loader of the latest data-source pass.
     */
    private FolderPreferenceLoader mFolderPreferenceLoader;

    /**
     * Receives the flips of the no-account state computed in updateEmailAccounts. Each callback
     * fires only when the state actually changes, never twice in a row for the same state.
     */
    public interface EMailAccountManagerListener {
        void onEnterNoAccountMode();
        void onExitNoAccountMode();
    }

    /**
     * Private so that getInstance is the only way to get a manager.
     */
    private DataSourceManager() {
    }

    /**
     * Synchronized so two threads making the first call cannot each create an instance.
     */
    public static synchronized DataSourceManager getInstance() {
        if (sInstance == null) {
            sInstance = new DataSourceManager();
        }

        return sInstance;
    }

    /**
     * Obtained in start() and used again in stop() to unregister the same receiver.
     */
    private LocalBroadcastManager mLocalBroadcastManager;

    /**
     * Takes effect on the next start() call, which runs doSync if the manager is already started
     * and this flag is true.
     */
    public void setNeedSync(boolean needSync) {
        mNeedSync = needSync;
    }

    /**
     * Every call rebinds the activity and application context, so a recreated MainActivity
     * replaces the old one. A repeat call on a started manager only syncs, and only when mNeedSync
     * is set. The full setup runs once per start/stop cycle. stop() needs this setup first,
     * because it uses the loaders and receiver created here.
     */
    public void start(MainActivity activity) {
        mActivity = activity;
        mAppContext = mActivity.getApplicationContext();
        // Sync before the started check, because a repeat call returns right after it and would
        // never reach a sync otherwise.
        if (mStarted && mNeedSync) {
            doSync();
        }
        if ((mStarted)) {
            return;
        }

        mStarted = true;
        Context appContext = mActivity.getApplicationContext();
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(appContext);
        // Any broadcast matching the data-source intent filter starts the chain doSync, then the
        // account load, then the data-source load.
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                doSync();
            }
        };
        mLocalBroadcastManager.registerReceiver(mBroadcastReceiver, DataSources.getBroadcastIntentFilter());

        // Loads the accounts from the mail provider with includeUnsynced set to true. Results
        // arrive in onLoadComplete as EVENT_LOAD_ACCOUNT.
        mAccountObjectCursorLoader = new ObjectCursorLoader<>(appContext,
                MailAppProvider.getAccountsUri().buildUpon().appendQueryParameter("includeUnsynced", "true").build(),
                UIProvider.ACCOUNTS_PROJECTION, Account.FACTORY);
        mAccountObjectCursorLoader.registerListener(EVENT_LOAD_ACCOUNT, this);

        // The nine selection arguments bind in order: five statuses for the status IN clause, then
        // four source URIs for the uri IN clause. Salesforce sources are loaded too, so
        // sanityCheckOrganization and updateNeedsAttentionStatus can see them, although
        // updateEmailAccounts skips them.
        mDataSourcesLoader = new CursorLoader(appContext, DataSources.CONTENT_URI,
                null, "status IN (?,?,?,?,?) AND uri IN (?,?,?,?) AND disable_inbox = 0", new String[]{"ACTIVE", "PROCESSING", "INITIALIZING", "PENDING", "NEEDSATTENTION", "com.calvovik.data.email.google", "com.calvovik.data.exchange.ews", "com.calvovik.data.salesforce", "com.calvovik.data.office365"},
                null);
        mDataSourcesLoader.registerListener(EVENT_LOAD_DATA_SOURCES, this);
        // The refreshed data sources come back as the broadcast above, which loads the accounts.
        DataSources.refreshData(appContext);
    }

    /**
     * The listener set here receives the boolean outcome of invalidateDataSourceCaches through
     * EVENT_INVALIDATE_CACHES_DONE.
     */
    public void setInvalidateCacheListenerListener(InvalidateCacheListener invalidateCacheListener) {
        mInvalidateCacheListener = invalidateCacheListener;
    }

    /**
     * Clearing mEmailAccounts makes the next account result count as a first load in
     * setEmailAccounts, which then restarts the data-source load. Resetting before startLoading
     * drops any cursor the loader still holds, so it queries again instead of handing back old
     * rows.
     */
    private void doSync() {
        mEmailAccounts = null;
        mAccountObjectCursorLoader.reset();
        mAccountObjectCursorLoader.startLoading();
    }

    /**
     * Only the two main loaders and the receiver are torn down. Cached passwords, the account
     * snapshot and pending password prompts stay for the next start().
     */
    public void stop() {
        mDataSourcesLoader.reset();
        mAccountObjectCursorLoader.reset();
        mLocalBroadcastManager.unregisterReceiver(mBroadcastReceiver);
        mActivity = null;
        mStarted = false;
    }

    /**
     * Reconciles local accounts with one data-source result. Example: with local accounts A
     * (Google) and B, and sources A and a new Exchange C with no password, the count starts at 2.
     * A is matched and updated in place, so the count stays 2. C is pending a password (count 1)
     * and is then created (count 2). B is unmatched and deleted (count 1). The result: not in
     * no-account mode, and the list is reloaded.
     */
    private void updateEmailAccounts(List<DataSource> dataSources) {
        // Nothing to compare against yet. The pass is deferred, and the flag makes the next
        // start() sync again.
        if (mEmailAccounts == null) {
            mNeedSync = true;
            return;
        }

        int numExistingAccounts = mEmailAccounts.length;

        // Creating accounts commits fragment transactions on mActivity, so the pass is deferred
        // whenever the activity is gone or cannot take fragment changes.
        if (mActivity == null || !mActivity.isSafeToModifyFragments()) {
            mNeedSync = true;
            return;
        }

        boolean reloadEmailAccounts = false;
        Set<String> needExchangePasswordIds = new HashSet<>();

        // Build a list of all account records we have
        List<Account> allEMailAccounts = new ArrayList<>();
        if (mEmailAccounts != null) {
            allEMailAccounts.addAll(Arrays.asList(mEmailAccounts));
        }

        mHasGmailAccount = false;

        // Go through all the data sources
        List<String> emailAddressesFromServer = new ArrayList<>();
        if (dataSources != null && dataSources.size() > 0) {
            for (DataSource dataSource : dataSources) {
                // Only deal with email data sources
                if (!(dataSource.getUri().equals("com.calvovik.data.email.google") || dataSource.getUri().equals("com.calvovik.data.exchange.ews") || dataSource.getUri().equals("com.calvovik.data.office365"))) {
                    continue;
                }

                // Keep track of which emails we got from the server, and keep their local accounts
                String emailAddress = dataSource.getPropertyValue("email");
                // Collected before the NEEDSATTENTION check, so sources needing attention still
                // get notification channels from loadFolderPreferences.
                emailAddressesFromServer.add(emailAddress);
                // The match is removed from the delete list before the NEEDSATTENTION skip, so an
                // account whose source needs attention is kept but is neither updated nor counted
                // again.
                Account accountToRemove = accountWithEMailExists(emailAddress);
                if (accountToRemove != null) {
                    allEMailAccounts.remove(accountToRemove);
                }

                if (dataSource.getStatus() == DataSourceDTO.DataSourceStatus.NEEDSATTENTION) {
                    continue;
                }

                // If we know about it, but it's not set up...
                if ("com.calvovik.data.exchange.ews".equals(dataSource.getUri()) && !dataSource.isSetupComplete() && !mPasswordCache.containsKey(emailAddress)) {
                    // ...and it has no password, prompt the user...
                    needExchangePasswordIds.add(dataSource.getId());

                    // ...and don't count the account
                    --numExistingAccounts;
                }

                // Look up the email address and create / update the account
                if (updateOrCreateEMailAccount(dataSource)) {
                    // A true return means a new local account is being built, either fresh or
                    // after a protocol change, so it is counted and the list must be reloaded.
                    ++numExistingAccounts;
                    reloadEmailAccounts = true;
                }
                if ("com.calvovik.data.email.google".equals(dataSource.getUri())) {
                    mHasGmailAccount = true;
                }
            }
        }

        // Uses every email source address from this pass, so notification channels follow the
        // server's list rather than the local accounts.
        loadFolderPreferences(emailAddressesFromServer);

        // Remove accounts that don't match ones the server told us about
        for (Account account : allEMailAccounts) {
            // Virtual accounts are never deleted here, even when no data source
            // matches them. removeAllAccounts applies the same skip.
            if (!account.supportsCapability(UIProvider.AccountCapabilities.VIRTUAL_ACCOUNT)) {
                // Deletion runs against mActivity, which the earlier check guarantees is non-null
                // here.
                deleteMailAccount(account);
                --numExistingAccounts;
                reloadEmailAccounts = true;
            }
        }

        // Deletions and pending Exchange accounts can take the count to zero or below. Either case
        // means no usable mail account.
        final boolean hasNoMailAccounts = numExistingAccounts <= 0;
        if (mListener != null) {
            // Each branch stores the new state before calling the listener, so a listener that
            // reads hasNoMailAccounts sees the new value.
            if (mNoMailAccounts && !hasNoMailAccounts) {
                mNoMailAccounts = hasNoMailAccounts;
                mListener.onExitNoAccountMode();
            } else if (!mNoMailAccounts && hasNoMailAccounts) {
                mNoMailAccounts = hasNoMailAccounts;
                mListener.onEnterNoAccountMode();
            }
        }
        // Stored here as well, so the state stays current even when no listener is set.
        mNoMailAccounts = hasNoMailAccounts;

        // Record which Exchange data sources still need a password
        DataSourceConnectionStatus.noExchangePasswordSet(needExchangePasswordIds);

        // Only creations or deletions change the list the activity shows; in-place updates do not
        // trigger a reload.
        if (reloadEmailAccounts) {
            mActivity.reloadEMailAccountList();
        }
    }

    /**
     * Each call builds and starts a fresh loader with mActivity as its context. Its result arrives
     * as EVENT_LOAD_FOLDER_PREFERENCES, a map keyed by the same email addresses.
     */
    private void loadFolderPreferences(List<String> emails) {
        mFolderPreferenceLoader = new FolderPreferenceLoader(mActivity, emails);
        mFolderPreferenceLoader.registerListener(EVENT_LOAD_FOLDER_PREFERENCES, this);
        mFolderPreferenceLoader.startLoading();
    }

    private void deleteMailAccount(Account account) {
        deleteMailAccount(mActivity, account);
    }

    /**
     * Removes the notification channel group for the address, then the system AccountManager
     * account, then the email provider row whose _id is the last path segment of the account URI.
     * It takes a context so that removeAllAccounts works without mActivity.
     */
    private void deleteMailAccount(Context activityContext, Account account) {
        NotificationChannelUtil.deleteNotificationChannelGroup(
                mAppContext, account.getEmailAddress());
        AccountManager.get(activityContext.getApplicationContext())
                .removeAccountExplicitly(account.getAccountManagerAccount());
        activityContext.getContentResolver().delete(com.android.emailcommon.provider.Account.CONTENT_URI, "_id = ?", new String[]{account.uri.getLastPathSegment()});
    }

    /**
     * Example: "14.1" is returned unchanged, while "16.0" or null gives "12.0", because contains
     * finds neither in the list.
     */
    private String sanitizeExchangeVersion(String version) {
        return sSupportedEasVersions.contains(version) ? version : "12.0";
    }

    /**
     * Examples: ("Ann", "Lee") gives "Ann Lee", (null, "Lee") gives "Lee", ("Ann", "") gives
     * "Ann", and two empty values give "".
     */
    private String getFullName(String firstName, String lastName) {
        if (TextUtils.isEmpty(firstName)) {
            if (TextUtils.isEmpty(lastName)) {
                return "";
            }
            return lastName;
        }

        if (TextUtils.isEmpty(lastName)) {
            if (TextUtils.isEmpty(firstName)) {
                return "";
            }
            return firstName;
        }

        return firstName + " " + lastName;
    }

    /**
     * Returns true only when a new local account is started, either because none exists for the
     * address or because the receive protocol no longer matches. In-place updates of Google and
     * Office 365 API accounts return false. Existing Exchange EWS accounts, and Office 365
     * accounts on EAS, are left untouched and also return false.
     */
    private boolean updateOrCreateEMailAccount(DataSource dataSource) {
        String id = dataSource.getId();
        String email = dataSource.getPropertyValue("email");
        String displayName = dataSource.getDisplayName();
        String firstName = dataSource.getPropertyValue("firstname");
        String lastName = dataSource.getPropertyValue("lastname");
        String accessToken = dataSource.getAccessToken();
        long accessTokenExpiration = dataSource.getAccessTokenExpiration();
        String uri = dataSource.getUri();

        // An account with mId -1 is treated the same as no stored account.
        com.android.emailcommon.provider.Account account = com.android.emailcommon.provider.Account.restoreAccountWithAddress(mActivity.getApplicationContext(), email);
        if (account == null || account.mId == -1) {
            // This is a net new account
            addEMailAccount(dataSource);
            return true;
        }

        boolean isGmail = "com.calvovik.data.email.google".equals(uri);
        boolean isOffice365 = "com.calvovik.data.office365".equals(uri);
        if (!isGmail && !isOffice365) {
            // Only Gmail and Office 365 accounts get updated here
            return false;
        }

        // A Google account whose receive protocol is not gmail_api is deleted and rebuilt from the
        // data source rather than patched.
        if (isGmail && !"gmail_api".equals(account.getOrCreateHostAuthRecv(mAppContext).mProtocol)) {
            // Changed protocols, so delete the existing account and create a new one
            deleteMailAccount(accountWithEMailExists(email));
            addEMailAccount(dataSource);
            return true;
        }

        if (isOffice365) {
            // The receive protocol must match the Office 365 API preference. Example: the
            // preference is turned on while the account still uses "eas", so "office_api" does not
            // equal "eas" and the account is deleted and rebuilt.
            String protocol = RIQDefaultSharedPreferences.getInstance(mAppContext).isOffice365ApiEnabled(mActivity)
                    ? "office_api" : "eas";
            if (!protocol.equals(account.getOrCreateHostAuthRecv(mAppContext).mProtocol)) {
                // Changed protocols, so delete the existing account and create a new one
                deleteMailAccount(accountWithEMailExists(email));
                addEMailAccount(dataSource);
                return true;
            } else if (TextUtils.equals(protocol, "eas")) {
                /* Nothing to do here, DataSourceManager doesn't persist tokens for EAS datasources
                 in the email app database.
                 */
                return false;
            }
        }

        // We need to update the name on the existing email account
        account.setDisplayName(displayName);
        // Name, sender name and signature are refreshed on every pass, so changes on the server
        // side reach the existing account.
        account.setSenderName(getFullName(firstName, lastName));
        account.setSignature(RIQAccount.getEMailSignature(mActivity.getApplicationContext()));

        // Set up or update the receive credentials
        HostAuth hostAuthRecv = account.getOrCreateHostAuthRecv(mActivity.getApplicationContext());
        if (isGmail) {
            hostAuthRecv.setConnection(
                    "gmail_api",
                    "www.googleapis.com",
                    443, 1, null);
        } else {
            // Office 365 API
            hostAuthRecv.setConnection(
                    "office_api",
                    "outlook.office.com",
                    443, 1, null);
        }
        hostAuthRecv.setLogin(email, null);

        Credential credentialRecv = hostAuthRecv.getOrCreateCredential(mActivity.getApplicationContext());
        credentialRecv.mProviderId = "CalvoVik";
        credentialRecv.mAccessToken = accessToken;
        credentialRecv.mRefreshToken = id;
        credentialRecv.mExpiration = accessTokenExpiration;
        // Each credential is written before its HostAuth, and both HostAuths before the account
        // itself at the end.
        credentialRecv.update(mActivity.getApplicationContext(), credentialRecv.toContentValues());
        hostAuthRecv.update(mActivity.getApplicationContext(), hostAuthRecv.toContentValues());

        // Set up or update the send credentials
        HostAuth hostAuthSend = account.getOrCreateHostAuthSend(mActivity.getApplicationContext());
        if (isGmail) {
            hostAuthSend.setConnection(
                    "riqgmail",
                    "www.googleapis.com",
                    443, 1, null);
        } else {
            // Office 365 API
            hostAuthSend.setConnection(
                    "riqoffice",
                    "outlook.office.com",
                    443, 1, null);
        }
        hostAuthSend.setLogin(email, null);

        Credential credentialSend = hostAuthSend.getOrCreateCredential(mActivity.getApplicationContext());
        credentialSend.mProviderId = "CalvoVik";
        credentialSend.mAccessToken = accessToken;
        credentialSend.mRefreshToken = id;
        credentialSend.mExpiration = accessTokenExpiration;
        credentialSend.update(mActivity.getApplicationContext(), credentialSend.toContentValues());
        hostAuthSend.update(mActivity.getApplicationContext(), hostAuthSend.toContentValues());

        account.update(mActivity.getApplicationContext(), account.toContentValues());

        return false;
    }

    /**
     * Builds an unsaved account for the source type, then adds a headless AccountCreationFragment
     * tagged by email address to do the creation. Completion comes back through
     * onAccountCreationFragmentComplete. An unsupported URI returns before any fragment is added.
     */
    private void addEMailAccount(DataSource dataSource) {
        String id = dataSource.getId();
        String email = dataSource.getPropertyValue("email");
        String displayName = dataSource.getDisplayName();
        String firstName = dataSource.getPropertyValue("firstname");
        String lastName = dataSource.getPropertyValue("lastname");
        String accessToken = dataSource.getAccessToken();
        long accessTokenExpiration = dataSource.getAccessTokenExpiration();
        String uri = dataSource.getUri();
        String exchangeVersion = dataSource.getExchangeVersion();
        String easUri = dataSource.getHostRecv();
        String username = dataSource.getPropertyValue("username");
        // The username is used only as the Exchange login, so for Google and Office 365 API
        // accounts this fallback has no effect.
        if (TextUtils.isEmpty(username)) {
            // If the username isn't set, default it to the email address
            username = email;
        }

        com.android.emailcommon.provider.Account account;

        // Build the account record based off of the data source type
        if ("com.calvovik.data.email.google".equals(uri)) {
            account = buildGmailAccount(id, email, displayName, firstName, lastName, accessToken, accessTokenExpiration);
        } else if ("com.calvovik.data.exchange.ews".equals(uri)) {
            // The server doesn't know the password, so we need to prompt the user for it...
            if (!TextUtils.isEmpty(mPasswordCache.get(email))) {
                // Unless we have the password cached already
                account = buildEasAccount(email, displayName, firstName, lastName, exchangeVersion, username, easUri, mPasswordCache.get(email), null, null, -1);
                DataSources.setAccountConfigurationComplete(mAppContext, id, email, true);
            } else {
                // Need password. The account will be attached later.
                account = buildEasAccount(email, displayName, firstName, lastName, exchangeVersion, username, easUri, "", null, null, -1);
                DataSources.setAccountConfigurationComplete(mAppContext, id, email, false);
                // Locks the same map that onAccountCreationFragmentComplete locks while reading
                // and removing entries.
                synchronized (mNeedPassword) {
                    mNeedPassword.put(email, Pair.create(account, id));
                }
            }
        } else if ("com.calvovik.data.office365".equals(uri)) {
            // The preference picks the client. The EAS path passes no password and instead carries
            // the access token, data source id and expiration into the credential.
            if (RIQDefaultSharedPreferences.getInstance(mAppContext).isOffice365ApiEnabled(mActivity)) {
                // Using API based Office365 client
                account = buildOffice365Account(id, email, displayName, firstName, lastName, accessToken, accessTokenExpiration);
            } else {
                // An Office 365 account on EAS uses the server-supplied Exchange version and host,
                // just as an Exchange EWS source does.
                account = buildEasAccount(email, displayName, firstName, lastName, exchangeVersion, username, easUri, null, accessToken, id, accessTokenExpiration);
            }
        } else {
            // Unsupported data source type
            return;
        }

        // Let's create the account
        AccountCreationFragment accountCreationFragmentByEmail = AccountCreationFragment.newInstance(
                account,
                true,

                // Automatically enable the calendar in the very few instances that we have permission
                ("com.calvovik.data.email.google".equals(uri) || "com.calvovik.data.exchange.ews".equals(uri) || "com.calvovik.data.office365".equals(uri)) &&
                        ContextCompat.checkSelfPermission(mAppContext, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(mAppContext, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED,
                false,
                true);
        // Safe to commit here only because updateEmailAccounts has already checked that mActivity
        // exists and can take fragment changes.
        FragmentTransaction ft = mActivity.getFragmentManager().beginTransaction();
        ft.add(accountCreationFragmentByEmail, AccountCreationFragment.getAccountCreationFragmentTagByEmail(account.getEmailAddress()));
        ft.commit();
    }

    /**
     * Returns an account object that nothing here writes to the provider. A credential is created
     * only when an access token is given, so the password-based Exchange path has none. A null or
     * empty password leaves the login without a usable secret until the user enters one.
     */
    private com.android.emailcommon.provider.Account buildEasAccount(String email, String displayName, String firstName, String lastName, String exchangeVersion, String username, String easUri, String password, String accessToken, String id, long accessTokenExpiration) {
        com.android.emailcommon.provider.Account account;
        account = new com.android.emailcommon.provider.Account();
        account.setEmailAddress(email);
        account.setDisplayName(displayName);
        account.setSenderName(getFullName(firstName, lastName));

        // Default Push to 13 minutes.
        account.setPingDuration(13 * 60); // 13 min ping

        // The server gives us the EAS version that works with the account
        account.mProtocolVersion = sanitizeExchangeVersion(exchangeVersion);

        // Set up the incoming credentials. If the host auth is null, this will create it.
        HostAuth hostAuthRecv = account.getOrCreateHostAuthRecv(mActivity.getApplicationContext());

        // The server-supplied host is used as given, on port 443.
        hostAuthRecv.setConnection("eas", easUri, 443, 1, null);

        // If we have OAuth information, cache it in the HostAuth as well.
        if (!TextUtils.isEmpty(accessToken)) {
            Credential credentialRecv = hostAuthRecv.getOrCreateCredential(mActivity.getApplicationContext());
            credentialRecv.mProviderId = "CalvoVik";
            credentialRecv.mAccessToken = accessToken;
            credentialRecv.mRefreshToken = id;
            credentialRecv.mExpiration = accessTokenExpiration;
        }

        // The login is set after the credential, so the token-based path keeps both the username
        // and the cached credential.
        hostAuthRecv.setLogin(username, password);

        // Set up default user-tunable configuration settings.
        account.setSyncInterval(12 * 60);
        account.setSyncLookback(3); // Sync 3 days of email
        account.setSignature(RIQAccount.getEMailSignature(mActivity.getApplicationContext()));
        return account;
    }

    /**
     * Both directions use the same token, expiration and data source id, with gmail_api for
     * receiving and riqgmail for sending. The account is returned unsaved.
     */
    private com.android.emailcommon.provider.Account buildGmailAccount(String id, String email, String displayName, String firstName, String lastName, String accessToken, long accessTokenExpiration) {
        com.android.emailcommon.provider.Account account;// Gmail requires OAuth
        account = new com.android.emailcommon.provider.Account();
        account.setEmailAddress(email);
        account.setDisplayName(displayName);
        account.setSenderName(getFullName(firstName, lastName));

        // REST client information
        HostAuth hostAuthRecv = account.getOrCreateHostAuthRecv(mActivity.getApplicationContext());
        hostAuthRecv.setConnection(
                "gmail_api",
                "www.googleapis.com",
                443, 1, null);
        hostAuthRecv.setLogin(email, null);

        Credential credentialRecv = hostAuthRecv.getOrCreateCredential(mActivity.getApplicationContext());
        credentialRecv.mProviderId = "CalvoVik";
        credentialRecv.mAccessToken = accessToken;
        credentialRecv.mRefreshToken = id;
        credentialRecv.mExpiration = accessTokenExpiration;

        // Send client information
        HostAuth hostAuthSend = account.getOrCreateHostAuthSend(mActivity.getApplicationContext());
        hostAuthSend.setConnection(
                "riqgmail",
                "www.googleapis.com",
                443, 1, null);
        hostAuthSend.setLogin(email, null);

        Credential credentialSend = hostAuthSend.getOrCreateCredential(mActivity.getApplicationContext());
        credentialSend.mProviderId = "CalvoVik";
        credentialSend.mAccessToken = accessToken;
        credentialSend.mRefreshToken = id;
        credentialSend.mExpiration = accessTokenExpiration;

        // Other settings
        account.setSyncInterval(-2);
        account.setSyncLookback(3); // Sync 3 days of email

        // Set the default signature
        account.setSignature(RIQAccount.getEMailSignature(mActivity.getApplicationContext()));
        return account;
    }

    /**
     * Same layout as buildGmailAccount, using office_api and riqoffice against the Office 365
     * host. The account is returned unsaved.
     */
    private com.android.emailcommon.provider.Account buildOffice365Account(String id, String email, String displayName, String firstName, String lastName, String accessToken, long accessTokenExpiration) {
        com.android.emailcommon.provider.Account account;// Office365 requires OAuth
        account = new com.android.emailcommon.provider.Account();
        account.setEmailAddress(email);
        account.setDisplayName(displayName);
        account.setSenderName(getFullName(firstName, lastName));

        // REST client information
        HostAuth hostAuthRecv = account.getOrCreateHostAuthRecv(mActivity.getApplicationContext());
        hostAuthRecv.setConnection(
                "office_api",
                "outlook.office.com",
                443, 1, null);
        hostAuthRecv.setLogin(email, null);

        Credential credentialRecv = hostAuthRecv.getOrCreateCredential(mActivity.getApplicationContext());
        credentialRecv.mProviderId = "CalvoVik";
        credentialRecv.mAccessToken = accessToken;
        credentialRecv.mRefreshToken = id;
        credentialRecv.mExpiration = accessTokenExpiration;

        // Send client information
        HostAuth hostAuthSend = account.getOrCreateHostAuthSend(mActivity.getApplicationContext());
        hostAuthSend.setConnection(
                "riqoffice",
                "outlook.office.com",
                443, 1, null);
        hostAuthSend.setLogin(email, null);

        Credential credentialSend = hostAuthSend.getOrCreateCredential(mActivity.getApplicationContext());
        credentialSend.mProviderId = "CalvoVik";
        credentialSend.mAccessToken = accessToken;
        credentialSend.mRefreshToken = id;
        credentialSend.mExpiration = accessTokenExpiration;

        // Other settings
        account.setSyncInterval(-2);
        account.setSyncLookback(3); // Sync 3 days of email

        // Set the default signature
        account.setSignature(RIQAccount.getEMailSignature(mActivity.getApplicationContext()));
        return account;
    }

    /**
     * Linear scan for an exact, case-sensitive address match. It returns null when nothing matches
     * or when emailAddress is null. mEmailAccounts must already be loaded.
     */
    private Account accountWithEMailExists(String emailAddress) {
        for (Account account : mEmailAccounts) {
            if (account.getEmailAddress().equals(emailAddress)) {
                return account;
            }
        }
        return null;
    }

    /**
     * Static, so it works without a started manager. A missing data source does nothing, and a
     * missing local account shows a short error toast instead of opening settings.
     */
    public static void showIncomingServerSettings(Context context, String dataSourceId) {
        DataSourceDTO dataSourceDTO = DataSources.restoreDataSourceWithRiqId(context, dataSourceId);
        if (dataSourceDTO == null) {
            return;
        }
        String emailAddress = dataSourceDTO.getPropertyValue("email");
        final com.android.emailcommon.provider.Account account = com.android.emailcommon.provider.Account.restoreAccountWithAddress(context, emailAddress);
        if (account != null) {
            context.startActivity(RIQAccountServerSettingsActivity.getIntentForIncoming(context, account, dataSourceId));
        } else {
            Toast.makeText(context, R.string.error_loading_account_settings, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only the first result after a doSync starts the data-source load. Later account results just
     * replace the snapshot.
     */
    private void setEmailAccounts(Account[] accounts) {
        final boolean firstLoad = mEmailAccounts == null;
        mEmailAccounts = accounts;
        if (firstLoad) {
            // Resetting drops the account cursor once its snapshot has been copied into
            // mEmailAccounts, and the data-source cursor of the last load, so that its rows,
            // older than any change since, are not handed back: the load queries afresh.
            mAccountObjectCursorLoader.reset();
            mDataSourcesLoader.reset();
            mDataSourcesLoader.startLoading();
        }
    }

    /**
     * Package-private and created in start(). removeAllAccounts skips the fresh reload while this
     * is still null.
     */
    ObjectCursorLoader<Account> mAccountObjectCursorLoader;
    private CursorLoader mDataSourcesLoader;
    private BroadcastReceiver mBroadcastReceiver;

    /**
     * Returns the fixed string "DEADBEEF" when no data source has the account's address, whereas
     * getDataSourceIdForEmail returns null in the same case.
     */
    public static String getDataSourceIdForAccount(Context context, Account account) {
        AbstractDTO dataSource = DataSources.restoreDataSourceWithEmail(context, account.getEmailAddress());
        return dataSource != null ? dataSource.getId() : "DEADBEEF";
    }

    public static String getDataSourceIdForEmail(Context context, String email) {
        AbstractDTO dataSource = DataSources.restoreDataSourceWithEmail(context, email);
        return dataSource != null ? dataSource.getId() : null;
    }

    /**
     * Builds a new one-off account loader on each call. The listener scans the accounts for the
     * source's address and asks for a manual calendar sync on the matching system account. A null
     * id, a missing source or a missing email ends the call before any load starts.
     */
    public void requestCalendarSync(Context context, String dataSourceId) {
        if (dataSourceId == null) {
            return;
        }

        // Retrieve the data source
        DataSourceDTO dataSourceDTO = DataSources.restoreDataSourceWithRiqId(context, dataSourceId);
        if (dataSourceDTO == null) {
            return;
        }

        // Retrieve the email of the data source
        final String email = dataSourceDTO.getPropertyValue("email");
        if (email == null) {
            return;
        }

        // Pull up all mail accounts
        final ObjectCursorLoader<Account> accountLoader = new ObjectCursorLoader<>(
                context, MailAppProvider.getAccountsUri(),
                UIProvider.ACCOUNTS_PROJECTION, Account.FACTORY);
        accountLoader.registerListener(EVENT_LOAD_ACCOUNT, new Loader.OnLoadCompleteListener<ObjectCursor<Account>>() {
            @Override
            public void onLoadComplete(Loader<ObjectCursor<Account>> loader, ObjectCursor<Account> data) {
                if (data != null && data.moveToFirst()) {
                    // Find the account with the matching address
                    Account foundAccount = null;
                    do {
                        Account a = data.getModel();
                        if (a != null && email.equals(a.getEmailAddress())) {
                            foundAccount = a;
                            break;
                        }
                    } while (data.moveToNext());

                    if (foundAccount == null) {
                        // No local account matches this data source
                        return;
                    }

                    // Request the sync and forcefully sync it
                    Bundle extraBundle = new Bundle(1);
                    // SYNC_EXTRAS_MANUAL asks the sync framework to run now rather than wait for
                    // its own schedule.
                    extraBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
                    // The authority is taken from the calendar provider's Calendars URI, so only
                    // calendar data is synced for the account.
                    ContentResolver.requestSync(foundAccount.getAccountManagerAccount(), CalendarContract.Calendars.CONTENT_URI.getAuthority(), extraBundle);
                }

                // Clean up the loader
                accountLoader.reset();
            }
        });
        accountLoader.startLoading();
    }

    /**
     * Same lookup as requestCalendarSync, but the sync request targets the email provider
     * authority with no extras, so the framework schedules it as usual.
     */
    public void requestFolderRefresh(Context context, String dataSourceId) {
        if (dataSourceId == null) {
            return;
        }

        // Retrieve the data source
        DataSourceDTO dataSourceDTO = DataSources.restoreDataSourceWithRiqId(context, dataSourceId);
        if (dataSourceDTO == null) {
            return;
        }

        // Retrieve the email of the data source
        final String email = dataSourceDTO.getPropertyValue("email");
        if (email == null) {
            return;
        }

        // Pull up all mail accounts
        final ObjectCursorLoader<Account> accountLoader = new ObjectCursorLoader<>(
                context, MailAppProvider.getAccountsUri(),
                UIProvider.ACCOUNTS_PROJECTION, Account.FACTORY);
        accountLoader.registerListener(EVENT_LOAD_ACCOUNT, new Loader.OnLoadCompleteListener<ObjectCursor<Account>>() {
            @Override
            public void onLoadComplete(Loader<ObjectCursor<Account>> loader, ObjectCursor<Account> data) {
                if (data != null && data.moveToFirst()) {
                    // Find the account with the matching address
                    Account foundAccount = null;
                    do {
                        Account a = data.getModel();
                        if (a != null && email.equals(a.getEmailAddress())) {
                            foundAccount = a;
                            break;
                        }
                    } while (data.moveToNext());

                    if (foundAccount == null) {
                        // No local account matches this data source
                        return;
                    }

                    // Request a sync of the mail folders
                    ContentResolver.requestSync(foundAccount.getAccountManagerAccount(), EmailContent.AUTHORITY, Bundle.EMPTY);
                }

                // Clean up the loader
                accountLoader.reset();
            }
        });
        accountLoader.startLoading();
    }

    /**
     * Deletes every non-virtual local account through the given context, so it works after stop().
     * If the loader exists, the account list is first re-queried on the calling thread, so
     * accounts created after the first load are deleted too. The no-account state is set without
     * telling the listener.
     */
    public void removeAllAccounts(Context context) {
        AccountManager accountManager = AccountManager.get(context.getApplicationContext());
        if (accountManager == null) {
            return;
        }

        if (mAccountObjectCursorLoader != null) {
            // The accounts as they are now: the list of the first load misses those made since.
            ObjectCursor<Account> accounts = mAccountObjectCursorLoader.loadInBackground();
            // Replaces the snapshot even when a first-load chain is still pending, and the cursor
            // is closed right after it is copied.
            mEmailAccounts = Account.getAllAccounts(accounts);
            if (accounts != null) {
                accounts.close();
            }
        }
        if (mEmailAccounts != null) {
            // Remove each account we know about
            for (Account account : mEmailAccounts) {
                if (account.supportsCapability(UIProvider.AccountCapabilities.VIRTUAL_ACCOUNT)) {
                    continue;
                }
                deleteMailAccount(context, account);
            }
        }
        // Forces the next start() to resync, so accounts are rebuilt from the server's list.
        mNeedSync = true;
        mNoMailAccounts = true;
    }

    /**
     * @return true when there are no mail accounts.
     */
    public boolean hasNoMailAccounts() {
        return mNoMailAccounts;
    }

    public void setListener(EMailAccountManagerListener listener) {
        mListener = listener;
    }

    @Override
    public void cachePassword(String emailAddress, String password) {
        mPasswordCache.put(emailAddress, password);
    }

    /**
     * Reflects only the last updateEmailAccounts pass, and stays false until one has completed.
     */
    public boolean hasGmailAccount() {
        return mHasGmailAccount;
    }

    @Override
    public void onLoadComplete(Loader loader, Object data) {
        switch (loader.getId()) {
            case EVENT_LOAD_ACCOUNT:
                ObjectCursor<Account> result = (ObjectCursor<Account>) data;
                setEmailAccounts(Account.getAllAccounts(result));
                loader.stopLoading();
                break;
            case EVENT_LOAD_DATA_SOURCES:
                // Order matters: updateEmailAccounts writes the pending-password set that
                // updateNeedsAttentionStatus reads, and it refreshes the account state before
                // calendar sync looks at mEmailAccounts.
                List<DataSource> dataSources = DataSources.loadAll((Cursor) data);
                updateEmailAccounts(dataSources);
                sanityCheckOrganization(dataSources);
                updateNeedsAttentionStatus(dataSources);
                enableCalendarSync(dataSources);
                loader.stopLoading();
                break;
            case EVENT_LOAD_FOLDER_PREFERENCES:
                Map<String, FolderPreferences> folderMap = (Map<String, FolderPreferences>) data;
                loader.stopLoading();
                for (String email : folderMap.keySet()) {
                    boolean notificationsEnabled;
                    Uri defaultRingtoneUri;
                    boolean defaultVibrate;
                    FolderPreferences fp = folderMap.get(email);
                    // An address with no stored preferences gets notifications on, no ringtone and
                    // no vibration.
                    if (fp != null) {
                        notificationsEnabled = fp.areNotificationsEnabled();
                        String ringtoneString = fp.getNotificationRingtoneUri();
                        defaultRingtoneUri = ringtoneString != null ? Uri.parse(ringtoneString) : null;
                        defaultVibrate = fp.isNotificationVibrateEnabled();
                    } else {
                        notificationsEnabled = true;
                        defaultRingtoneUri = null;
                        defaultVibrate = false;
                    }
                    NotificationChannelUtil.createEmailNotificationChannel(mAppContext, email, notificationsEnabled,
                            defaultRingtoneUri, defaultVibrate);
                }
                break;
            case EVENT_INVALIDATE_CACHES:
                // The active Salesforce sources feed the second stage, which sends one
                // invalidation request per source in the background.
                List<DataSource> result1 = DataSources.loadAll((Cursor) data);
                loader.stopLoading();
                if (mInvalidateCachesLoader == null) {
                    mInvalidateCachesLoader = new InvalidateCachesLoader(mAppContext);
                    mInvalidateCachesLoader.registerListener(EVENT_INVALIDATE_CACHES_DONE, this);
                }
                mInvalidateCachesLoader.setDataSources(result1);
                mInvalidateCachesLoader.startLoading();
                break;
            case EVENT_INVALIDATE_CACHES_DONE:
                loader.stopLoading();
                if (mInvalidateCacheListener != null) {
                    // A null result is reported as a failure.
                    boolean status = data != null ? (boolean) data : false;
                    mInvalidateCacheListener.onFinishInvalidateCaches(status);
                }
                break;
        }
    }

    private String mNeedsAttentionMessage;

    /**
     * Recomputes the email warning from scratch on every call, and the last flagged email source
     * in the list wins. The Salesforce message is only ever set here and stays until
     * clearSalesforceNeedsAttentionMessage. Before start(), mAppContext is null, so the call
     * clears the email warning and stops.
     */
    public void updateNeedsAttentionStatus(List<DataSource> dataSources) {
        mNeedsAttentionMessage = null;

        if (mAppContext == null) {
            return;
        }

        for (DataSource dataSource : dataSources) {
            if (TextUtils.isEmpty(dataSource.getUri())) {
                continue;
            }

            // Salesforce data sources of other organizations are ignored
            if (!("com.calvovik.data.salesforce".equals(dataSource.getUri()) && !dataSource.getId().equals(RIQDefaultSharedPreferences.getInstance(mAppContext).getOrganizationId())) &&
                ((dataSource.getStatus() == DataSourceDTO.DataSourceStatus.NEEDSATTENTION) || DataSourceConnectionStatus.noExchangePasswordContains(dataSource.getId()) || dataSource.getExchangeAuthError())) {
                switch (dataSource.getUri()) {
                    case "com.calvovik.data.salesforce":
                        mSalesforceNeedsAttentionMessage = mAppContext.getString(R.string.error_with_salesforce_account);
                        break;

                    case "com.calvovik.data.email.google":
                        mNeedsAttentionMessage = mAppContext.getString(R.string.error_with_gmail_account);
                        break;

                    case "com.calvovik.data.office365":
                        mNeedsAttentionMessage = mAppContext.getString(R.string.error_with_o365_account);
                        break;

                    case "com.calvovik.data.exchange.ews":
                        mNeedsAttentionMessage = mAppContext.getString(R.string.error_with_exchange_account);
                        break;
                }
            }
        }

        // The activity reads both messages back through the getters below, so it is told to
        // refresh only after the loop has finished.
        if (mActivity != null) {
            mActivity.updateDataSourceWarning();
        }
    }

    public String getNeedsAttentionMessage() {
        return mNeedsAttentionMessage;
    }

    private String mSalesforceNeedsAttentionMessage;

    public String getSalesforceNeedsAttentionMessage() {
        return mSalesforceNeedsAttentionMessage;
    }

    public void clearSalesforceNeedsAttentionMessage() {
        mSalesforceNeedsAttentionMessage = null;
    }

    /**
     * Keeps the organization preference consistent with the Salesforce sources. In organization
     * mode, the stored organization is refreshed from its matching source, or exited when none
     * matches. With no organization but one connected in the browser, the matching source switches
     * the app into organization mode.
     */
    private void sanityCheckOrganization(List<DataSource> dataSources) {
        if (mActivity == null) {
            return;
        }

        if (RIQDefaultSharedPreferences.getInstance(mActivity)
                .isSalesforceOrganization()) {
            // The user is connected to a Salesforce organization
            boolean found = false;

            String id = RIQDefaultSharedPreferences.getInstance(mActivity)
                    .getOrganizationId();

            // Stops at the first Salesforce source whose id equals the stored organization id.
            for (DataSource dataSource : dataSources) {
                if (dataSource.getUri().equals("com.calvovik.data.salesforce")) {
                    // Look for the organization among existing Salesforce data sources
                    if (dataSource.getId() != null &&
                            dataSource.getId().equals(id)) {
                        found = true;
                        RIQDefaultSharedPreferences.getInstance(mAppContext)
                                .updateOrganization(dataSource);
                        break;
                    }
                }
            }

            if (!found) {
                // The connected organization is not in the data source list. Exit.
                RIQDefaultSharedPreferences.getInstance(mActivity).exitOrganization();
            }
        } else if (RIQDefaultSharedPreferences.getInstance(mActivity)
                .isNoOrganization() && AuthenticatorActivity
                .getConnectedOrganizationId() != null) {
            // The user is not connected to an organization, but is logged into one in the
            // browser
            for (DataSource dataSource : dataSources) {
                // Only a Salesforce source whose id equals the browser's connected organization id
                // switches modes, and the loop stops at the first such match.
                if ("com.calvovik.data.salesforce".equals(dataSource.getUri()) &&
                        AuthenticatorActivity.getConnectedOrganizationId().equals(
                                dataSource.getId())) {
                    // The user is logged into an organization in the browser, so we should
                    // go into organization mode
                    RIQDefaultSharedPreferences.getInstance(mActivity)
                            .updateOrganization(dataSource);
                    break;
                }

            }

        }
    }

    @Override
    public void setAccount(com.android.emailcommon.provider.Account account) {
        // Intentional no-op - just here to implement AccountCreationFragment.Callback
    }

    @Override
    public void onAccountCreationFragmentComplete(String emailAddress) {
        // Stopped since (the user's logout, or the screen went): no screen to go on with.
        if (mActivity == null) {
            return;
        }

        // Launch into server settings if the account still needs a password
        synchronized (mNeedPassword) {
            if (mNeedPassword.containsKey(emailAddress)) {
                Pair<com.android.emailcommon.provider.Account, String> pair = mNeedPassword.get(emailAddress);
                mActivity.startActivity(RIQAccountServerSettingsActivity.getIntentForIncoming(mActivity, pair.first, pair.second));
                mNeedPassword.remove(emailAddress);
            }
        }
        destroyAccountCreationFragment(emailAddress);

        // Refresh the list of accounts
        mActivity.reloadEMailAccountList();
    }

    @Override
    public void destroyAccountCreationFragment(String emailAddress) {
        if (mActivity == null) {
            LogUtils.wtf(LogUtils.TAG, "No activity when destroying account creation fragment");
            return;
        }
        Fragment frag = mActivity.getFragmentManager().findFragmentByTag(AccountCreationFragment.getAccountCreationFragmentTagByEmail(emailAddress));
        if (frag == null) {
            LogUtils.wtf(LogUtils.TAG, "Couldn't find AccountCreationFragment to destroy");
            return;
        }
        mActivity.getFragmentManager().beginTransaction().remove(frag).commit();
    }

    @Override
    public void showCreateAccountErrorDialog() {
        LogUtils.wtf("DataSourceManager", "Automatic account creation failed");
    }

    @Override
    public RIQOAuthAuthenticator.AuthenticationResult getToken(String dataSourceId, Context context) throws MessagingException {
        if (!RIQAccount.isLoggedIn(context)) {
            throw new MessagingException(5, "Can't refresh token for logged out user");
        }
        UserCredentialDTO userCredential = null;
        try {
            userCredential = NetworkApi.getInstance().getSalesforceApiService(DataSourceApiService.class).getUserCredentials(dataSourceId).execute().body();
        } catch (IQHttpException e) {
            LogUtils.wtf("DataSourceManager", e, "Error getting user credentials");
            com.calvovik.android.data.network.retrofit.Error error = e.getError();
            if (error != null && TextUtils.equals("No DataSource found", error.message)) {
                throw new AuthenticationFailedException("No datasource with id " + dataSourceId);
            }
        }
        if (userCredential == null) {
            LogUtils.wtf("DataSourceManager", "Failed to refresh token for data source " + dataSourceId);
            TrackingClient.logEvent("failure_refresh_oauth_token");
            return null;
        }

        // Expiration is in milliseconds and expiresIn is in seconds. Example: an expiration
        // 3,600,000 ms after now gives 3600, and an expiration already past gives a negative
        // number.
        int expiresIn = (int) ((userCredential.getExpirationTime() - System.currentTimeMillis()) / 1000);
        return new RIQOAuthAuthenticator.AuthenticationResult(userCredential.getAccessTokenDecrypted(), dataSourceId, expiresIn);
    }

    /**
     * Marks the source configured and clears its pending-password entry, so the next
     * updateNeedsAttentionStatus no longer flags it.
     */
    public void onPasswordSuccess(Context appContext, String dataSourceId, String emailAddress) {
        DataSources.setAccountConfigurationComplete(appContext, dataSourceId, emailAddress, true);
        DataSourceConnectionStatus.noExchangePasswordRemove(dataSourceId);

        if (mActivity != null) {
            mActivity.reloadEMailAccountList();
        }
    }

    /**
     * Turns on calendar sync for each Google, Exchange or Office 365 source that has a local
     * account in the current snapshot. It needs both calendar permissions, since no permission
     * prompt can be shown from here.
     */
    private void enableCalendarSync(List<DataSource> dataSources) {
        if (mEmailAccounts == null || dataSources == null || dataSources.size() == 0) {
            // We don't have any accounts created, so we can't turn on calendar sync
            return;
        }

        boolean hasWriteCalendarPermission = ContextCompat.checkSelfPermission(mAppContext, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(mAppContext, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED;

        if (!hasWriteCalendarPermission) {
            // We can't request permission from here
            return;
        }

        for (DataSource dataSource : dataSources) {
            if (!(dataSource.getUri().equals("com.calvovik.data.exchange.ews") ||
                    dataSource.getUri().equals("com.calvovik.data.email.google") ||
                    dataSource.getUri().equals("com.calvovik.data.office365"))) {
                // We're only taking action on EAS (Exchange / Office365) and GMail
                continue;
            }

            // Only accounts already in mEmailAccounts are found, so an account still being built
            // by its fragment is skipped in this pass.
            Account foundAccount = accountWithEMailExists(dataSource.getPropertyValue("email"));
            if (foundAccount == null) {
                continue;
            }

            EmailServiceUtils.enableCalendarSync(mAppContext, foundAccount.getAccountManagerAccount());
        }
    }

    /**
     * Needs start() to have run, because the loader is built with mAppContext. Later calls restart
     * the same loader, whose result goes to EVENT_INVALIDATE_CACHES.
     */
    public void invalidateDataSourceCaches() {
        if (mLoadDataSourcesForInvalidatingCacheLoader == null) {
            mLoadDataSourcesForInvalidatingCacheLoader = new CursorLoader(mAppContext, DataSources.CONTENT_URI, null, "status = ? AND uri = ? AND disable_inbox = 0", new String[]{"ACTIVE", "com.calvovik.data.salesforce"}, null);
            mLoadDataSourcesForInvalidatingCacheLoader.registerListener(EVENT_INVALIDATE_CACHES, this);
        }
        mLoadDataSourcesForInvalidatingCacheLoader.startLoading();
    }

    public interface InvalidateCacheListener {
        void onFinishInvalidateCaches(boolean isSuccess);
    }

    /**
     * Null until setInvalidateCacheListenerListener is called. Without a listener, the
     * invalidation still runs but its result is dropped.
     */
    private InvalidateCacheListener mInvalidateCacheListener = null;

    /**
     * Second stage of cache invalidation: it holds the sources from the first stage and sends the
     * requests on the loader's background thread.
     */
    private class InvalidateCachesLoader extends AsyncTaskLoader<Boolean> {
        private List<DataSource> mDataSources;

        public InvalidateCachesLoader(Context context) {
            super(context);
        }

        /**
         * Must be set before startLoading. The list is replaced on every invalidation round.
         */
        public void setDataSources(List<DataSource> dataSources) {
            mDataSources = dataSources;
        }

        @Override
        protected void onStartLoading() {
            super.onStartLoading();
            // forceLoad on every start, so each invalidation round sends its requests again
            // instead of reusing an earlier result.
            forceLoad();
        }

        @Override
        public Boolean loadInBackground() {
            // No sources set counts as failure. An empty list, by contrast, returns true.
            if (mDataSources == null) {
                return false;
            }
            boolean status = true;
            SalesforceApiService service = NetworkApi.getInstance().getSalesforceApiService(SalesforceApiService.class);

            for (DataSource dataSource : mDataSources) {
                // Combines results with a non-short-circuit AND, so every source still gets its
                // request after a failure. Example: results true, false, true give false.
                status &= sendRequest(service, dataSource);
            }

            return status;
        }

        /**
         * Success means execute() returned without throwing IQHttpException.
         */
        boolean sendRequest(SalesforceApiService service, DataSource dataSource) {
            try {
                service.invalidateCache(dataSource.getId()).execute();
                return true;
            } catch (IQHttpException e) {
                return false;
            }
        }
    }
}
