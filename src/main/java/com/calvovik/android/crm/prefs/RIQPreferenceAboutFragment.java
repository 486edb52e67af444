/*
 * Shows the About screen. It inflates its entries into the per-user preferences file, writes the
 * app version into the version entry and routes clicks on the terms, privacy and credits entries.
 * Terms and credits are handed to the host activity captured as the controller in onAttach.
 * Privacy opens a web page through a view intent. Each click is logged before it is handled.
 */
package com.calvovik.android.crm.prefs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;

import androidx.core.preference.PreferenceFragment;

import com.calvovik.android.R;
import com.calvovik.tracking.TrackingClient;

public class RIQPreferenceAboutFragment extends PreferenceFragment
        implements Preference.OnPreferenceClickListener {

    /**
     * Package-private host reference, assigned on first attach and called by the terms and credits
     * clicks.
     */
    RIQPreferenceController mPreferenceController;

    public static RIQPreferenceAboutFragment newInstance() {
        return new RIQPreferenceAboutFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Only the first attach assigns the controller. A host that does not implement the
        // interface throws here.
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TrackingClient.logPageView("RIQPreferenceAboutFragment");

        PreferenceManager preferenceManager = getPreferenceManager();
        // Must precede inflation so the entries bind to the per-user preferences file.
        preferenceManager.setSharedPreferencesName(
            RIQPreferences.getDefaultUserPreferencesName(getActivity()));
        addPreferencesFromResource(R.xml.preferences_about);

        Preference appVersionPreference = findPreference("pref_version");
        // The summary is the formatted version string, filled in once at creation.
        appVersionPreference.setSummary(getVersionString(getActivity()));

        findPreference("pref_terms").setOnPreferenceClickListener(this);
        findPreference("pref_privacy").setOnPreferenceClickListener(this);
        findPreference("pref_credits").setOnPreferenceClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(R.string.about);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Returns true for every key, marking the click as handled. Keys not listed simply return.
        switch(preference.getKey()) {
            case "pref_terms":
                // launch Terms of Use
                TrackingClient.logClick("pref_terms", "RIQPreferenceAboutFragment");
                mPreferenceController.showEula();
                break;
            case "pref_privacy":
                // launch Privacy Statement
                TrackingClient.logClick("pref_privacy", "RIQPreferenceAboutFragment");
                // ACTION_VIEW on a web address lets the system choose a browser or another handler
                // for it.
                Intent intent = new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://www.salesforce.com/company/privacy/")
                );
                startActivity(intent);
                break;
            case "pref_credits":
                TrackingClient.logClick("pref_credits", "RIQPreferenceAboutFragment");
                if (mPreferenceController != null) {
                    mPreferenceController.showCredits();
                }
                break;
        }
        return true;
    }

    /**
     * Formats the display text from the app name plus this package's versionName and versionCode,
     * in that argument order. For example, name 3.2 with code 42 fills the resource's second and
     * third arguments. If the package lookup fails, it returns a fixed label instead.
     */
    public static String getVersionString(Activity activity) {
        try {
            PackageInfo packageInfo = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0);
            int versionCode = packageInfo.versionCode;
            String versionName = packageInfo.versionName;

            Resources res = activity.getResources();
             return res.getString(
                    R.string.pref_app_version_display,
                    res.getString(R.string.app_name), versionName, versionCode
            );
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            return "SalesforceIQ";
        }

    }
}
