/*
 * Shows the contact-sharing and activity-sharing switches for the current organization. Each
 * switch starts from the value in RIQDefaultSharedPreferences. On each toggle, a background task
 * sends the new value to the server for the stored organization id, using the account's auth
 * token. A failed update only shows a toast; the switch keeps the new position.
 */
package com.calvovik.android.crm.prefs;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.widget.Toast;

import androidx.core.preference.PreferenceFragment;

import com.calvovik.android.R;
import com.calvovik.android.auth.RIQAccount;
import com.calvovik.android.data.network.NetworkUtil;
import com.calvovik.tracking.TrackingClient;

/** Fragment for displaying preferences related to an organization. */
public class OrganizationSettingsCalvoVikFragment extends PreferenceFragment
    implements Preference.OnPreferenceChangeListener {

  public static OrganizationSettingsCalvoVikFragment newInstance() {
    return new OrganizationSettingsCalvoVikFragment();
  }

  @Override
  public void onResume() {
    super.onResume();
    getActivity().setTitle(R.string.organization_settings);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    TrackingClient.logPageView("OrgSettingsCalvoVik");

    // Use per user preferences
    getPreferenceManager().setSharedPreferencesName(
        RIQPreferences.getDefaultUserPreferencesName(getActivity()));

    addPreferencesFromResource(R.xml.preferences_calvovik_org);

    // Contact Sharing

    SwitchPreference contactSharing = (SwitchPreference) findPreference("pref_contact_sharing");
    // The initial state comes from RIQDefaultSharedPreferences, not from whatever the switch last
    // saved in the preference file.
    contactSharing.setChecked(
        RIQDefaultSharedPreferences.getInstance(getActivity()).isContactSharingEnabled());
    contactSharing.setOnPreferenceChangeListener(this);

    // Activity Sharing

    SwitchPreference activitySharing = (SwitchPreference) findPreference("pref_activity_sharing");
    activitySharing.setChecked(
        RIQDefaultSharedPreferences.getInstance(getActivity()).isActivitySharingEnabled());
    activitySharing.setOnPreferenceChangeListener(this);
  }

  @Override
  public boolean onPreferenceChange(Preference preference, Object newValue) {
    // The keys match the switches registered in onCreate; any other key falls through and is still
    // accepted.
    switch (preference.getKey()) {
      case "pref_contact_sharing":
        boolean contactSharingEnabled = ((Boolean) newValue).booleanValue();
        shareContactsChanged(contactSharingEnabled);
        break;

      case "pref_activity_sharing":
        boolean activitySharingEnabled = ((Boolean) newValue).booleanValue();
        shareActivityChanged(activitySharingEnabled);
        break;
    }

    // Returning true accepts the new value at once, before the server call finishes.
    return true;
  }

  private void shareActivityChanged(final boolean enabled) {
    TrackingClient.logClick("share_activity_toggle", "OrgSettingsCalvoVik");

    // The application context is captured here so the background task does not use the fragment's
    // activity.
    final Context context = getActivity().getApplicationContext();
    // The organization id is read on the UI thread at toggle time, so a later organization change
    // does not redirect this request.
    final String orgId = RIQDefaultSharedPreferences.getInstance(context).getOrganizationId();

    new AsyncTask<Void, Void, Boolean>() {
      @Override
      protected Boolean doInBackground(Void... params) {
        // The auth token is fetched inside doInBackground, so any work it does stays off the main
        // thread.
        String authToken = RIQAccount.getAuthToken(context);
        return NetworkUtil.updateOrgShareActivity(authToken, orgId, enabled, context);
      }

      @Override
      protected void onPostExecute(Boolean success) {
        // onPostExecute runs on the main thread, where the toast can be shown.
        if (!success) {
          Toast.makeText(context, R.string.error_updating_contact_sharing_settings, Toast.LENGTH_SHORT).show();
        }
      }
    }.execute();
  }

  private void shareContactsChanged(final boolean enabled) {
    TrackingClient.logClick("share_contacts_toggle", "OrgSettingsCalvoVik");
    final Context context = getActivity().getApplicationContext();
    // The organization id is captured at toggle time, as for activity sharing.
    final String orgId = RIQDefaultSharedPreferences.getInstance(context).getOrganizationId();

    new AsyncTask<Void, Void, Boolean>() {
      @Override
      protected Boolean doInBackground(Void... params) {
        String authToken = RIQAccount.getAuthToken(context);
        return NetworkUtil.updateOrgShareContact(authToken, orgId, enabled, context);
      }

      @Override
      protected void onPostExecute(Boolean success) {
        if (!success) {
          Toast.makeText(context, R.string.error_updating_contact_sharing_settings, Toast.LENGTH_SHORT).show();
        }
      }
    }.execute();
  }
}
