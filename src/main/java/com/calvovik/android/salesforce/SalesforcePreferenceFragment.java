/*
 * Builds the Salesforce settings screen from an XML preference resource kept in the user's named
 * preference store, and routes clicks on three of its entries. The hosting activity must implement
 * RIQPreferenceController, which is cast in onAttach, and reconnecting also casts it to
 * DataSourceSettingsFragmentListener. Each resume refreshes the reconnect entry's summary and
 * alert widget from the data source manager's current message.
 */
package com.calvovik.android.salesforce;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.Preference;

import androidx.core.preference.PreferenceFragment;

import com.calvovik.android.R;
import com.calvovik.android.crm.prefs.DataSourceSettingsFragment;
import com.calvovik.android.crm.prefs.RIQDefaultSharedPreferences;
import com.calvovik.android.crm.prefs.RIQPreferenceController;
import com.calvovik.android.crm.prefs.RIQPreferences;
import com.calvovik.android.data.model.DataSource;
import com.calvovik.android.data.providers.DataSources;
import com.calvovik.android.utils.DataSourceManager;
import com.calvovik.tracking.TrackingClient;

import java.util.List;

/**
 * Salesforce Settings.
 */
public class SalesforcePreferenceFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {
    /**
     * The hosting activity cast in onAttach; a host without this interface fails there with
     * ClassCastException.
     */
    private RIQPreferenceController mPreferenceController;
    private Preference mReconnectSalesforce;


    public static SalesforcePreferenceFragment newInstance() {
        return new SalesforcePreferenceFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TrackingClient.logPageView("SalesforcePreferenceFragment");

        // Must come before addPreferencesFromResource so that the inflated preferences read and
        // write this named store rather than the default one.
        getPreferenceManager().setSharedPreferencesName(RIQPreferences.getDefaultUserPreferencesName(getActivity()));
        addPreferencesFromResource(R.xml.salesforce_preferences);

        findPreference("pref_favorite_objects").setOnPreferenceClickListener(this);

        mReconnectSalesforce = findPreference("pref_reconnect_salesforce");
        mReconnectSalesforce.setOnPreferenceClickListener(this);

        findPreference("pref_suggested_records").setOnPreferenceClickListener(this);

        // The send-log-mail entry is removed only when email capture is enabled.
        if (SalesforceMetadata.isEmailCaptureEnabled(getContext())) {
            getPreferenceScreen().removePreference(findPreference("pref_send_log_mail"));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(R.string.salesforce_settings);

        String loginErrorString = DataSourceManager.getInstance().getSalesforceNeedsAttentionMessage();
        // A null message means there is no login problem: widget resource 0 clears the alert and
        // the default summary comes back. Running this on each resume keeps the row current
        // whenever the screen returns.
        if (loginErrorString == null) {
            mReconnectSalesforce.setWidgetLayoutResource(0);
            mReconnectSalesforce.setSummary(R.string.pref_reconnect_salesforce_summary);
        } else {
            mReconnectSalesforce.setWidgetLayoutResource(R.layout.data_source_preference_alert);
            mReconnectSalesforce.setSummary(loginErrorString);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        mPreferenceController = (RIQPreferenceController) context;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Keys not listed fall through, and the click is reported as handled in every case.
        switch (preference.getKey()) {
            case "pref_favorite_objects":
                mPreferenceController.showSalesforceFavoriteObjectSettings();
                break;

            case "pref_reconnect_salesforce":
                reconnectSalesforce();
                break;

            case "pref_suggested_records":
                mPreferenceController.showSalesforceSuggestedRecordSettings();
                break;
        }
        return true;
    }

    private void reconnectSalesforce() {
        // Matches the Salesforce data source row for the current organization by its uri and
        // riq_id columns.
        final String[] selectionArgs = {
                "com.calvovik.data.salesforce",
                RIQDefaultSharedPreferences.getInstance(getActivity()).getOrganizationId()
        };

        // try-with-resources closes the cursor once the rows are loaded.
        try (Cursor cursor = getActivity().getContentResolver().query(
                DataSources.CONTENT_URI,
                null,
                "uri = ? AND riq_id = ?",
                selectionArgs,
                null)) {
            List<DataSource> sfdcDataSourceList = DataSources.loadAll(cursor);
            // Reconnects only when exactly one row matches; zero or several matches do nothing.
            // The final false is passed straight to the listener.
            if (sfdcDataSourceList.size() == 1) {
                DataSource sfdcDataSource = sfdcDataSourceList.get(0);
                ((DataSourceSettingsFragment.DataSourceSettingsFragmentListener)mPreferenceController).onReconnectDataSource(sfdcDataSource.getId(), sfdcDataSource.getDisplayName(),
                        sfdcDataSource.getPropertyValue("email"), sfdcDataSource.getUri(), false);
            }
        }
    }
}
