/*
 * Builds the notification settings screen from an XML resource stored in the per-user preferences
 * file, then hides or disables toggles based on the organization type and adds one entry per mail
 * account. The account rows come from a cursor loader with id 0, started at the end of onCreate.
 * onLoadFinished hands the cursor to mailAccountsLoaded, which fills the email category. Clicking
 * an account entry reads the address saved in its extras and asks the host activity, captured in
 * onAttach as the controller, to open that account's mail settings. Toggle changes are only logged
 * and then accepted.
 */
package com.calvovik.android.crm.prefs;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import androidx.core.preference.PreferenceFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.android.mail.providers.Account;
import com.android.mail.providers.MailAppProvider;
import com.android.mail.providers.UIProvider;
import com.calvovik.android.R;
import com.calvovik.android.salesforce.SalesforceMetadata;
import com.calvovik.tracking.TrackingClient;

public class RIQNotificationPreferenceFragment extends PreferenceFragment
        implements Preference.OnPreferenceClickListener,
        Preference.OnPreferenceChangeListener,
        LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Host activity, set once in onAttach and used when an account entry is clicked.
     */
    private RIQPreferenceController mPreferenceController;

    /**
     * Kept from onCreate so the loader callbacks can find the email category under it, or add one.
     */
    private PreferenceScreen mPreferenceScreen;

    public static RIQNotificationPreferenceFragment newInstance() {
        return new RIQNotificationPreferenceFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TrackingClient.logPageView("RIQNotificationPreferenceFragment");

        PreferenceManager preferenceManager = getPreferenceManager();
        // Set before inflation so the inflated preferences read and write the per-user preferences
        // file rather than the default one.
        preferenceManager.setSharedPreferencesName(
            RIQPreferences.getDefaultUserPreferencesName(getActivity()));
        addPreferencesFromResource(R.xml.notification_preferences);
        mPreferenceScreen = getPreferenceScreen();

        Preference commentPreference = findPreference("pref_notifications");

        // Only CalvoVik organizations keep the comment toggle; others lose it from the CRM
        // category, so the change listener is attached only where the preference stays on screen.
        if (RIQDefaultSharedPreferences.getInstance(getContext()).isCalvoVikOrganization()) {
            commentPreference.setOnPreferenceChangeListener(this);
        } else {
            PreferenceCategory crmPrefCategory =
                    (PreferenceCategory) findPreference("pref_category_crm");
            crmPrefCategory.removePreference(commentPreference);
        }

        Preference readReceiptEnabledPreference =
                findPreference("pref_read_receipt_notifications");

        // Read receipts are disabled for Salesforce orgs without email tracking
        if (RIQDefaultSharedPreferences.getInstance(getContext()).isSalesforceOrganization() &&
                SalesforceMetadata.isEmailTrackingEnabled(getContext()) == false) {
            // The disabled toggle gets no change listener, so no click is logged for it. The
            // summary explains why it is off.
            readReceiptEnabledPreference.setEnabled(false);
            readReceiptEnabledPreference.setDefaultValue(false);
            readReceiptEnabledPreference.setSummary(
                    R.string.compose_email_smart_send_email_tracking_status_disabled);
        } else {
            readReceiptEnabledPreference.setOnPreferenceChangeListener(this);
        }

        // Id 0 is the only id onCreateLoader accepts. The cursor arrives later in onLoadFinished,
        // and onDestroy tears down the same id.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onDestroy() {
        getLoaderManager().destroyLoader(0);
        super.onDestroy();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Keeps the first controller across re-attaches. A host that does not implement the
        // interface fails here with a RuntimeException.
        if (mPreferenceController == null) {
            if (context instanceof RIQPreferenceController) {
                mPreferenceController = (RIQPreferenceController) context;
            } else {
                throw new RuntimeException(
                        "Unable to set listener, activity should implement the interface"
                );
            }
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        TrackingClient.logClick("btn_email_notify",
                "RIQNotificationPreferenceFragment");

        // The address was stored under "email" by mailAccountsLoaded when the entry was built.
        String email = preference.getExtras().getString("email");
        mPreferenceController.showMailSettings(email);
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(R.string.notification_settings);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Only logs which toggle changed. Returning true for every key lets the framework store
        // the new value.
        switch(preference.getKey()) {
            case "pref_notifications":
                TrackingClient.
                        logClick("btn_comment_toggle",
                                "RIQNotificationPreferenceFragment");
                break;
            case "pref_read_receipt_notifications":
                TrackingClient.
                        logClick("btn_read_receipt_toggle",
                                "RIQNotificationPreferenceFragment");
                break;
        }
        return true;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case 0:
                // Queries the mail provider's accounts with no selection and the standard account
                // projection, so Account.builder can rebuild each row.
                return new CursorLoader(getContext(), MailAppProvider.getAccountsUri(),
                        UIProvider.ACCOUNTS_PROJECTION, null, null, null);
            default:
                throw new IllegalArgumentException("unknown loader id " + id);
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Cursors for any id other than 0 are ignored.
        switch(loader.getId()){
            case 0:
                mailAccountsLoaded(data);
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Rebuilds the email category from the account cursor. An existing category is reused and
     * cleared so repeated loads do not duplicate entries; a missing one is created first.
     */
    private void mailAccountsLoaded(Cursor cursor) {
        if (cursor == null) {
            return;
        }

        if (!cursor.moveToFirst()) {
            // If the cursor is empty/error, drop out
            return;
        }

        PreferenceCategory emailPrefCategory = (PreferenceCategory)
                mPreferenceScreen.findPreference("pref_category_email");

        if (cursor.getCount() > 0) {
            if (emailPrefCategory == null) {
                emailPrefCategory = new PreferenceCategory(getContext());
                emailPrefCategory.setTitle(R.string.email);
                emailPrefCategory.setKey("pref_category_email");
                mPreferenceScreen.addPreference(emailPrefCategory);
            } else {
                // Clearing is needed because a cursor loader can deliver a fresh cursor while the
                // screen is still shown.
                emailPrefCategory.removeAll();
            }
        } else {
            // No accounts
            if (emailPrefCategory != null) {
                mPreferenceScreen.removePreference(emailPrefCategory);
            }
            return;
        }

        // Counts only the accounts that get listed, so keys stay consecutive. For example, rows
        // real, virtual, real produce account_0 and account_1.
        int keyCount = 0;

        do {
            Account account = Account.builder().buildFrom(cursor);
            // Virtual accounts are not listed
            if (!account.supportsCapability(UIProvider.AccountCapabilities.VIRTUAL_ACCOUNT)) {
                Preference accountPreference = new Preference(getContext());
                accountPreference.setTitle(account.getEmailAddress());
                // Stored so onPreferenceClick can pass the address to the controller without
                // looking the account up again.
                accountPreference.getExtras().putString("email", account.getEmailAddress());
                accountPreference.setKey("account_" + keyCount++);
                accountPreference.setOnPreferenceClickListener(this);
                emailPrefCategory.addPreference(accountPreference);
            }
        } while (cursor.moveToNext());
    }
}
