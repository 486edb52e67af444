/*
 * Keeps the environment settings in a private preferences file, and its static getters fall back
 * to built-in defaults when nothing is stored. The fragment shows one of two variants, chosen by
 * the "environment_type" argument. "environment_salesforce" keeps the list and custom-domain
 * entries; any other type keeps the backend URL and tutorial-skip entries. Edits pass through
 * onPreferenceChange, which can veto them. A new backend URL goes to NetworkUtil at once, and a
 * custom domain goes to the host activity, which must implement Listener.
 */
package com.calvovik.android.crm.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.text.TextUtils;

import androidx.core.preference.PreferenceFragment;

import com.calvovik.android.R;
import com.calvovik.android.data.network.NetworkUtil;

/**
 * Settings screen for the environment the app talks to. "environment_riq" holds the URL of the
 * app's own backend (the default comes from R.string.environment_riq_default_url);
 * "environment_salesforce" holds the name of the Salesforce environment (Production, Sandbox or
 * Custom Domain). Values are kept in their own preferences file, which a logout clears.
 */
public class EnvironmentPreferenceFragment extends PreferenceFragment
        implements Preference.OnPreferenceChangeListener {

    private static final String PREFERENCES_NAME = "environment_preferences";

    /** Implemented by the activities that show this screen. */
    public interface Listener {
        void onSalesforceCustomDomainSelected(String customDomain);
    }

    private Listener mListener;
    private String mEnvironmentType;

    public static EnvironmentPreferenceFragment newInstance(String environmentType, String dataSourceId) {
        EnvironmentPreferenceFragment fragment = new EnvironmentPreferenceFragment();
        Bundle arguments = new Bundle(2);
        arguments.putString("environment_type", environmentType);
        arguments.putString("data_source_id", dataSourceId);
        fragment.setArguments(arguments);
        return fragment;
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Any type other than "environment_salesforce" gets the backend URL default, not only
     * "environment_riq".
     */
    private static String getDefaultValue(Context context, String environmentType) {
        if ("environment_salesforce".equals(environmentType)) {
            return context.getResources().getStringArray(R.array.environment_salesforce_values)[0];
        }
        return context.getString(R.string.environment_riq_default_url);
    }

    /** The chosen environment of the given type, or its default. */
    public static String getEnvironmentUrl(Context context, String environmentType) {
        // The type string is the preference key itself, so a type with nothing stored returns its
        // default.
        return getPreferences(context).getString(environmentType, getDefaultValue(context, environmentType));
    }

    public static boolean isProductionEnvironment(Context context, String environmentType) {
        // Example: with nothing stored both sides equal the default, so this is true. Once a
        // cluster URL or an edited URL differing from the default is stored, it is false.
        return TextUtils.equals(getEnvironmentUrl(context, environmentType), getDefaultValue(context, environmentType));
    }

    public static boolean shouldSkipTutorials(Context context) {
        return getPreferences(context).getBoolean("pref_skip_tutorials", false);
    }

    /** A sign-in answered with the user's cluster: the app's backend is that URL from now on. */
    public static void updateCalvoVikEnvironmentsWithClusterURL(Context context, String clusterUrl) {
        // This writes the same key the backend URL entry edits, so the screen later shows the
        // cluster URL as the current value. apply writes to disk in the background.
        getPreferences(context).edit().putString("environment_riq", clusterUrl).apply();
    }

    public static void clearEnvironmentPreferences(Context context) {
        // commit writes synchronously, so the cleared file is on disk when this returns.
        getPreferences(context).edit().clear().commit();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Listener) {
            mListener = (Listener) context;
        } else {
            throw new RuntimeException("Unable to set listener, activity should implement the interface");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mEnvironmentType = getArguments().getString("environment_type");

        // This must come before addPreferencesFromResource so the inflated entries read and write
        // PREFERENCES_NAME, the file the static getters use, rather than the default preferences
        // file.
        getPreferenceManager().setSharedPreferencesName(PREFERENCES_NAME);
        addPreferencesFromResource(R.xml.preferences_environment);

        PreferenceScreen screen = getPreferenceScreen();
        EditTextPreference riqUrl = (EditTextPreference) findPreference("environment_riq");
        ListPreference salesforce = (ListPreference) findPreference("environment_salesforce");
        EditTextPreference customDomain = (EditTextPreference) findPreference("environment_salesforce_custom_domain");
        // Entries of the other variant are removed from the screen. The custom-domain lookup in
        // onPreferenceChange only happens in the Salesforce variant, where that entry is kept.
        if ("environment_salesforce".equals(mEnvironmentType)) {
            screen.removePreference(riqUrl);
            screen.removePreference(findPreference("pref_skip_tutorials"));
            // Values come from getEnvironmentUrl so the screen shows the default when nothing is
            // stored, and the summary shows the chosen value itself.
            salesforce.setValue(getEnvironmentUrl(getActivity(), mEnvironmentType));
            salesforce.setSummary(salesforce.getValue());
            salesforce.setOnPreferenceChangeListener(this);
            // The custom domain can be edited only while "Custom Domain" is the chosen value, and
            // the same rule is applied again when the list changes.
            customDomain.setEnabled("Custom Domain".equals(salesforce.getValue()));
            customDomain.setOnPreferenceChangeListener(this);
        } else {
            screen.removePreference(salesforce);
            screen.removePreference(customDomain);
            riqUrl.setText(getEnvironmentUrl(getActivity(), mEnvironmentType));
            riqUrl.setSummary(riqUrl.getText());
            riqUrl.setOnPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle("environment_salesforce".equals(mEnvironmentType)
                ? R.string.pref_environment_salesforce_title : R.string.pref_environment_riq_title);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String value = (String) newValue;
        switch (preference.getKey()) {
            case "environment_riq":
                if (TextUtils.isEmpty(value)) {
                    return false;
                }
                // Every later request goes to the new environment.
                NetworkUtil.setEnvironment(value);
                preference.setSummary(value);
                return true;
            case "environment_salesforce":
                preference.setSummary(value);
                // This uses the new value rather than the stored one, because the preference is
                // saved only after this method returns true.
                findPreference("environment_salesforce_custom_domain").setEnabled("Custom Domain".equals(value));
                return true;
            case "environment_salesforce_custom_domain":
                if (TextUtils.isEmpty(value)) {
                    return false;
                }
                // The domain is still saved under its own key after this returns true; the host is
                // told in addition.
                mListener.onSalesforceCustomDomainSelected(value);
                return true;
        }
        // Any other key is accepted unchanged.
        return true;
    }
}
