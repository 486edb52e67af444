/*
 * Builds the account settings screen from preference XML and routes clicks and switch changes
 * through the onPreferenceClick and onPreferenceChange switches, keyed by preference key. Extra
 * admin entries are added only when the hasDebugOptions resource is true. The host activity must
 * implement RIQPreferenceController and UploadTaskListener: the fragment hands navigation and
 * snackbar messages to the controller and asks the listener about the contacts upload task.
 * onCreate inflates and wires the entries and drops those that don't fit the organization type,
 * and onResume refreshes summaries and alert widgets from shared preferences and
 * DataSourceManager. Longer work runs through loader id 0, a progress dialog task, sync requests
 * and the activity-scoped DataSourceViewModel, whose delete result comes back through an observer.
 */
package com.calvovik.android.crm.prefs;

import android.accounts.Account;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.SwitchPreference;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.preference.PreferenceFragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.android.email.InsightSyncPreferences;
import com.android.email.provider.AccountReconciler;
import com.android.emailcommon.provider.EmailContent;
import com.android.mail.preferences.MailPrefs;
import com.calvovik.android.R;
import com.calvovik.android.auth.AuthenticatedProgressDialogTask;
import com.calvovik.android.auth.RIQAccount;
import com.calvovik.android.data.LiveDataUtils;
import com.calvovik.android.data.loader.CreateDemoFupLoader;
import com.calvovik.android.data.model.ConsumableResource;
import com.calvovik.android.data.network.NetworkUtil;
import com.calvovik.android.data.security.RIQKeystore;
import com.calvovik.android.fcm.RegistrationIntentService;
import com.calvovik.android.ui.cling.TutorialStateStore;
import com.calvovik.android.utils.DataSourceManager;
import com.calvovik.android.utils.DebugLogIntentService;
import com.calvovik.android.utils.RateApp;
import com.calvovik.tracking.AiltnTrackingUtil;
import com.calvovik.tracking.TrackingClient;

import java.util.List;

import org.json.JSONObject;

public class RIQPreferenceFragment extends PreferenceFragment
  implements DataSourceManager.InvalidateCacheListener, RateApp.Listener,
        Preference.OnPreferenceClickListener,
        Preference.OnPreferenceChangeListener, LoaderManager.LoaderCallbacks {
  /**
   * Taken from the host activity in onAttach and used for every navigation and snackbar message
   * this fragment produces.
   */
  RIQPreferenceController mPreferenceController;
  /**
   * Taken from the host activity in onAttach; asked whether the contacts upload is running and
   * told to cancel it on logout.
   */
  UploadTaskListener mUploadTaskListener;

  /**
   * Assigned only at the end of onCreate, which runs before onResume and before any click, so
   * setSummaryForOrganizationSettingsPreference and deleteSalesCloudUser can read it.
   */
  private RIQDefaultSharedPreferences mDefaultSharedPreferences;
  /**
   * Kept as fields because their titles, summaries or alert widgets are rewritten on every resume.
   */
  private Preference mOrganizationPreference;
  private Preference mOrgSettings;
  private Preference mConnectedAccounts;
  /**
   * Obtained in onActivityCreated from the activity's ViewModelProvider, so it is the same
   * instance for every fragment of that activity.
   */
  private DataSourceViewModel mDataSourceViewModel;

  @Override
  public Loader onCreateLoader(int loaderId, Bundle bundle) {
    if (loaderId == 0) {
      return new CreateDemoFupLoader(getContext());
    }
    throw new IllegalArgumentException("unknown loader id " + loaderId);
  }

  @Override
  public void onLoadFinished(Loader loader, Object result) {
    // The result is unboxed to a primitive boolean, so a null result would throw
    // NullPointerException here.
    if (loader.getId() == 0) {
      boolean success = (boolean) result;
      if (success) {
        mPreferenceController.showSnackbarMessage(getString(R.string.demo_fup_created), R.color.color_primary);
      } else {
        mPreferenceController.showSnackbarMessage(getString(R.string.demo_fup_failed), R.color.coral_minus1);
      }
    }
  }

  public static RIQPreferenceFragment newInstance() {
    return new RIQPreferenceFragment();
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    if (mPreferenceController == null) {
      if (context instanceof RIQPreferenceController) {
        mPreferenceController = (RIQPreferenceController) context;
      } else {
        throw new RuntimeException("Unable to set listener, activity should implement the interface");
      }
    }

    if (mUploadTaskListener == null) {
      if (context instanceof UploadTaskListener) {
        mUploadTaskListener = (UploadTaskListener) context;
      } else {
        throw new RuntimeException("Unable to set listener, activity should implement the interface");
      }
    }
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    mDataSourceViewModel = ViewModelProviders.of(getActivity()).get(DataSourceViewModel.class);

    // The delete result observer is registered with this fragment as lifecycle owner;
    // deleteSalesCloudUser only triggers the work, and the outcome is handled in
    // mDeleteSalesCloudUserResultObserver.
    LiveDataUtils.reObserve(mDataSourceViewModel.getDeleteSalesCloudUserResultLiveData(),
        this, mDeleteSalesCloudUserResultObserver);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    TrackingClient.logPageView("AccountSettings");
    // The file name has to be set before addPreferencesFromResource so that the inflated
    // preferences read and persist their values in the per-user file, for example "42:default" for
    // user id 42.
    getPreferenceManager().setSharedPreferencesName(RIQPreferences.getDefaultUserPreferencesName(getActivity()));
    addPreferencesFromResource(R.xml.preferences);

    findPreference("pref_about").setOnPreferenceClickListener(this);

    // Every findPreference in this admin block is dereferenced directly, so each key must exist in
    // the admin XML or onCreate throws NullPointerException.
    if (getResources().getBoolean(R.bool.hasDebugOptions)) {
      addPreferencesFromResource(R.xml.adminpreferences);

      findPreference("pref_admin_environment").setOnPreferenceClickListener(this);
      findPreference("reset_tutorials").setOnPreferenceClickListener(this);
      findPreference("invalidate_datasource_cache").setOnPreferenceClickListener(this);
      findPreference("pref_sync").setOnPreferenceClickListener(this);
      findPreference("pref_fcm_token").setOnPreferenceClickListener(this);
      findPreference("pref_db_key").setOnPreferenceClickListener(this);
      findPreference("pref_request_log").setOnPreferenceClickListener(this);
      findPreference("pref_demo_suggested_fup").setOnPreferenceClickListener(this);
      findPreference("pref_rate_app").setOnPreferenceClickListener(this);
      findPreference("pref_delete_user").setOnPreferenceClickListener(this);
      findPreference("pref_reset_mail_special_views").setOnPreferenceClickListener(this);
      findPreference("pref_force_crash").setOnPreferenceClickListener(this);

      PreferenceCategory debugPreferenceCategory = (PreferenceCategory)
              findPreference("pref_key_experimental");

      Preference resetDemoPreference = findPreference("reset_demo");
      // reset_demo stays only for demo users; for anyone else it is removed from the experimental
      // category.
      if (RIQAccount.isDemoUser(getActivity())) {
        resetDemoPreference.setOnPreferenceClickListener(this);
      } else {
        debugPreferenceCategory.removePreference(resetDemoPreference);
      }

      Preference debugUserTrackingPreference = findPreference("pref_debug_user_tracking");
      debugUserTrackingPreference.setOnPreferenceClickListener(this);
      // The summary shows the current tracking debug state; clicking the entry can only enable it,
      // never disable it.
      if (TrackingClient.isDebugLogEnabled()) {
        debugUserTrackingPreference.setSummary(R.string.debug_user_tracking_enabled_summary);
      } else {
        debugUserTrackingPreference.setSummary(R.string.debug_user_tracking_disabled_summary);
      }

      SwitchPreference aiPoweredInboxEnablePreference =
              (SwitchPreference) findPreference("pref_enable_ai_powered_inbox");
      // The initial state is read from InsightSyncPreferences, the same store onPreferenceChange
      // writes to, not from this fragment's shared preferences file.
      aiPoweredInboxEnablePreference.setChecked(InsightSyncPreferences.isAiPoweredInboxEnabled(getContext()));
      aiPoweredInboxEnablePreference.setOnPreferenceChangeListener(this);

      SwitchPreference devModePreference = (SwitchPreference)
          findPreference("pref_react_native_dev_mode");
      // The initial state comes from RIQDefaultSharedPreferences, matching where
      // onPreferenceChange stores the new value.
      devModePreference.setChecked(RIQDefaultSharedPreferences.getInstance(getContext()).isReactNativeDevModeEnabled());
      devModePreference.setOnPreferenceChangeListener(this);
    }

    // mOrgSettings must be assigned before updateOrgSettingsPreference runs, because that method
    // dereferences it; it runs again on every resume.
    mOrgSettings = findPreference("pref_organization_settings");
    mOrgSettings.setOnPreferenceClickListener(this);

    // Show Org header and summary dynamically
    // on runtime
    updateOrgSettingsPreference();

    findPreference("pref_help").setOnPreferenceClickListener(this);
    findPreference("pref_send_log_for_diagnosis").setOnPreferenceClickListener(this);

    mOrganizationPreference = findPreference("pref_organization");
    mOrganizationPreference.setOnPreferenceClickListener(this);

    findPreference("pref_email_settings").setOnPreferenceClickListener(this);
    findPreference("pref_my_work_hours").setOnPreferenceClickListener(this);
    mConnectedAccounts = findPreference("pref_connected_accounts");
    mConnectedAccounts.setOnPreferenceClickListener(this);
    RIQDefaultSharedPreferences riqSharedPrefs = RIQDefaultSharedPreferences.getInstance(getActivity());
    if (!riqSharedPrefs.isCalvoVikOrganization()) {
      PreferenceGroup appPreferenceCategory = (PreferenceGroup) findPreference("pref_category_app");
      // Upload contacts is kept only for CalvoVik organizations.
      // setSummaryForContactsSettingsPreference relies on findPreference returning null once it
      // has been removed.
      Preference uploadContactsPreference = findPreference("pref_upload_contacts");
      appPreferenceCategory.removePreference(uploadContactsPreference);
    }

    findPreference("pref_open_notifications")
            .setOnPreferenceClickListener(this);
    findPreference("pref_insight_hub_settings")
            .setOnPreferenceClickListener(this);
    findPreference("pref_open_calendar_settings")
            .setOnPreferenceClickListener(this);
    // The insight hub entry is kept only when isSalesforceOrganization is true. Its click listener
    // was attached above, before the removal, so the order of these two blocks does not matter.
    if (!riqSharedPrefs.isSalesforceOrganization()) {
      PreferenceGroup appPreferenceCategory = (PreferenceGroup) findPreference("pref_category_app");
      Preference insightHubSettingsPreference = findPreference("pref_insight_hub_settings");
      appPreferenceCategory.removePreference(insightHubSettingsPreference);
    }

    Preference logout = findPreference("pref_logout");
    logout.setOnPreferenceClickListener(this);
    String emailAddress = RIQAccount.getEMailAddress(getActivity());
    logout.setSummary(getString(R.string.logged_in_as, emailAddress));
    mDefaultSharedPreferences = RIQDefaultSharedPreferences.getInstance(getActivity());
  }

  /**
   * The organization checks run in order and the first true one wins; if none is true, the title
   * and summary from the XML stay. In the last branch the alert widget is shown only while a
   * needs-attention message exists. Otherwise it is reset to 0, because an earlier resume may
   * already have set it.
   */
  private void updateOrgSettingsPreference() {
    if (RIQDefaultSharedPreferences.getInstance(getActivity()).isCalvoVikOrganization()) {
      mOrgSettings.setTitle(R.string.organization_settings);
      mOrgSettings.setSummary(R.string.manage_sharing_settings);
    } else if (RIQDefaultSharedPreferences.getInstance(getActivity()).isNoOrganization()) {
      mOrgSettings.setTitle(R.string.no_organization_settings);
      mOrgSettings.setSummary(R.string.no_organization_settings);
    } else if (RIQDefaultSharedPreferences.getInstance(getActivity()).isSalesforceOrganization()) {
      if (DataSourceManager.getInstance().getSalesforceNeedsAttentionMessage() == null) {
        mOrgSettings.setWidgetLayoutResource(0);
        mOrgSettings.setTitle(R.string.salesforce_settings);
        mOrgSettings.setSummary(R.string.customize_salesforce_connection);
      } else {
        mOrgSettings.setWidgetLayoutResource(R.layout.data_source_preference_alert);
        mOrgSettings.setTitle(R.string.salesforce_settings);
        mOrgSettings.setSummary(DataSourceManager.getInstance().getSalesforceNeedsAttentionMessage());
      }
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    getActivity().setTitle(R.string.settings);
    // Every resume re-reads organization name, upload entry, account alerts and organization type,
    // so changes made on other screens show up on return.
    setSummaryForOrganizationSettingsPreference();
    setSummaryForContactsSettingsPreference();
    updateConnectedAccountsPreference();
    updateOrgSettingsPreference();
  }

  private void updateConnectedAccountsPreference() {
    // Shows the alert widget and the message while DataSourceManager reports one, and otherwise
    // clears the widget and restores the default summary.
    if (DataSourceManager.getInstance().getNeedsAttentionMessage() == null) {
      mConnectedAccounts.setWidgetLayoutResource(0);
      mConnectedAccounts.setSummary(R.string.manage_email_accounts);
    } else {
      mConnectedAccounts.setWidgetLayoutResource(R.layout.data_source_preference_alert);
      mConnectedAccounts.setSummary(DataSourceManager.getInstance().getNeedsAttentionMessage());
    }
  }

  private void setSummaryForOrganizationSettingsPreference() {
    String organizationName = mDefaultSharedPreferences.getOrganizationName();
    // Both a null and an empty organization name fall back to the no-organization string.
    if (!TextUtils.isEmpty(organizationName)) {
      mOrganizationPreference.setSummary(organizationName);
    } else {
      mOrganizationPreference.setSummary(R.string.pref_organization_settings_no_organization);
    }
  }

  private void setSummaryForContactsSettingsPreference() {
    // Returns null when onCreate removed the upload entry, so the listener is attached here rather
    // than in onCreate.
    Preference preference = findPreference("pref_upload_contacts");
    if (preference != null) {
      preference.setOnPreferenceClickListener(this);
      preference.setSummary(R.string.pref_upload_contacts_summary);
    }
  }

  @Override
  public boolean onPreferenceChange(Preference preference, Object newValue) {
    // Returning true lets the switch persist the new value; keys not listed are also accepted
    // unchanged.
    switch (preference.getKey()) {
      case "pref_enable_ai_powered_inbox": {
        boolean aiEnabled = (boolean) newValue;
        InsightSyncPreferences.setAiPoweredInboxEnabled(getContext(), aiEnabled);
        if (aiEnabled) {
          // An email sync is requested only when the switch is turned on, not when it is turned
          // off.
          requestEmailSyncForAllAccounts();
        }
        break;
      }
      case "pref_react_native_dev_mode": {
        boolean enabled = (boolean) newValue;
        RIQDefaultSharedPreferences.getInstance(getContext())
                .setReactNativeDevModeEnabled(enabled);
      }
    }
    return true;
  }

  @Override
  public boolean onPreferenceClick(Preference preference) {
    // Every case reports the click as handled by returning true, and keys with no case do nothing.
    switch (preference.getKey()) {
      case "pref_organization_settings": {
        TrackingClient.logClick("pref_organization_settings", "AccountSettings");
        mPreferenceController.showOrganizationSettings();
        break;
      }
      case "pref_logout": {
        TrackingClient.logClick("pref_logout", "AccountSettings");
        AiltnTrackingUtil.logClick(getContext(), "Logout Selected", "Settings");
        logout();
        break;
      }
      case "pref_about": {
        TrackingClient.logClick("pref_about", "AccountSettings");
        mPreferenceController.showAbout();
        break;
      }
      case "pref_rate_app": {
        RateApp.showEnjoyingDialog(getActivity(), this);
        break;
      }
      case "pref_delete_user": {
        deleteSalesCloudUser();
        break;
      }
      case "pref_upload_contacts": {
        TrackingClient.logClick("pref_upload_contacts", "AccountSettings");
        // The upload screen opens only while no upload task runs; otherwise a snackbar says one is
        // in progress.
        if (!mUploadTaskListener.isRunning()) {
          mPreferenceController.showUploadContacts();
        } else {
          mPreferenceController.showSnackbarMessage(getString(R.string.pref_upload_contacts_currently),
              R.color.color_primary);
        }
        break;
      }
      case "pref_demo_suggested_fup": {
        // initLoader reuses loader 0 if it still exists instead of starting it again; onPause
        // destroys it, so a click after a pause creates a fresh CreateDemoFupLoader.
        getLoaderManager().initLoader(0, null, this);
        break;
      }
      case "pref_help": {
        TrackingClient.logClick("pref_help", "AccountSettings");
        // Opens the help page in whatever app handles ACTION_VIEW for that URI.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://help.salesforce.com/articleView?id=inbox.htm")));
        break;
      }
      case "pref_admin_environment": {
        mPreferenceController.showEnvironmentSettings("environment_riq", null);
        break;
      }
      case "pref_sync": {
        forceSync();
        break;
      }
      case "reset_demo": {
        resetDemo();
        break;
      }
      case "pref_db_key": {
        showDatabaseKey();
        break;
      }
      case "pref_fcm_token": {
        showFcmToken();
        break;
      }
      case "pref_request_log": {
        showNetworkRequestLog();
        break;
      }
      case "reset_tutorials": {
        TrackingClient.logClick("reset_tutorials", "AccountSettings");
        // Tutorial state is cleared in two places: the TutorialStateStore and the inbox-now key in
        // the insight hub settings.
        TutorialStateStore.newInstance(getActivity()).clearAll();
        resetInboxNowTutorial();
        mPreferenceController.showSnackbarMessage(getString(R.string.prefs_reset_tutorials_message),
            R.color.color_primary);
        break;
      }
      case "pref_organization": {
        TrackingClient.logClick("pref_organization", "AccountSettings");
        mPreferenceController.showOrganizationPicker();
        break;
      }
      case "invalidate_datasource_cache": {
        TrackingClient.logClick("invalidate_datasource_cache", "AccountSettings");
        DataSourceManager dataSourceManager = DataSourceManager.getInstance();
        // This fragment is registered as listener before invalidation starts, so
        // onFinishInvalidateCaches reports back here.
        dataSourceManager.setInvalidateCacheListenerListener(this);
        dataSourceManager.invalidateDataSourceCaches();
        break;
      }
      case "pref_connected_accounts": {
        TrackingClient.logClick("pref_connected_accounts", "AccountSettings");
        mPreferenceController.showConnectedAccounts();
        break;
      }
      case "pref_email_settings": {
        TrackingClient.logClick("pref_email_settings", "AccountSettings");
        mPreferenceController.showEmailSettings();
        break;
      }
      case "pref_send_log_for_diagnosis": {
        // The static sIsRunning flag prevents enqueueing a second log job while one is still
        // running.
        if (DebugLogIntentService.sIsRunning) {
          mPreferenceController.showSnackbarMessage(
                  getString(R.string.pref_send_log_for_diagnosis_already_running),
                  R.color.coral_minus1);
        } else {
          Intent intent = new Intent(getContext(), DebugLogIntentService.class);
          DebugLogIntentService.enqueueWork(getContext(), intent);
          // After the log job is queued, an email sync is requested for every account.
          requestEmailSyncForAllAccounts();
          mPreferenceController.showSnackbarMessage(
                  getString(R.string.pref_send_log_for_diagnosis_start_logging),
                  R.color.color_primary);
        }
        break;
      }
      case "pref_my_work_hours": {
        mPreferenceController.showMyWorkHours();
        break;
      }
      case "pref_open_calendar_settings": {
        TrackingClient.logClick("pref_open_calendar_settings", "AccountSettings");
        mPreferenceController.showCalendarPreferences();
        break;
      }
      case "pref_open_notifications": {
        TrackingClient.logClick("pref_open_notifications", "AccountSettings");
        mPreferenceController.showNotificationPreferences();
        break;
      }
      case "pref_insight_hub_settings": {
        TrackingClient.logClick("pref_insight_hub_settings", "AccountSettings");
        mPreferenceController.showInsightHubPreferences();
        break;
      }
      case "pref_force_crash": {
        // Throws on purpose, so this case needs no break.
        throw new RuntimeException("test crash");
      }
      case "pref_reset_mail_special_views": {
        MailPrefs mailPrefs = MailPrefs.get(getContext());
        mailPrefs.resetConversationPhotoTeaser();
        mailPrefs.resetLongPressToSelectTip();
        break;
      }
      case "pref_debug_user_tracking": {
        TrackingClient.enableDebugLog();
        // Only the enabled summary is set, matching the one-way enableDebugLog call.
        preference.setSummary(R.string.debug_user_tracking_enabled_summary);
        break;
      }
    }
    return true;
  }

  @Override
  public void onFinishInvalidateCaches(boolean isSuccess) {
    // isSuccess is not checked, so the same confirmation appears whether or not invalidation
    // succeeded.
    mPreferenceController.showSnackbarMessage(getString(R.string.prefs_invalidate_data_source_cache_message),
        R.color.color_primary);
  }

  private void resetInboxNowTutorial() {
    // Returns without changes when the fragment is detached and has no context.
    if (getContext() == null) {
      return;
    }
    RIQDefaultSharedPreferences riqDefaultSharedPreferences =
            RIQDefaultSharedPreferences.getInstance(getContext());
    JSONObject insightHubSettings = riqDefaultSharedPreferences.getInsightHubSettings();
    // Only that one key is removed; the other insight hub settings are written back as they were
    // read.
    insightHubSettings.remove("showInboxNowTutorial");
    riqDefaultSharedPreferences.setInsightHubSettings(insightHubSettings);
  }

  private void resetDemo() {
    // The network reset runs in run with an auth token supplied by the task; onSuccess and
    // onException call super before acting on the result.
    new AuthenticatedProgressDialogTask<Boolean>(getActivity(), R.string.resetting_demo) {
      @Override
      protected Boolean run(String authToken) throws Exception {
        return NetworkUtil.resetDemo(authToken, mContext);
      }

      @Override
      protected void onSuccess(Boolean response) throws Exception {
        super.onSuccess(response);
        // A true response shows the snackbar and then logs out; false shows the error.
        if (response) {
          mPreferenceController.showSnackbarMessage(mContext.getString(R.string.demo_is_being_reset),
              R.color.color_primary);
          RIQPreferenceFragment.this.logout();
        } else {
          mPreferenceController.showSnackbarMessage(mContext.getString(R.string.error_resetting_demo),
              R.color.coral_minus1);
        }
      }

      @Override
      protected void onException(Exception exception) throws RuntimeException {
        super.onException(exception);
        Log.e(RIQPreferenceFragment.class.getSimpleName(), "Error resetting demo", exception);
        mPreferenceController.showSnackbarMessage(mContext.getString(R.string.error_resetting_demo),
            R.color.coral_minus1);
      }
    }.start();
  }

  private void forceSync() {
    Bundle extras = new Bundle();
    // The expedited and manual flags ask the sync framework to run the sync now.
    extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
    extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
    // Targets the single RIQAccount account and the contact provider authority, unlike
    // requestEmailSyncForAllAccounts, which loops over email accounts.
    ContentResolver.requestSync(
        RIQAccount.getAccount(getActivity().getApplicationContext()),
        "com.calvovik.android.contactprovider",
        extras);
  }

  private void logout() {
    TrackingClient.logClick("btn_signout", "AccountSettings");
    // The upload task is cancelled before the view model logs out; reset demo and delete user also
    // go through this method.
    mUploadTaskListener.cancelTask();
    ViewModelProviders.of(getActivity()).get(PreferenceViewModel.class).logout();
  }

  private void showNetworkRequestLog() {
    // The request log is copied to the clipboard, written to logcat at error level and shown in a
    // snackbar.
    String requestLog = NetworkUtil.getRequestLog();
    ClipboardManager clipboard = (ClipboardManager)
        getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
    ClipData clip = ClipData.newPlainText("Network Request Log", requestLog);
    clipboard.setPrimaryClip(clip);
    Log.e(RIQPreferenceFragment.class.getSimpleName(), requestLog);
    mPreferenceController.showSnackbarMessage(requestLog, R.color.color_primary);
  }

  private void showFcmToken() {
    String fcmToken = RegistrationIntentService.getFcmToken(getActivity());
    ClipboardManager clipboard = (ClipboardManager)
        getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
    // Only here is the clipboard service checked for null before use.
    if (clipboard != null) {
      ClipData clip = ClipData.newPlainText("RIQ FCM token", fcmToken);
      clipboard.setPrimaryClip(clip);
    }
    mPreferenceController.showSnackbarMessage(
        getString(R.string.fcm_token_copied_to_clipboard, fcmToken), R.color.color_primary);
  }

  private void showDatabaseKey() {
    // Copies the base64 key from RIQKeystore to the clipboard and shows it in a snackbar.
    String databaseKey = RIQKeystore.getKeyBase64(getContext());
    ClipboardManager clipboard = (ClipboardManager)
        getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
    ClipData clip = ClipData.newPlainText("RIQ database key", databaseKey);
    clipboard.setPrimaryClip(clip);
    mPreferenceController.showSnackbarMessage(databaseKey, R.color.color_primary);
  }

  private void deleteSalesCloudUser() {
    // Does nothing unless isSalesforceOrganization is true; the result then arrives through
    // mDeleteSalesCloudUserResultObserver.
    if (!mDefaultSharedPreferences.isSalesforceOrganization()) {
      return;
    }

    mDataSourceViewModel.deleteSalesCloudUser();
  }

  private final Observer<ConsumableResource<Boolean>> mDeleteSalesCloudUserResultObserver =
      new Observer<ConsumableResource<Boolean>>() {
        @Override
        public void onChanged(ConsumableResource<Boolean> deleteSalesCloudUserResource) {
          // Null or already consumed resources are skipped, so a result delivered again does not
          // repeat the logout or the snackbar.
          if (deleteSalesCloudUserResource == null || deleteSalesCloudUserResource.isConsumed()) {
            return;
          }
          // Each handled status calls getValueAndConsume before acting: 1 logs out, 2 shows the
          // no-connection message, and 3 to 7 show the delete error. Any other status is left
          // unconsumed and does nothing.
          switch (deleteSalesCloudUserResource.mStatus) {
            case 1:
              deleteSalesCloudUserResource.getValueAndConsume();
              logout();
              break;
            case 2:
              deleteSalesCloudUserResource.getValueAndConsume();
              mPreferenceController.showSnackbarMessage(
                      getString(R.string.no_internet_connection_warning_msg),
                      R.color.coral_minus1);
              break;
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
              deleteSalesCloudUserResource.getValueAndConsume();
              mPreferenceController.showSnackbarMessage(
                      getString(R.string.prefs_delete_user_error),
                      R.color.coral_minus1);
          }
        }
      };

  @Override
  public void showRateAppWarningMessage(String errorMsg, int errorCode) {
    // errorMsg and errorCode are ignored; the same install message is shown for every failure.
    mPreferenceController.showSnackbarMessage(
            getString(R.string.rate_app_warning_message_install_play_service),
            R.color.coral_minus1);
  }

  private void requestEmailSyncForAllAccounts() {
    Bundle extras = new Bundle();
    extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
    extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
    // Requests one expedited manual sync on the email authority for each account returned; an
    // empty list requests nothing.
    List<Account> amAccounts = AccountReconciler.getAllAmAccounts(getContext());
    int size = amAccounts.size();
    for (int i = 0; i < size; i++) {
      ContentResolver.requestSync(
              amAccounts.get(i), EmailContent.AUTHORITY, extras);
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    // Destroying loader 0 here makes the next demo-follow-up click create a new loader instead of
    // reusing a finished one.
    getLoaderManager().destroyLoader(0);
  }

  @Override
  public void onLoaderReset(Loader loader) {
  }

  /**
   * Implemented by the host activity, which owns the contacts upload task this fragment queries
   * and cancels.
   */
  public interface UploadTaskListener {
    boolean isRunning();
    void cancelTask();
  }
}
