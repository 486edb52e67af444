/*
 * Hosts the settings screens in one fragment container and swaps them through replaceFragment when
 * the hosted fragments call back. It routes data-source sign-in either to inline authentication
 * fragments or to separate authentication activities, whose results return through
 * onActivityResult. Three view-model LiveData streams (logout, disable data source and delete data
 * source) drive a shared progress dialog and snackbar, and each observer ignores results that are
 * already consumed. Pops that follow asynchronous results go through handlePopBackStack, which
 * does nothing after onPause, while finishing, or when one entry or fewer remains. Receivers are
 * registered in onStart and onResume and removed in the matching onStop and onPause.
 */
package com.calvovik.android.crm.prefs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.ColorRes;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.calendar.CalendarController;
import com.android.mail.ui.RIQFragmentController;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.calvovik.android.R;
import com.calvovik.android.auth.AuthenticationErrorDialogFragment;
import com.calvovik.android.auth.ExchangeAuthenticationFragment;
import com.calvovik.android.auth.ExchangeAuthenticationListener;
import com.calvovik.android.auth.GoogleOAuth2AuthenticationActivity;
import com.calvovik.android.auth.OAuth2AuthenticationFragment;
import com.calvovik.android.auth.OAuth2AuthenticationListener;
import com.calvovik.android.auth.Office365OAuth2AuthenticationActivity;
import com.calvovik.android.auth.OnKeyboardEventTriggerScrollListener;
import com.calvovik.android.auth.OpenRegistrationAuthenticationListener;
import com.calvovik.android.auth.SalesforceOAuth2AuthenticationActivity;
import com.calvovik.android.auth.TermsOfServiceFragment;
import com.calvovik.android.core.LucidAndroidApplication;
import com.calvovik.android.crm.LauncherActivity;
import com.calvovik.android.crm.RIQToolbarController;
import com.calvovik.android.data.model.ConsumableResource;
import com.calvovik.android.data.model.Resource;
import com.calvovik.android.data.model.SalesforceCrmObject;
import com.calvovik.android.data.network.NetworkUtil;
import com.calvovik.android.data.network.retrofit.IQHttpException;
import com.calvovik.android.data.network.retrofit.NetworkApi;
import com.calvovik.android.data.network.retrofit.serviceInterface.DataSourceApiService;
import com.calvovik.android.data.providers.DataSources;
import com.calvovik.android.data.providers.Organizations;
import com.calvovik.android.salesforce.SalesforceFavoriteObjectTypesFragment;
import com.calvovik.android.salesforce.SalesforceObjectTypesPickerFragment;
import com.calvovik.android.salesforce.SalesforcePreferenceFragment;
import com.calvovik.android.salesforce.SalesforceRecordQueryFilterFragment;
import com.calvovik.android.salesforce.SalesforceUtil;
import com.calvovik.android.ui.KeyboardEventHandler;
import com.calvovik.android.ui.KeyboardUtil;
import com.calvovik.android.ui.SupportFragmentUtil;
import com.calvovik.android.utils.DataSourceManager;
import com.calvovik.android.utils.DebugLogBroadcastReceiver;
import com.calvovik.android.utils.SnackbarUtil;
import com.calvovik.dto.client.OrganizationDTO;
import com.calvovik.dto.client.UserCredentialDTO;
import com.calvovik.tracking.TrackingClient;
import com.salesforce.chatter.reactnative.InboxReactFragment;
import com.salesforce.chatter.reactnative.ReactNativeHostActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Activity that houses all the preference/settings fragments
 */
public class RIQPreferenceActivity extends AppCompatActivity implements
        RIQPreferenceController,
        KeyboardEventHandler.Listener,
        DataSourceListFragment.DataSourceListFragmentListener,
        OpenRegistrationAuthenticationListener,
        OAuth2AuthenticationListener,
        ExchangeAuthenticationListener,
        DataSourceSettingsFragment.DataSourceSettingsFragmentListener,
        EditEmailSignatureFragment.EditEmailSignatureFragmentListener,
        UploadContactsFragment.UploadContactsFragmentListener,
        RIQPreferenceFragment.UploadTaskListener,
        EnvironmentPreferenceFragment.Listener,
        DefaultHardwareBackBtnHandler,
        ReactNativeHostActivity,
        RIQFragmentController {

    /**
     * Used as the log tag and as the screen name in the React Native click tracking.
     */
    private static final String TAG = "RIQPreferenceActivity";

    private FragmentManager mFragmentManager;
    private LocalBroadcastManager mLocalBroadcastManager;
    private KeyboardEventHandler mKeyboardEventHandler;
    /**
     * Read once in onCreate; when true, onKeyboardDidShow does nothing.
     */
    private boolean mHasHardwareKeyboard;
    /**
     * Created in onResume and unregistered and nulled in onPause, so it is non-null only while the
     * activity is resumed.
     */
    private BroadcastReceiver mDebugLogBroadcastReceiver;

    private DataSourceViewModel mDataSourceViewModel;

    /**
     * Last fragment placed by replaceFragment or showContentFragment, which onKeyboardDidShow asks
     * to scroll. Back-stack pops do not update it, so it can refer to a screen no longer shown;
     * the visibility check in onKeyboardDidShow covers that case.
     */
    private Fragment mCurrentFragment;

    /**
     * Local broadcast action handled by mBroadcastReceiver between onStart and onStop.
     */
    private IntentFilter mIntentFilter =
            new IntentFilter("com.calvovik.android.pref/organization_changed");
    /**
     * Set to the Salesforce credential's data source id in onAuthenticationSuccess and returned by
     * switchToOrganizationId. While it is set, the next organization-changed broadcast clears it
     * instead of popping a screen.
     */
    private String mNewOrgId;
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Example: after a Salesforce sign-in mNewOrgId holds the new id, so the first
            // broadcast only resets it to null. A later broadcast, with mNewOrgId null, pops the
            // top screen.
            if (mNewOrgId == null) {
                mFragmentManager.popBackStack();
            } else {
                mNewOrgId = null;
            }
        }
    };

    /**
     * True between onPause and the next onResume. While it is set, handlePopBackStack refuses to
     * pop, so results that arrive in the background leave the back stack unchanged.
     */
    private boolean mIsOnPauseCalled = false;

    /**
     * Id passed to the last createOrUpdateDataSource call, which is null when a new source is
     * added; onSalesforceEnvironmentSettings hands it to the environment screen.
     */
    private String mDataSourceId = null;

    /**
     * Snackbar shown by showSnackbarMessage, or null. The dismiss callback and onResume clear it,
     * and onPause dismisses it.
     */
    private Snackbar mSnackbar = null;

    private Snackbar.Callback mSnackbarCallback = new Snackbar.Callback() {
        @Override
        public void onDismissed(Snackbar snackbar, int event) {
            super.onDismissed(snackbar, event);
            // Clearing the reference lets the next showSnackbarMessage create a fresh snackbar.
            mSnackbar = null;
        }
    };

    /**
     * Shared by all three result observers. showProgress overwrites it, so each observer calls
     * dismissProgress first to close any dialog still on screen.
     */
    private ProgressDialog mProgress;

    /**
     * Last upload task started by onUploadBegin; cancelTask cancels it.
     */
    public UploadContactsAsyncTask mUploadingTask;

    /**
     * Observer for the preference view model's logout result, registered in onCreate.
     */
    private final Observer<ConsumableResource<Boolean>> mLogoutResultObserver =
            new Observer<ConsumableResource<Boolean>>() {
        @Override
        public void onChanged(@Nullable ConsumableResource<Boolean> resource) {
            // LiveData redelivers its latest value to an observer that becomes active again, for
            // example after recreation. The consumed flag stops a finished logout from being
            // handled twice.
            if (resource == null || resource.isConsumed()) {
                return;
            }

            switch (resource.mStatus) {
                // Status 0 shows the signing-out progress dialog and leaves the resource
                // unconsumed, so the later status is still handled.
                case 0:
                    dismissProgress();
                    showProgress(getString(R.string.signing_out));
                    break;

                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    Log.e(TAG, "Error signing out");
                    // Falls through: the user is signed out locally even when the request failed
                case 1:
                    // The value is consumed before leaving so that it is marked as handled. The
                    // React Native host is then cleared, and finishAffinity closes this activity
                    // and those below it with the same affinity. The launcher starts in a cleared
                    // task, so no signed-in screen stays reachable through back.
                    dismissProgress();
                    resource.getValueAndConsume();
                    ((LucidAndroidApplication) getApplication()).getReactNativeHost().clear();
                    finishAffinity();
                    Intent intent = new Intent(RIQPreferenceActivity.this,
                            LauncherActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Observer for disabling a data source. Status 0 shows a progress dialog naming the source, 1
     * pops back, 2 shows the no-connection snackbar, and 3 to 7 show an error snackbar naming the
     * source. Any other status is ignored.
     */
    private final Observer<ConsumableResource<DataSourceViewModel.DataSourceInfo>>
            mDisableDataSourceResultObserver = new Observer<ConsumableResource<DataSourceViewModel.DataSourceInfo>>() {
        @Override
        public void onChanged(@Nullable ConsumableResource<DataSourceViewModel.DataSourceInfo> resource) {
            if (resource == null || resource.isConsumed()) {
                return;
            }

            switch (resource.mStatus) {
                case 0: {
                    dismissProgress();
                    DataSourceViewModel.DataSourceInfo dataSourceInfo = resource.getData();
                    // A null info at this stage gives an empty name in the loading message.
                    String name = dataSourceInfo != null ? dataSourceInfo.mDataSourceName : "";
                    showProgress(getString(R.string.pref_data_source_settings_disable_loading, name));
                    break;
                }
                case 1: {
                    dismissProgress();
                    resource.getValueAndConsume();
                    // Non-blocking pop, queued rather than run inline; handlePopBackStack skips it
                    // while paused or finishing.
                    handlePopBackStack(false);
                    break;
                }
                case 3:
                case 4:
                case 5:
                case 6:
                case 7: {
                    dismissProgress();
                    DataSourceViewModel.DataSourceInfo info = resource.getValueAndConsume();
                    String message = getString(R.string.pref_data_source_settings_disable_error,
                            info.mDataSourceName);
                    // Dropped if another snackbar is already shown or queued; see
                    // showSnackbarMessage.
                    showSnackbarMessage(message, R.color.coral_minus1);
                    break;
                }
                case 2: {
                    dismissProgress();
                    resource.getValueAndConsume();
                    showSnackbarMessage(getString(R.string.no_internet_connection_warning_msg),
                            R.color.coral_minus1);
                    break;
                }
            }
        }
    };

    /**
     * Observer for deleting a data source. Its status handling mirrors the disable observer, and
     * on success it may also switch the active organization.
     */
    private final Observer<ConsumableResource<DataSourceViewModel.DataSourceInfo>>
            mDeleteDataSourceResultObserver = new Observer<ConsumableResource<DataSourceViewModel.DataSourceInfo>>() {
        @Override
        public void onChanged(@Nullable ConsumableResource<DataSourceViewModel.DataSourceInfo> resource) {
            if (resource == null || resource.isConsumed()) {
                return;
            }

            switch (resource.mStatus) {
                case 0: {
                    dismissProgress();
                    DataSourceViewModel.DataSourceInfo dataSourceInfo = resource.getData();
                    String name = dataSourceInfo != null ? dataSourceInfo.mDataSourceName : "";
                    showProgress(getString(R.string.pref_data_source_settings_delete_loading, name));
                    break;
                }
                case 1: {
                    dismissProgress();
                    DataSourceViewModel.DataSourceInfo info = resource.getValueAndConsume();
                    // If the deleted data source is the active organization, switch to the
                    // organization with the most users.
                    if (info.mDataSourceId.equals(RIQDefaultSharedPreferences.getInstance(RIQPreferenceActivity.this)
                            .getOrganizationId())) {
                        // The replacement organization is stored through updateOrganization before
                        // the pop below runs.
                        OrganizationDTO nextActive = Organizations
                                .findOrganizationWithMostUserCount(RIQPreferenceActivity.this);
                        RIQDefaultSharedPreferences.getInstance(RIQPreferenceActivity.this).updateOrganization(nextActive);
                    }
                    handlePopBackStack(false);
                    break;
                }
                case 3:
                case 4:
                case 5:
                case 6:
                case 7: {
                    dismissProgress();
                    DataSourceViewModel.DataSourceInfo info = resource.getValueAndConsume();
                    // The delete failure message uses the same string resource as the disable
                    // failure.
                    String message = getString(R.string.pref_data_source_settings_disable_error,
                            info.mDataSourceName);
                    showSnackbarMessage(message, R.color.coral_minus1);
                    break;
                }
                case 2: {
                    dismissProgress();
                    resource.getValueAndConsume();
                    showSnackbarMessage(getString(R.string.no_internet_connection_warning_msg),
                            R.color.coral_minus1);
                    break;
                }
            }
        }
    };

    /**
     * The view models come from ViewModelProviders.of(this), so they survive configuration changes
     * and a pending result reaches the recreated activity. The observers use this activity as
     * lifecycle owner, so they are removed on destroy without explicit code.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Cached first because onStart, back handling and every fragment swap use it.
        mFragmentManager = getSupportFragmentManager();

        setContentView(R.layout.activity_preference);

        setupActionBar();

        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);

        mKeyboardEventHandler = new KeyboardEventHandler(this, this);
        mHasHardwareKeyboard = KeyboardUtil.hasHardwareKeyboard(this);

        mDataSourceViewModel = ViewModelProviders.of(this).get(DataSourceViewModel.class);
        mDataSourceViewModel.getDisableDataSourceResultLiveData().observe(this,
                mDisableDataSourceResultObserver);
        mDataSourceViewModel.getDeleteDataSourceResultLiveData().observe(this,
                mDeleteDataSourceResultObserver);

        PreferenceViewModel preferenceViewModel =
                ViewModelProviders.of(this).get(PreferenceViewModel.class);
        preferenceViewModel.getLogoutResultLiveData().observe(this,
                mLogoutResultObserver);

    }

    /**
     * The root settings list is placed only while the back stack is empty, so a restart with
     * pushed screens keeps those screens. The root itself is placed with addToBackStack false.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (mFragmentManager.getBackStackEntryCount() < 1) {
            replaceFragment(RIQPreferenceFragment.newInstance(),
                    "preference.riq_preference_fragment", false);
        }

        // Registered here and removed in onStop, so organization-changed broadcasts are handled
        // only while the activity is started.
        mLocalBroadcastManager.registerReceiver(mBroadcastReceiver, mIntentFilter);
    }

    @Override
    protected void onStop() {
        mLocalBroadcastManager.unregisterReceiver(mBroadcastReceiver);
        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in setupActionBar behaves like the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * With more than one back-stack entry the top screen is popped; with one entry or none the
     * activity finishes.
     */
    @Override
    public void onBackPressed() {
        if (mFragmentManager.getBackStackEntryCount() > 1) {
            mFragmentManager.popBackStack();
        } else {
            finish();
        }
    }

    /**
     * Resets the pause flag and any stale snackbar reference, then re-registers the keyboard and
     * debug-log listeners that onPause removed.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mKeyboardEventHandler.registerKeyboardEvent();

        mIsOnPauseCalled = false;
        mSnackbar = null;

        // Paired with the unregistration in onPause: shows the send-log result while on screen.
        mDebugLogBroadcastReceiver = new DebugLogBroadcastReceiver(this, android.R.id.content);
        mLocalBroadcastManager.registerReceiver(mDebugLogBroadcastReceiver,
                new IntentFilter("com.calvovik.android/logged_data"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        mKeyboardEventHandler.unregisterKeyboardEvent();

        // Nulling after unregistering keeps registration and removal paired across repeated pause
        // and resume cycles.
        if (mDebugLogBroadcastReceiver != null) {
            mLocalBroadcastManager.unregisterReceiver(mDebugLogBroadcastReceiver);
            mDebugLogBroadcastReceiver = null;
        }

        mIsOnPauseCalled = true;

        // Dismissing triggers mSnackbarCallback, which clears mSnackbar.
        if (mSnackbar != null) {
            mSnackbar.dismiss();
        }
    }

    /**
     * Handles the results of the authentication activities, which are started with the same value
     * 1 that is checked here. A null Intent is ignored, and result codes other than OK and
     * CANCELED are not handled.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1) {
            if (data == null) {
                return;
            }

            String pageName = data.getStringExtra("page_name");
            String username = data.getStringExtra("username");
            String authenticationType = data.getStringExtra("authentication_type");

            switch (resultCode) {
                case Activity.RESULT_OK:
                    String userCredentialDtoInJson = data.getStringExtra("user_credential_dto_in_json");
                    UserCredentialDTO userCredentialDto = null;
                    // An empty or absent extra, or JSON that Gson parses to null, leaves the DTO
                    // null. That case goes to the error path with the generic failure message and
                    // status 0.
                    if (!TextUtils.isEmpty(userCredentialDtoInJson)) {
                        userCredentialDto = NetworkUtil.sGson.fromJson(userCredentialDtoInJson, UserCredentialDTO.class);
                    }
                    if (userCredentialDto != null) {
                        onAuthenticationSuccess(pageName, authenticationType, userCredentialDto);
                    } else {
                        onAuthenticationError(pageName, authenticationType, false, username,
                                getString(R.string.authentication_error_fragment_failed_to_authenticate_message), 0);
                    }
                    break;

                // Cancellation is reported with canceled set to false, so the error dialog is
                // still shown with the returned message and status code, which defaults to 0 when
                // absent.
                case Activity.RESULT_CANCELED:
                    String message = data.getStringExtra("error_message");
                    int statusCode = data.getIntExtra("status_code", 0);
                    onAuthenticationError(pageName, authenticationType, false, username, message,
                            statusCode);
                    break;
            }
        }
    }

    /**
     * Both setTitle overloads write to the support action bar instead of the window title and do
     * nothing when no action bar is set.
     */
    @Override
    public void setTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return super.onKeyUp(keyCode, event);
    }

    /**
     * The toolbar is optional in the layout. The up arrow is enabled on whichever action bar
     * results, and its clicks arrive in onOptionsItemSelected.
     */
    private void setupActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

    }

    /**
     * Every screen goes into the R.id.fragment container through SupportFragmentUtil. Recording
     * the fragment keeps onKeyboardDidShow pointed at the newest screen.
     */
    private void replaceFragment(Fragment fragment, String tag, boolean addToBackStack) {
        SupportFragmentUtil.replaceFragment(mFragmentManager, R.id.fragment,
                fragment, tag, true, addToBackStack);

        mCurrentFragment = fragment;
    }

    /**
     * Chooses a sign-in flow by data source type. onAddNewDataSource passes a null id, and
     * onReconnectDataSource passes an existing one. A type other than the three OAuth2 types and
     * Exchange only stores the id.
     */
    private void createOrUpdateDataSource(final String dataSourceType,
                                          final String dataSourceId,
                                          String userName) {
        mDataSourceId = dataSourceId;
        if ("com.calvovik.data.email.google".equals(dataSourceType)
                || "com.calvovik.data.salesforce".equals(dataSourceType)
                || "com.calvovik.data.office365".equals(dataSourceType)) {
            int titleResId;
            String type;
            // Example: "com.calvovik.data.salesforce" gives the Salesforce sign-in title and type
            // "salesforce", which then reaches the inline OAuth2AuthenticationFragment below.
            if ("com.calvovik.data.email.google".equals(dataSourceType)) {
                titleResId = R.string.login_fragment_sign_in_with_google_label;
                type = "gmail";
            } else if ("com.calvovik.data.salesforce".equals(dataSourceType)) {
                titleResId = R.string.login_fragment_sign_in_with_salesforce_label;
                type = "salesforce";
            } else if ("com.calvovik.data.office365".equals(dataSourceType)) {
                titleResId = R.string.login_fragment_sign_in_with_office365_label;
                type = "office365";
            } else {
                titleResId = R.string.login_fragment_sign_in_with_oauth2_label;
                type = "oauth2";
            }

            // Google sign-in runs in its own activity, started 200 ms later through a Handler on
            // the current thread's looper. Its result returns via onActivityResult.
            if ("gmail".equals(type)) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        GoogleOAuth2AuthenticationActivity.start(RIQPreferenceActivity.this,
                                "gmail", dataSourceType, dataSourceId, 1);
                    }
                }, 200);
            } else if ("office365".equals(type)
                    && RIQDefaultSharedPreferences.getInstance(this).isSalesforceOrganization()) {
                // Office 365 gets its own activity only when the current organization is a
                // Salesforce one; otherwise it uses the inline fragment.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Office365OAuth2AuthenticationActivity.start(RIQPreferenceActivity.this,
                                "office365", dataSourceType, dataSourceId, 1);
                    }
                }, 200);
            } else {
                // The inline OAuth2 screen is placed with addToBackStack false. Salesforce, and
                // Office 365 outside a Salesforce organization, take this route.
                replaceFragment(OAuth2AuthenticationFragment.newInstance(type, dataSourceType, dataSourceId, titleResId),
                        "preference.new_oauth2_data_source_fragment", false);
            }
        } else if ("com.calvovik.data.exchange.ews".equals(dataSourceType)) {
            // Exchange credentials are collected in a fragment that is added to the back stack, so
            // back returns to the previous screen.
            replaceFragment(ExchangeAuthenticationFragment.newInstance(dataSourceId, userName),
                    "preference.new_exchange_data_source_fragment", true);
        }
    }

    /**
     * Pops only while the activity is in the foreground, not finishing and holding more than one
     * entry, the same threshold onBackPressed uses. With useBlocking, popBackStackImmediate runs
     * synchronously, so a replaceFragment issued right after works on the reduced stack. Otherwise
     * the pop is queued.
     */
    private void handlePopBackStack(boolean useBlocking) {
        if (!mIsOnPauseCalled && !isFinishing()
                && mFragmentManager.getBackStackEntryCount() > 1) {
            if (useBlocking) {
                mFragmentManager.popBackStackImmediate();
            } else {
                mFragmentManager.popBackStack();
            }
        }
    }

    @Override
    public void showNotificationPreferences() {
        // From Android 8.0 (API 26), notification settings for this package open in the system
        // settings screen; older versions use the in-app fragment.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
            startActivity(intent);
        } else {
            replaceFragment(RIQNotificationPreferenceFragment.newInstance(),
                    "preference.notifications_fragment", true);
        }
    }

    @Override
    public void showInsightHubPreferences() {
        String fragmentTitle = getString(R.string.insight_hub_settings_title);
        // The Insight Hub screen is a React Native module placed through showReactNativeView.
        showReactNativeView("InsightHubSettings", fragmentTitle, 0, null, null, true);
    }

    @Override
    public void showCalendarPreferences() {
        // Calendar settings are opened by CalendarController rather than placed in this container.
        CalendarController.launchSettings(this);
    }

    @Override
    public void showCredits() {
        // Credits, EULA, environment and React Native screens are placed with addToBackStack
        // false, unlike most other screens here.
        replaceFragment(CreditsFragment.newInstance(), "preference.credits_fragment",
                false);
    }

    @Override
    public void showConnectedAccounts() {
        replaceFragment(DataSourceListFragment.newInstance(),
                "preference.connected_accounts_fragment", true);
    }

    @Override
    public void showOrganizationPicker() {
        replaceFragment(OrganizationListFragment.newInstance(),
                "preference.organization_picker_fragment", true);
    }

    @Override
    public void showSalesforceFavoriteObjectSettings() {
        replaceFragment(SalesforceFavoriteObjectTypesFragment.newInstance(),
                "preference.salesforce_favorite_object_types_fragment",
                true);
    }

    @Override
    public void showOrganizationSettings() {
        // Only the CalvoVik and Salesforce organization kinds have a settings screen. For any
        // other kind this does nothing.
        if (RIQDefaultSharedPreferences.getInstance(this).isCalvoVikOrganization()) {
            replaceFragment(OrganizationSettingsCalvoVikFragment.newInstance(),
                    "preference.organization_settings_fragment",
                    true);
        } else if (RIQDefaultSharedPreferences.getInstance(this).isSalesforceOrganization()) {
            replaceFragment(SalesforcePreferenceFragment.newInstance(),
                    "preference.organization_settings_fragment",
                    true);
        }
    }

    @Override
    public void showSalesforceSuggestedRecordSettings() {
        replaceFragment(SalesforceRecordQueryFilterFragment.newInstance(false),
                "preference.salesforce_suggested_record_settings_fragment",
                true);
    }

    @Override
    public void showMyWorkHours() {
        replaceFragment(MyWorkHoursFragment.newInstance(), "preference.my_work_hours_fragment",
                true);
    }

    @Override
    public void showEditEmailSignature() {
        replaceFragment(EditEmailSignatureFragment.newInstance(),
                "preferences.edit_email_signature_fragment", true);
    }

    @Override
    public void showEmailSettings() {
        replaceFragment(RIQPreferenceEmailSettingFragment.newInstance(),
                "preferences.email_settings_fragment", true);
    }

    @Override
    public void showUploadContacts() {
        replaceFragment(UploadContactsFragment.newInstance(),
                "preferences.upload_contacts_fragment", true);
    }

    @Override
    public void showAbout() {
        replaceFragment(RIQPreferenceAboutFragment.newInstance(),
                "preferences.about_fragment", true);
    }

    @Override
    public void showEula() {
        replaceFragment(TermsOfServiceFragment.newInstance(false),
                "preferences.eula_fragment", false);
    }

    /**
     * A new snackbar is made only when none is shown or queued, so a message that arrives during
     * another is dropped rather than queued. mSnackbarCallback clears the field once the snackbar
     * is dismissed.
     */
    @Override
    @SuppressLint("Range")
    public void showSnackbarMessage(String message, @ColorRes int backgroundColor) {
        View fragmetView = findViewById(R.id.fragment);
        if (mSnackbar == null || !mSnackbar.isShownOrQueued()) {
            Snackbar.Callback callback = mSnackbarCallback;
            mSnackbar = SnackbarUtil.makeAndShowSnackbar(this, fragmetView, message,
                    backgroundColor, Snackbar.LENGTH_SHORT, 0, null, callback, null);
        }
    }

    @Override
    public void onAddNewDataSource(String datasourceType) {
        // A new source has no id or user name yet.
        this.createOrUpdateDataSource(datasourceType, null, null);
    }

    @Override
    public void onShowDataSourceSettings(String datasourceType, String dataSourceId,
            String labelName, String userName, int status, boolean isChronicled, boolean isPrimary) {
        replaceFragment(DataSourceSettingsFragment.newInstance(datasourceType, dataSourceId,
                labelName, userName, status, isChronicled, isPrimary),
                "preference.data_source_settings_fragment", true);
    }

    @Override
    public String switchToOrganizationId() {
        // Returns the id set by a Salesforce sign-in, or null when none is pending.
        return mNewOrgId;
    }

    /**
     * Example: type "salesforce" logs "open_reg_salesforce_callback_success" with the page name,
     * keeps the new data source id in mNewOrgId and clears the Salesforce needs-attention message.
     * Every type then refreshes the data sources and pops the sign-in screen when allowed.
     */
    @Override
    public void onAuthenticationSuccess(String pageName, String authenticationType,
                                        UserCredentialDTO userCredentialDto) {
        TrackingClient.logEvent("open_reg_"  + authenticationType + "_callback_success", pageName);
        if (authenticationType.equals("salesforce") && userCredentialDto != null) {
            mNewOrgId = userCredentialDto.getDatasourceId();
            DataSourceManager.getInstance().clearSalesforceNeedsAttentionMessage();
        }
        DataSources.refreshData(this);
        handlePopBackStack(false);
    }

    /**
     * Logs "open_reg_<type>_authentication_attempt_failed". Unless canceled is true, it shows an
     * error dialog whose help link comes from the status code and message. The sign-in screen is
     * popped in both cases.
     */
    @Override
    public void onAuthenticationError(String pageName, String authenticationType, boolean canceled,
                                      String username, String message, int statusCode) {
        TrackingClient.logEvent("open_reg_" + authenticationType + "_authentication_attempt_failed", pageName);
        if (!canceled) {
            AuthenticationErrorDialogFragment.Listener listener = new AuthenticationErrorDialogFragment.Listener() {
                @Override
                public void onPositiveButtonClick() {}

                @Override
                public void onHelpClick(String url) {
                    // The help link opens in whichever app handles ACTION_VIEW for that URL.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                }

                @Override
                public void onDismiss() {}
            };
            // The type is upper-cased in Locale.US, so "gmail" reads "GMAIL" on any device locale;
            // a null or empty type gives an empty string.
            AuthenticationErrorDialogFragment fragment = AuthenticationErrorDialogFragment.newInstanceWithHelp(
                    getString(R.string.pref_data_sources_connection_error,
                            !TextUtils.isEmpty(authenticationType)
                                    ? authenticationType.toUpperCase(Locale.US) : "", message),
                    SalesforceUtil.getHelpUrlForStatusCode(statusCode, message));
            fragment.setListener(listener);

            fragment.show(mFragmentManager, null);
        }
        handlePopBackStack(false);
    }

    @Override
    public void onSalesforceEnvironmentSettings() {
        // Uses the id stored by the last createOrUpdateDataSource call, which is null for a newly
        // added source.
        showEnvironmentSettings("environment_salesforce", mDataSourceId);
    }

    @Override
    public void showEnvironmentSettings(String environmentType, String dataSourceId) {
        replaceFragment(EnvironmentPreferenceFragment.newInstance(environmentType, dataSourceId),
                "preferences.environment_pref_fragment", false);
    }

    /**
     * Runs the Retrofit call synchronously with execute(), so it blocks the caller and must not
     * run on the main thread. "office365" selects the O365 endpoint, and any other type, null
     * included, uses the generic one. A null body becomes an error resource with code 5, and an
     * IQHttpException becomes an error resource built from it.
     */
    @Override
    public Resource<String> fetchOAuth2AuthenticationUrl(String dataSourceType,
                                                         String dataSourceId,
                                                         String callbackUri,
                                                         String userName,
                                                         String state) {
        try {
            Resource<String> resource;

            String uri;
            if (TextUtils.equals(dataSourceType, "office365")) {
                uri = NetworkApi.getInstance().getSalesforceApiService(DataSourceApiService.class)
                        .fetchO365DataSourceOAuth2Url(dataSourceId, callbackUri, userName, state)
                        .execute()
                        .body();
            } else {
                uri = NetworkApi.getInstance().getSalesforceApiService(DataSourceApiService.class)
                        .fetchDataSourceOAuth2Url(dataSourceId, callbackUri, userName, state)
                        .execute()
                        .body();
            }

            if (uri != null) {
                resource = Resource.success(uri);
            } else {
                resource = Resource.error(5, null, null);
            }

            return resource;
        } catch (IQHttpException e) {
            return Resource.error(e);
        }
    }

    @Override
    public boolean isValidOAuth2CallbackUri(String authenticationType, String callbackUri) {
        return NetworkUtil.hasOAuth2CallbackUri(callbackUri);
    }

    @Override
    public void onPostExchangeAuthentication(String dataSourceId, String username, String password,
            String domain, String serverUrl, boolean autoDiscover) {
        // The Exchange credentials and server details go straight to the data source view model,
        // together with the fixed argument 14.
        mDataSourceViewModel.exchangeAuthentication(dataSourceId, username, password, domain,
                serverUrl, autoDiscover, 14);
    }

    @Override
    public void onReconnectDataSource(final String dataSourceId, String labelName, final String userName,
                                      final String dataSourceType, boolean isDismiss) {
        // The blocking pop removes the settings screen first, so the sign-in screen from
        // createOrUpdateDataSource replaces the screen underneath it.
        if (isDismiss) {
            handlePopBackStack(true);
        }
        this.createOrUpdateDataSource(dataSourceType, dataSourceId, userName);
    }

    @Override
    public void showMailSettings(String accountId) {
        replaceFragment(MailAccountSettingsFragment.newInstance(accountId),
                "preference.mail_account_settings_fragment", true);
    }

    @Override
    public void onEditExchangeCredentials(final String dataSourceId) {
        // The settings screen is popped synchronously, and the incoming server settings open 200
        // ms later from a Handler.
        handlePopBackStack(true);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                DataSourceManager.showIncomingServerSettings(RIQPreferenceActivity.this, dataSourceId);
            }
        }, 200);
    }

    @Override
    public void onSalesforceCustomDomainSelected(String customDomain) {
        // Two synchronous pops, each skipped once one entry or fewer remains, run before the
        // Salesforce sign-in activity starts. Its result arrives in onActivityResult under the
        // same value 1.
        handlePopBackStack(true);
        handlePopBackStack(true);
        SalesforceOAuth2AuthenticationActivity.start(RIQPreferenceActivity.this, "salesforce",
                "com.calvovik.data.salesforce", customDomain, 1);
    }

    @Override
    public void showSalesforceObjectPickerForReceiver(Fragment fragment,
            ArrayList<SalesforceCrmObject> availableCrmObjects, int requestCode) {
        Fragment objectPickerFragment = SalesforceObjectTypesPickerFragment
                .newInstance(availableCrmObjects);
        // The target fragment and request code let the picker address its choice to the requesting
        // fragment rather than to this activity.
        objectPickerFragment.setTargetFragment(fragment, requestCode);
        replaceFragment(objectPickerFragment, "preference.salesforce_object_picker_fragment", true);
    }

    @Override
    public void onUpdateEmailSignatureSuccess() {
        Toast.makeText(this, R.string.pref_email_signature_save_success,
                Toast.LENGTH_SHORT).show();
        // Success returns to the previous screen, while the failure callback below leaves the
        // editor open.
        handlePopBackStack(false);
    }

    @Override
    public void onUpdateEmailSignatureFailure() {
        Toast.makeText(this, R.string.pref_email_signature_save_failure,
                Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onUploadBegin(List<String> contacts) {
        // The task is kept in mUploadingTask so that cancelTask can stop it. The upload screen is
        // popped at once while the task keeps running.
        mUploadingTask = new UploadContactsAsyncTask(this, contacts);
        mUploadingTask.execute(new Boolean[]{true});
        handlePopBackStack(false);
    }

    @Override
    public void onKeyboardDidShow(int keyboardHeight) {
        // If hardware keyboard is present then it's a no-op
        if (mHasHardwareKeyboard) {
            return;
        }
        // Only a visible current fragment that implements OnKeyboardEventTriggerScrollListener is
        // asked to scroll; any other screen ignores the soft keyboard.
        if (mCurrentFragment != null
                && mCurrentFragment instanceof OnKeyboardEventTriggerScrollListener
                && mCurrentFragment.isVisible()) {
            OnKeyboardEventTriggerScrollListener fragment =
                    (OnKeyboardEventTriggerScrollListener) mCurrentFragment;
            fragment.onScrollTriggerBySoftKeyboardShown();
        }
    }

    @Override
    public void onKeyboardDidHide() {
    }

    @Override
    public void cancelTask() {
        // cancel(false) does not interrupt a background step that is already running. The call is
        // skipped for a finished or already cancelled task and when no upload was started.
        if (mUploadingTask != null
                && mUploadingTask.getStatus() != AsyncTask.Status.FINISHED
                && !mUploadingTask.isCancelled()) {
            mUploadingTask.cancel(false);
        }
    }

    @Override
    public boolean isRunning() {
        // Reports the task class's static running state rather than checking mUploadingTask.
        return UploadContactsAsyncTask.isRunning();
    }

    @Override
    protected void onDestroy() {
        // Dismissing before super.onDestroy keeps a showing dialog from outliving the activity's
        // window.
        dismissProgress();
        super.onDestroy();
    }

    /**
     * Requests from React Native for default back handling are ignored by this host.
     */
    @Override
    public void invokeDefaultOnBackPressed() {
    }

    @Override
    public void showReactNativeView(String moduleName, String fragmentTitle, int toolbarOptions,
            Bundle launchOptions, Bundle navigationItems, boolean stripFragmentApiNamespace) {
        // Example: module "InsightHubSettings" gives the tracking name "rn:InsightHubSettings".
        String controlName = "rn:" + moduleName;
        TrackingClient.logClick(controlName, TAG);
        InboxReactFragment reactFragment =
                new InboxReactFragment.Builder(moduleName)
                        .setLaunchOptions(launchOptions)
                        .setNavigationItems(navigationItems)
                        .setFragmentTitle(fragmentTitle)
                        .setToolbarOptions(toolbarOptions)
                        .build();
        // The fragment title doubles as the fragment tag, and the React screen is placed with
        // addToBackStack false.
        replaceFragment(reactFragment, fragmentTitle, false);
    }

    /**
     * Only a showing dialog is dismissed and released. A dialog that is not showing keeps its
     * reference until showProgress overwrites it.
     */
    private void dismissProgress() {
        if (mProgress != null && mProgress.isShowing()) {
            mProgress.dismiss();
            mProgress = null;
        }
    }

    /**
     * Each call creates a new indeterminate, non-cancellable dialog and overwrites mProgress, so
     * callers dismiss the previous dialog first.
     */
    private void showProgress(String message) {
        mProgress = new ProgressDialog(this);
        mProgress.setInverseBackgroundForced(true);
        mProgress.setIndeterminate(true);
        mProgress.setCancelable(false);
        mProgress.setMessage(message);
        mProgress.show();
    }

    @Override
    public void showContentFragment(Fragment fragment, boolean removeUpButton, int titleResId) {
        // Delegates with no toolbar override text.
        showContentFragment(fragment, removeUpButton, titleResId, null);
    }

    @Override
    public void showContentFragment(Fragment fragment, boolean addEntryToBackStack,
            int titleResId, String toolbarOverrideText) {
        // Places the fragment in the same container as replaceFragment, with the toolbar override
        // text as its tag, and records it as the current fragment.
        SupportFragmentUtil.replaceFragment(mFragmentManager, R.id.fragment, fragment,
                toolbarOverrideText, addEntryToBackStack, true);
        mCurrentFragment = fragment;
    }

    @Override
    public void launchContactIQActivity(String sendingText, String contactIQToken) {
       // no op
    }

    @Override
    public void launchSalesforceActivity(Uri uri) {
        // no op
    }

    /**
     * This activity acts as its own fragment controller; no toolbar controller is provided, so
     * getToolbarController returns null.
     */
    @Override
    public RIQFragmentController getFragmentController() {
        return this;
    }

    @Override
    public RIQToolbarController getToolbarController() {
        return null;
    }

    @Override
    public void unlockDrawer(boolean unlock) {
        // no op
    }

    @Override
    public void updateNavigation() {
        // no op
    }

    /**
     * This host never asks for menu items to be hidden.
     */
    @Override
    public boolean shouldHideMenuItems() {
        return false;
    }
}
