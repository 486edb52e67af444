/*
 * Shows and edits the inbox notification settings (enabled, ringtone, vibrate) of one mail
 * account. The account is named by an email argument or, failing that, an "account_id" argument.
 * onActivityCreated starts AccountLoader, which runs the provider lookups off the main thread and
 * returns a map holding the account, its UI account and cursor, and the inbox folder.
 * AccountLoaderCallbacks turns that map into a FolderPreferences for the inbox and calls
 * loadSettings to bind the preference widgets. From then on, checkbox changes and the ringtone
 * picker's result write straight into that FolderPreferences; a ringtone result that arrives
 * before the load finishes is held in mNewRingtone and applied afterwards.
 */
package com.calvovik.android.crm.prefs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.preference.PreferenceFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.android.email.activity.setup.AccountSecurity;
import com.android.email.provider.EmailProvider;
import com.android.emailcommon.provider.Policy;
import com.android.mail.preferences.AccountPreferences;
import com.android.mail.preferences.FolderPreferences;
import com.android.mail.providers.Account;
import com.android.mail.providers.Folder;
import com.android.mail.providers.UIProvider;
import com.android.mail.utils.LogUtils;
import com.android.mail.utils.NotificationUtils;
import com.calvovik.android.R;
import com.calvovik.tracking.TrackingClient;

import java.util.HashMap;
import java.util.Map;

/**
 * Listeners are registered only inside loadSettings and only when mInboxFolderPreferences is
 * non-null, which is what lets onPreferenceChange use that field without a null check.
 */
public class MailAccountSettingsFragment extends PreferenceFragment implements
        Preference.OnPreferenceChangeListener {
    private static final String ARG_EMAIL = "email";

    /**
     * Keys of the loader argument bundle; onActivityCreated puts exactly one of them, the email
     * taking priority over the id.
     */
    private static final String AC_LOAD_ARG_EMAIL = "accountEmail";

    private static final String AC_LOAD_ARG_ID = "accountId";

    /**
     * These strings must match the keys in the preferences XML loaded in onCreate, since
     * findPreference and onPreferenceChange both look preferences up by them.
     */
    private static final String PREF_KEY_NOT_ENABLED = "notifications-enabled";
    private static final String PREF_KEY_NOTIFICATION_RINGTONE = "notification-ringtone";
    private static final String PREF_KEY_NOTIFICATION_VIBRATE = "notification-vibrate";

    /**
     * Set in loadSettings; setRingtoneSummary writes to it, so that method must not run before
     * loadSettings.
     */
    private Preference mInboxRingtone;
    private CheckBoxPreference mInboxVibrate;

    /**
     * Null or empty makes onActivityCreated look the account up by the "account_id" argument
     * instead.
     */
    private String mAccountEmail;
    private Account mUiAccount;

    // Cache the settings for the inbox
    private FolderPreferences mInboxFolderPreferences;

    /**
     * The ringtone currently chosen; null means silent, and setRingtoneSummary then shows the
     * silent label.
     */
    private Ringtone mRingtone;

    // a pending update to the ringtone
    private Uri mNewRingtone = null;

    /**
     * Puts only the email argument, so onActivityCreated loads the account by address.
     */
    public static MailAccountSettingsFragment newInstance(String accountEmail) {
        Bundle arguments = new Bundle(1);
        arguments.putString(ARG_EMAIL, accountEmail);
        MailAccountSettingsFragment fragment = new MailAccountSettingsFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preference hierarchy must exist before loadSettings calls findPreference on it.
        addPreferencesFromResource(R.xml.mail_account_settings_preferences);
        Bundle arguments = getArguments();
        if (arguments != null) {
            mAccountEmail = arguments.getString(ARG_EMAIL);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        TrackingClient.logPageView("MailAccountSettings");
        getActivity().setTitle(R.string.notification_settings);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle args = new Bundle(1);
        // An email wins; otherwise the value stored under "account_id" is passed, and -1 is used
        // when that key is absent.
        if (!TextUtils.isEmpty(mAccountEmail)) {
            args.putString(AC_LOAD_ARG_EMAIL, mAccountEmail);
        } else {
            long accountId = getArguments().getLong("account_id", -1);
            args.putLong(AC_LOAD_ARG_ID, accountId);
        }
        AccountLoaderCallbacks callbacks = new AccountLoaderCallbacks(getActivity());
        LoaderManager lm = LoaderManager.getInstance(this);
        // Loader id 0; initLoader reuses an existing loader with this id, so on recreation the
        // callbacks receive its cached map instead of a fresh query.
        lm.initLoader(0, args, callbacks);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 matches the one used in showRingtonePicker. A canceled picker changes
        // nothing, while a picked null URI, meaning silent, clears the stored ringtone.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK && data != null) {
            Uri ringtone = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            setRingtone(ringtone);
        }
    }

    /**
     * Persists the picked URI into the inbox preferences and refreshes the summary. A null URI
     * stands for silent and is stored as an empty string, which loadSettings and
     * showRingtonePicker both treat as no ringtone.
     */
    private void setRingtone(final Uri ringtone) {
        // if we aren't loaded yet, stash away the result for later
        if (mInboxFolderPreferences == null) {
            Log.w("MailAccountSettingsFrag", "Unable to set ringtone, preferences not initialized, will retry");
            mNewRingtone = ringtone;
            return;
        }
        if (ringtone != null) {
            mInboxFolderPreferences.setNotificationRingtoneUri(ringtone.toString());
            mRingtone = RingtoneManager.getRingtone(getActivity(), ringtone);
        } else {
            mInboxFolderPreferences.setNotificationRingtoneUri("");
            mRingtone = null;
        }
        setRingtoneSummary();
    }

    /**
     * Uses the ringtone's own title, or the silent label when none is set.
     */
    private void setRingtoneSummary() {
        final String summary;
        if (mRingtone != null) {
            summary = mRingtone.getTitle(getContext());
        } else {
            summary = getString(R.string.silent_ringtone);
        }
        mInboxRingtone.setSummary(summary);
    }

    /**
     * Returning true lets the framework keep the new checkbox state. Any other key, the ringtone
     * key included, is logged and rejected with false, so that preference keeps its old value. The
     * casts expect a Boolean newValue, which is what a CheckBoxPreference reports.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        final String key = preference.getKey();
        if (PREF_KEY_NOT_ENABLED.equals(key)) {
            mInboxFolderPreferences.setNotificationsEnabled((boolean) newValue);
            return true;
        }
        if (PREF_KEY_NOTIFICATION_VIBRATE.equals(key)) {
            final boolean vibrate = (boolean) newValue;
            mInboxVibrate.setChecked(vibrate);
            mInboxFolderPreferences.setNotificationVibrateEnabled(vibrate);
            return true;
        }
        LogUtils.d(LogUtils.TAG, "Unknown preference key %s", key);
        return false;
    }

    /**
     * Receives the loader's map on the main thread and decides whether to bind the settings,
     * redirect to the security screen or close the activity.
     */
    private class AccountLoaderCallbacks implements LoaderManager.LoaderCallbacks<Map<String, Object>> {
        private final Context mContext;

        private AccountLoaderCallbacks(Context context) {
            mContext = context;
        }

        @Override
        public Loader<Map<String, Object>> onCreateLoader(
                int id, Bundle args) {
            // Both values are read even though only one was put: a missing string comes back as
            // null and a missing long as 0.
            return new AccountLoader(mContext, args.getString(AC_LOAD_ARG_EMAIL),
                    args.getLong(AC_LOAD_ARG_ID));
        }

        @Override
        public void onLoadFinished(
                Loader<Map<String, Object>> objectLoader, Map<String, Object> result) {
            // The fragment may be detached by the time a load completes, and then there is no
            // screen to update.
            final Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            if (result == null) {
                // We couldn't load requested account
                activity.finish();
                return;
            }

            // Keys match those written in loadInBackground; a key that was never written reads as
            // null.
            mUiAccount = (Account)result.get("uiAccount");
            com.android.emailcommon.provider.Account emailAccount = (com.android.emailcommon.provider.Account)result.get("account");
            // 0x20 marks an account on security hold
            if (emailAccount != null &&
                    (emailAccount.mFlags & 0x20) != 0) {
                // Go to account security page - this blocked account
                final Intent securityIntent = AccountSecurity
                        .actionUpdateSecurityIntent(mContext, emailAccount.getId(), true);
                // The security screen is started from the loader's context and this activity is
                // closed, so the settings never show for a held account.
                mContext.startActivity(securityIntent);
                activity.finish();
                return;
            }

            final Folder inbox = (Folder)result.get("inbox");
            // A missing account, or a UI account cursor that was null or empty, leaves one of
            // these null and closes the screen.
            if (mUiAccount == null || emailAccount == null) {
                activity.finish();
                return;
            }

            // A missing inbox does not close the screen; loadSettings disables it instead.
            if (inbox == null) {
                // there were no folders retrieved
                mInboxFolderPreferences = null;
            } else {
                mInboxFolderPreferences = new FolderPreferences(mContext,
                        mUiAccount.getEmailAddress(), inbox, true /* inbox */);
            }

            // Must run before the pending ringtone is applied, because setRingtone needs
            // mInboxFolderPreferences and setRingtoneSummary needs mInboxRingtone, and both are
            // set up by this point.
            loadSettings();

            if (mNewRingtone != null) {
                // apply the pending ringtone and clear the pending member
                setRingtone(mNewRingtone);
                // When the inbox was missing, setRingtone only re-stashed the value, and clearing
                // it here drops that choice.
                mNewRingtone = null;
            }
        }

        @Override
        public void onLoaderReset(Loader<Map<String, Object>> objectLoader) {}
    }

    /**
     * Caches its last map and owns the resources inside it: whenever a map is replaced, canceled
     * or reset, onDiscardResult closes its account, policy and cursor. mObserver is handed to the
     * account and policy lookups and registered on the UI account cursor. A change it reports
     * forces a new load while the loader is started, or on its next start.
     */
    private static class AccountLoader extends AsyncTaskLoader<Map<String, Object>> {
        private final Loader<Map<String, Object>>.ForceLoadContentObserver mObserver
                = new Loader.ForceLoadContentObserver();
        private final String mAccountEmail;
        private final long mAccountId;
        private Map<String, Object> mResult;

        private AccountLoader(Context context, String accountEmail, long accountId) {
            super(context);
            mAccountEmail = accountEmail;
            mAccountId = accountId;
        }

        @Override
        protected void onStartLoading() {
            // Hands back a cached map at once, then reloads only if nothing is cached or a content
            // change arrived while the loader was stopped.
            if (mResult != null) {
                deliverResult(mResult);
            }
            if (takeContentChanged() || mResult == null) {
                forceLoad();
            }
        }

        @Override
        protected void onStopLoading() {
            cancelLoad();
        }

        @Override
        public void deliverResult(Map<String, Object> result) {
            // After a reset nobody may receive results, so a late map is closed at once.
            if (isReset()) {
                if (result != null) {
                    onDiscardResult(result);
                }
                return;
            }
            Map<String, Object> oldResult = mResult;
            mResult = result;

            if (isStarted()) {
                super.deliverResult(result);
            }

            // The old map is closed only after the new one has been delivered, so the consumer
            // never holds a closed cursor. The identity check keeps the same instance from being
            // closed when it is delivered again.
            if (oldResult != null && oldResult != mResult) {
                onDiscardResult(oldResult);
            }
        }

        @Override
        protected void onReset() {
            super.onReset();

            // Cancels any running load before the cached map is closed.
            onStopLoading();

            if (mResult != null) {
                onDiscardResult(mResult);
            }
            mResult = null;

        }

        @Override
        public void onCanceled(Map<String, Object> result) {
            super.onCanceled(result);

            if (result != null) {
                onDiscardResult(result);
            }
        }

        /**
         * Builds the map step by step, adding "account", then "uiAccountCursor", "uiAccount" and
         * "inbox", and stops at the first lookup that fails. It never returns null, so a failure
         * shows up in onLoadFinished as missing keys.
         */
        @Override
        public Map<String, Object> loadInBackground() {
            Map<String, Object> result = new HashMap<String, Object>();
            com.android.emailcommon.provider.Account account;
            if (!TextUtils.isEmpty(mAccountEmail)) {
                account = com.android.emailcommon.provider.Account.restoreAccountWithAddress
                        (getContext(), mAccountEmail, mObserver);
            } else {
                account = com.android.emailcommon.provider.Account.restoreAccountWithId
                        (getContext(), mAccountId, mObserver);
            }
            if (account == null) {
                return result;
            }
            result.put("account", account);
            // Loads the receive and send host records onto the account; without a receive record,
            // the policy, UI account and inbox lookups are skipped.
            account.getOrCreateHostAuthRecv(getContext());
            account.getOrCreateHostAuthSend(getContext());
            if (account.mHostAuthRecv == null) {
                return result;
            }
            account.mPolicy = Policy.restorePolicyWithId(getContext(), account.mPolicyKey, mObserver);

            Cursor c =
                    getContext().getContentResolver().query(EmailProvider.uiUri("uiaccount", account.getId()),
                            UIProvider.ACCOUNTS_PROJECTION, null, null, null);
            if (c == null) {
                return result;
            }
            // The cursor is stored before moveToFirst, so onDiscardResult closes it even when it
            // is empty. It stays open while the map is cached, which keeps its observer active.
            result.put("uiAccountCursor", c);
            c.registerContentObserver(mObserver);
            if (!c.moveToFirst()) {
                return result;
            }
            Account uiAccount = Account.builder().buildFrom(c);

            result.put("uiAccount", uiAccount);
            // Try-with-resources closes the inbox cursor as soon as the Folder is built, unlike
            // the account cursor kept in the map.
            try (Cursor f = getContext().getContentResolver().query(uiAccount.settings.defaultInbox,
                    UIProvider.FOLDERS_PROJECTION, null, null, null)) {
                if (f == null || !f.moveToFirst()) {
                    return result;
                }
                Folder inbox = new Folder(f);
                result.put("inbox", inbox);
            }
            return result;
        }

        /**
         * Closes what loadInBackground opened for this map; keys missing from a partial map are
         * skipped.
         */
        void onDiscardResult(Map<String, Object> result) {
            com.android.emailcommon.provider.Account account = (com.android.emailcommon.provider.Account)result.get("account");
            if (account != null) {
                if (account.mPolicy != null) {
                    account.mPolicy.close(getContext());
                }
                account.close(getContext());
            }

            Cursor c = (Cursor)result.get("uiAccountCursor");
            if (c != null) c.close();
        }
    }

    /**
     * Migrates the account-level notification settings into the inbox preferences before reading
     * them, so the widgets show the migrated values. Without inbox preferences the whole screen is
     * disabled and no listener is attached.
     */
    private void loadSettings() {
        final AccountPreferences accountPreferences =
                new AccountPreferences(getContext(),
                        mUiAccount.getEmailAddress());
        // Migrate notification settings from shared preferences to folder preferences
        if (mInboxFolderPreferences != null) {
            NotificationUtils.moveNotificationSetting(accountPreferences, mInboxFolderPreferences);
        }

        if (mInboxFolderPreferences != null) {
            // Set up the Inbox-specific folder-preferences.
            CheckBoxPreference notificationsEnabledPref = (CheckBoxPreference)
                    findPreference(PREF_KEY_NOT_ENABLED);
            notificationsEnabledPref.setChecked(mInboxFolderPreferences.areNotificationsEnabled());
            notificationsEnabledPref.setOnPreferenceChangeListener(this);

            mInboxRingtone = findPreference(PREF_KEY_NOTIFICATION_RINGTONE);
            final String ringtoneUri = mInboxFolderPreferences.getNotificationRingtoneUri();
            // An empty stored URI leaves mRingtone as it was, null on the first load, so the
            // summary reads silent.
            if (!TextUtils.isEmpty(ringtoneUri)) {
                mRingtone = RingtoneManager.getRingtone(getActivity(), Uri.parse(ringtoneUri));
            }
            setRingtoneSummary();
            mInboxRingtone.setOnPreferenceChangeListener(this);
            // A click opens the system picker, and the choice comes back through onActivityResult.
            mInboxRingtone.setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            showRingtonePicker();
                            return true;
                        }
                    });

            getPreferenceScreen().setEnabled(true);
            mInboxVibrate =
                    (CheckBoxPreference) findPreference(PREF_KEY_NOTIFICATION_VIBRATE);
            if (mInboxVibrate != null) {
                mInboxVibrate.setChecked(mInboxFolderPreferences.isNotificationVibrateEnabled());
                Vibrator vibrator = (Vibrator)
                        getContext().getSystemService(Context.VIBRATOR_SERVICE);
                // On a device without a vibrator the checkbox is removed and mInboxVibrate
                // cleared, so no vibrate change can reach onPreferenceChange.
                if (vibrator.hasVibrator()) {
                    mInboxVibrate.setOnPreferenceChangeListener(this);
                } else {
                    getPreferenceScreen().removePreference(mInboxVibrate);
                    mInboxVibrate = null;
                }
            }
        } else {
            getPreferenceScreen().setEnabled(false);
        }
    }

    /**
     * Preselects the stored ringtone when one is set and offers both the default notification
     * sound and silent. Request code 0 is the value onActivityResult checks.
     */
    private void showRingtonePicker() {
        final Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        final String ringtone = mInboxFolderPreferences.getNotificationRingtoneUri();
        if (!TextUtils.isEmpty(ringtone)) {
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(ringtone));
        }
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI,
                Settings.System.DEFAULT_NOTIFICATION_URI);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        startActivityForResult(intent, 0);
    }
}
