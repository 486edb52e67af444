/*
 * Runs the sign-in and onboarding flow that the platform AccountManager opens to add or confirm an
 * account, and reports the outcome back to it. Login, OAuth2, Exchange, terms-of-service, tutorial
 * and permission screens call back into this activity, and it hands every screen change to an
 * AuthenticatorActivityController. A DataSourceViewModel takes Exchange credentials and reports
 * whether the user already has an email data source. Successful credentials become an account and
 * auth token in AccountManager and are saved as the result bundle, which finish() sends to the
 * waiting AccountAuthenticatorResponse, or a cancel error if no bundle was set. A static
 * organization id marks a "salesforce" login and is shared through static accessors.
 */
package com.calvovik.android.auth;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.calvovik.android.R;
import com.calvovik.android.auth.onboarding.OnboardingTutorialFragment;
import com.calvovik.android.auth.onboarding.PermissionsFragment;
import com.calvovik.android.crm.prefs.DataSourceViewModel;
import com.calvovik.android.crm.prefs.EnvironmentPreferenceFragment;
import com.calvovik.android.crm.prefs.RIQDefaultSharedPreferences;
import com.calvovik.android.data.model.ConsumableResource;
import com.calvovik.android.data.model.DataSource;
import com.calvovik.android.data.model.Resource;
import com.calvovik.android.data.network.NetworkUtil;
import com.calvovik.android.data.network.retrofit.IQHttpException;
import com.calvovik.android.data.network.retrofit.NetworkApi;
import com.calvovik.android.data.network.retrofit.serviceInterface.DataSourceApiService;
import com.calvovik.android.data.network.retrofit.serviceInterface.OpenRegApiService;
import com.calvovik.android.salesforce.SalesforceUtil;
import com.calvovik.android.utils.AppCenterUtil;
import com.calvovik.dto.client.ApiTokenDTO;
import com.calvovik.dto.client.UserCredentialDTO;
import com.calvovik.tracking.TrackingClient;

import java.util.Date;

import retrofit2.Response;

/**
 * The Authenticator activity.
 *
 * Called by the Authenticator and in charge of identifying the user.
 * It sends back to the Authenticator the result.
 */
public class AuthenticatorActivity extends AppCompatActivity implements LoginEmailFragment.Listener,
        LoginMainFragment.Listener, LoginCrmPasswordFragment.Listener,
        OpenRegistrationAuthenticationListener, OAuth2AuthenticationListener,
        ExchangeAuthenticationListener, ForgotPasswordFragment.Listener, TermsOfServiceFragment.Listener,
        OnboardingTutorialFragment.OnboardingTutorialFragmentListener,
        OnboardingConnectEmailFragment.Listener, PermissionsFragment.PermissionsFragmentListener,
        EnvironmentPreferenceFragment.Listener {

    /**
     * Loads every screen of the flow. It is built in onCreate after setupActionBar, because it is
     * given the toolbar found there.
     */
    private AuthenticatorActivityController mController;
    private Toolbar mToolbar;
    /**
     * Set in onResume and cleared in onPause. The profile update callback reads it and stops the
     * flow when the activity is not in the foreground.
     */
    private boolean mIsResumed;
    private FragmentManager mFragmentManager;
    private AccountManager mAccountManager;
    /**
     * Read from the "authtokenType" extra. The result includes the auth token only when this
     * equals the app's account type string.
     */
    private String mAuthTokenType;
    /**
     * Read from the "confirmCredentials" extra, false when absent, and passed to the CRM password
     * login screen.
     */
    private boolean mConfirmCredentials;

    /**
     * True when no username was passed in, so a new account is being requested.
     */
    private boolean mRequestNewAccount;

    /** AccountAuthenticatorResponse is passed in from AccountManager to specify who to notify with result. */
    private AccountAuthenticatorResponse mAccountAuthenticatorResponse = null;

    /** Set when this activity returns result. */
    private Bundle mResultBundle = null;

    /**
     * Holds at most one tracked dialog. showProgress replaces the reference without dismissing the
     * old dialog, so callers dismiss first, as the data-source observer does.
     */
    private ProgressDialog mProgress;
    /**
     * Does nothing when no dialog exists or the dialog is already hidden. The reference is cleared
     * only after a real dismiss.
     */
    private void dismissProgress() {
        if (mProgress != null && mProgress.isShowing()) {
            mProgress.dismiss();
            mProgress = null;
        }
    }

    /**
     * Shows an indeterminate dialog that the user cannot cancel, so only dismissProgress removes
     * it.
     */
    private void showProgress(String msg) {
        mProgress = new ProgressDialog(this);
        mProgress.setInverseBackgroundForced(true);
        mProgress.setIndeterminate(true);
        mProgress.setCancelable(false);
        mProgress.setMessage(msg);
        mProgress.show();
    }

    /**
     * Exposed to screens through getViewMode. Its connect-email flags decide whether OAuth2 runs
     * as "connect an email account" or as sign-up, which changes the endpoint, the callback check
     * and the success handling.
     */
    private final AuthenticatorViewMode mViewMode = new AuthenticatorViewMode();

    /**
     * The organizationId of the Salesforce organization the user will be connected to.
     */
    private static String sConnectedOrganizationId;

    /**
     * The value is static, so it outlives any one instance of this activity. A non-null value is
     * what isSalesforceLogin tests.
     */
    public static String getConnectedOrganizationId() {
        return sConnectedOrganizationId;
    }

    public static void clearConnectedOrganizationId() {
        sConnectedOrganizationId = null;
    }

    public AuthenticatorViewMode getViewMode() {
        return mViewMode;
    }

    /**
     * Scoped to this activity by ViewModelProviders, so it survives configuration changes along
     * with its LiveData.
     */
    private DataSourceViewModel mDataSourceViewModel;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // The view model and its observer are set up before anything else, so the email-source
        // result is observed from the start of the activity's lifecycle.
        mDataSourceViewModel = ViewModelProviders.of(this).get(DataSourceViewModel.class);

        // The observer is tied to this activity's lifecycle. LiveData hands the latest value to a
        // new observer, which is why the observer skips consumed results.
        mDataSourceViewModel.getHasEmailDataSourceLiveData().observe(this, mHasEmailDataSourceResultObserver);

        /*
         * Create instance variables and hook them up to data.
         */
        final Intent intent = getIntent();
        // AccountManager puts this response in the intent when it starts the activity. It is null
        // when the activity is opened some other way, and then finish() has nobody to notify.
        mAccountAuthenticatorResponse = intent.getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
        if (mAccountAuthenticatorResponse != null) {
            // Tells the caller the request is still in progress while the user works through the
            // screens.
            mAccountAuthenticatorResponse.onRequestContinued();
        }

        TrackingClient.logPageView("login");
        AppCenterUtil.registerAndCheckForUpdates(this);

        mFragmentManager = getSupportFragmentManager();

        mAccountManager = AccountManager.get(this);

        mAuthTokenType = getIntent().getStringExtra("authtokenType");

        setContentView(R.layout.activity_authenticator);

        setupActionBar();

        // setupActionBar must already have run, or the controller would get a null toolbar.
        mController = new AuthenticatorActivityController(this, mToolbar);

        mConfirmCredentials = intent.getBooleanExtra("confirmCredentials",
                false);
        // A missing "username" extra means a new account is requested. The flag is passed to the
        // CRM password screen.
        mRequestNewAccount = intent.getStringExtra("username") == null;

        // Runs on every creation, including recreation. Controller state saved earlier is handed
        // back afterwards through onRestoreInstanceState, which the platform calls after onCreate.
        mController.loadMainLoginFragment();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The controller resumes before the flag is set, so callbacks reached from inside it still
        // see the activity as not resumed.
        mController.onResume();
        mIsResumed = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        mIsResumed = false;
    }

    @Override
    protected void onDestroy() {
        // The controller is torn down before the progress dialog is dismissed, so no dialog
        // outlives the activity window.
        mController.onDestroy();
        dismissProgress();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mController.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mController.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is shown if either the controller or the default handling asks for it.
        return mController.onPrepareOptionsMenu(menu) || super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request code 1 carries the result of the OAuth2 activity. If the result intent is null,
     * nothing happens, so a cancel without data reports no error. Result codes other than OK and
     * CANCELED are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 1:
                if (null == data) return;
                final String pageName = data.getStringExtra("page_name");
                final String potentialUserName = data.getStringExtra("username");
                final String authenticationType = data.getStringExtra("authentication_type");
                switch (resultCode) {
                    case RESULT_OK:
                        final String userCredentialDTOInJson = data
                                .getStringExtra("user_credential_dto_in_json");
                        UserCredentialDTO userCredentialDTO = null;
                        // A missing or empty JSON extra leaves the credentials null. That case
                        // reports the generic failed-to-authenticate message with status 0.
                        if (!TextUtils.isEmpty(userCredentialDTOInJson)) {
                            userCredentialDTO = NetworkUtil.sGson.fromJson(
                                    userCredentialDTOInJson, UserCredentialDTO.class);
                        }
                        if (userCredentialDTO != null) {
                            onAuthenticationSuccess(pageName, authenticationType, userCredentialDTO);
                        } else {
                            onAuthenticationError(pageName, authenticationType,
                                    false, potentialUserName,
                                    getString(R.string.authentication_error_fragment_failed_to_authenticate_message),
                                    0);
                        }
                        break;
                    case RESULT_CANCELED:
                        // A cancel passes through the error message and status code that the
                        // OAuth2 activity supplied. The status code is 0 when none was given.
                        onAuthenticationError(pageName, authenticationType,
                                false, potentialUserName, data
                                        .getStringExtra("error_message"),
                                        data.getIntExtra("status_code",
                                                0));
                        break;
                }

        }
    }

    @Override
    public void finish() {
        // The caller is notified only once, because the response is set to null after use, so a
        // second finish() sends nothing. With no result bundle set, the caller receives
        // ERROR_CODE_CANCELED.
        if (mAccountAuthenticatorResponse != null) {
            // send the result bundle back if set, otherwise send an error.
            if (mResultBundle != null) {
                mAccountAuthenticatorResponse.onResult(mResultBundle);
            } else {
                mAccountAuthenticatorResponse.onError(
                        AccountManager.ERROR_CODE_CANCELED,
                        getString(R.string.canceled));
            }
            mAccountAuthenticatorResponse = null;
        }
        super.finish();
    }


    @Override
    public void onBackPressed() {
        // The controller gets first chance to consume back, for example to go back to an earlier
        // screen. Only when it returns false does the default behaviour close the activity.
        if (!mController.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow behaves exactly like the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setTitle(int title) {
        // The title goes to the support action bar and super is not called. When there is no
        // action bar, nothing changes.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    /**
     * True only once a "salesforce" success or terms acceptance has stored an organization id, and
     * until clearConnectedOrganizationId runs.
     */
    private static boolean isSalesforceLogin() {
        return sConnectedOrganizationId != null;
    }

    private void setupActionBar() {
        // The layout may lack a toolbar. The action bar set-up below then applies to whatever
        // action bar the theme provides, if any.
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        if (mToolbar != null) {
            setSupportActionBar(mToolbar);
        }
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
    }

    private void beginOnboardingTutorial() {
        // When the environment preference says to skip tutorials, the flow jumps straight to the
        // final permission and finish step.
        if (EnvironmentPreferenceFragment.shouldSkipTutorials(this)) {
            finishOnBoardingTutorial();
            return;
        }
        // The controller is told whether this is a "salesforce" login, so it can pick the tutorial
        // content.
        mController.loadOnboardingTutorialFragment(isSalesforceLogin());
    }

    /**
     * Runs the profile update inside an AuthenticatedProgressDialogTask under a loading message.
     * The task reads the token itself through RIQAccount.getAuthToken rather than using the run
     * argument, so updateAccountManagerWithToken must store the token first. Both callers of this
     * method do that.
     */
    private void updateProfileForOpenRegistrationAsync() {
        new AuthenticatedProgressDialogTask<Boolean>(this, R.string.loading) {
            @Override protected Boolean run(String authToken) throws Exception {
                return RIQAccount.updateProfileSync(
                        AuthenticatorActivity.this, RIQAccount.getAuthToken(AuthenticatorActivity.this));
            }
            @Override protected void onSuccess(Boolean result) throws Exception {
                /**
                 * Update the organizationId for the newly connected organization.
                 */
                if (!TextUtils.isEmpty(sConnectedOrganizationId)) {
                    DataSource organization = new DataSource();
                    organization.setId(sConnectedOrganizationId);
                    RIQDefaultSharedPreferences.getInstance(AuthenticatorActivity.this.getApplicationContext()).updateOrganization(organization);
                }
                // Check if activity resumed before continuing with flow
                if (!mIsResumed) {
                    return;
                }
                super.onSuccess(result);
                // On success, a "salesforce" login goes on to the email data-source check, whose
                // outcome arrives through mHasEmailDataSourceResultObserver. Any other login goes
                // straight to the tutorial. On failure, an error dialog appears and the main login
                // screen is reloaded.
                if (result) {
                    if (isSalesforceLogin()) {
                        // Login continues asynchronously.
                        checkHasEmailDatasourceAsync();
                    }
                    else {
                        beginOnboardingTutorial();
                    }
                } else {
                    AuthenticationErrorDialogFragment.newInstance(AuthenticatorActivity.this.getResources().getString(R.string.authentication_error_fragment_login_could_not_login)).show(
                            mFragmentManager, "authentication_error_dialog_fragment");
                    mController.loadMainLoginFragment();
                }
            }
        }.start();
    }

    /**
     * Set the result that is to be sent as the result of the request that caused this
     * Activity to be launched. If result is null or this method is never called then
     * the request will be canceled.
     * @param result this is returned as the result of the AbstractAccountAuthenticator request
     */
    private void setAccountAuthenticatorResult(Bundle result) {
        mResultBundle = result;
    }

    /**
     * Stores the API token of the given credentials in the account manager.
     */
    private void updateAccountManagerWithToken(final UserCredentialDTO userCredentialDTO) {
        // Builds a token record stamped with the current time and the ANDROID type, with the
        // credential's API token as its value. The account is always added on this path.
        ApiTokenDTO apiTokenDTO = new ApiTokenDTO();
        apiTokenDTO.setDateCreated(new Date());
        apiTokenDTO.setTokenType(ApiTokenDTO.ApiTokenType.ANDROID);
        apiTokenDTO.setToken(userCredentialDTO.getApiToken());
        updateAccountManagerWithToken(userCredentialDTO.getEmail(), apiTokenDTO, true);
    }

    private void updateAccountManagerWithToken(final String email, final ApiTokenDTO apiTokenDTO,
            final boolean addAccount) {

        final String accountName = email;
        // The email is the account name. The same string serves as the account type, the token
        // type and the result's account type.
        final Account account = new Account(accountName, "com.calvovik.android");
        // Uses the token when it is non-empty, otherwise the record's id. For example, token ""
        // with id "x1" gives "x1".
        final String riqAuthToken = !TextUtils.isEmpty(apiTokenDTO.getToken()) ? apiTokenDTO.getToken() : apiTokenDTO.getId();
        if (addAccount) {
            // addAccountExplicitly sets no password or user data. If the account already exists it
            // returns false, and the token below is still set on it.
            mAccountManager.addAccountExplicitly(account, null, null);
        }
        mAccountManager.setAuthToken(account, "com.calvovik.android", riqAuthToken);
        // Contact sync for this account runs automatically from now on.
        ContentResolver.setSyncAutomatically(account, "com.calvovik.android.contactprovider", true);
        RIQAccount.storeAuthToken(riqAuthToken);
        final Intent intent = new Intent();

        // Track API token to log method.
        TrackingClient.setAPIToken(riqAuthToken);

        intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, accountName);
        intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.calvovik.android");
        // Only a caller that asked for the app's own token type gets the token back in the result.
        if (mAuthTokenType != null && mAuthTokenType
                .equals("com.calvovik.android")) {
            intent.putExtra(AccountManager.KEY_AUTHTOKEN, riqAuthToken);
        }
        // The same extras become both the AccountManager result and the activity result, so both
        // channels report the same account.
        setAccountAuthenticatorResult(intent.getExtras());
        setResult(RESULT_OK, intent);

        // Track user ID so metrics data can be grouped by user.
        TrackingClient.setUserID(accountName);
    }

    @Override
    public void onFinishLogin(String riqAccountName, ApiTokenDTO apiTokenDTO, boolean addAccount) {
        // After a CRM password login, the token is stored before the tutorial starts. Whether an
        // account is added depends on the caller.
        updateAccountManagerWithToken(riqAccountName, apiTokenDTO, addAccount);
        beginOnboardingTutorial();
    }

    @Override
    public void onFinishConfirmCredentials(String accountName, String accountPassword,
            boolean success) {
        final Account account = new Account(accountName, "com.calvovik.android");
        // The password is stored even when success is false. The result carries only the success
        // flag.
        mAccountManager.setPassword(account, accountPassword);
        final Intent intent = new Intent();
        intent.putExtra(AccountManager.KEY_BOOLEAN_RESULT, success);
        setAccountAuthenticatorResult(intent.getExtras());
        setResult(RESULT_OK, intent);
        beginOnboardingTutorial();
    }

    @Override
    public void onHandleGmailAuthentication() {
        // Sign-in uses argument 0 here. The connect-email handlers further down pass 1 for the
        // same kind of activity.
        mController.loadGmailOAuth2AuthenticationActivity(0);
    }

    @Override
    public void onHandleExchangeAuthentication() {
        mController.loadExchangeAuthenticationFragment();
    }

    @Override
    public void onHandleCrmPasswordLogin() {
        mController.loadCrmPasswordLoginFragment(null, mConfirmCredentials, mRequestNewAccount);
    }

    @Override
    public void onHandleSalesforceLogin() {
        mController.loadSalesforceLoginFragment();
    }

    @Override
    public void onHandleOffice365Authentication() {
        mController.loadOffice365AuthenticationFragment();
    }

    @Override
    public void onHandleUrl(String url) {
        // An empty or null URL is ignored.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Uri uri = Uri.parse(url);
        // An "android" scheme link whose host equals TermsOfServiceFragment's simple name opens
        // the terms in the app as a read-only view, with type "unknown" and no credentials. Other
        // hosts under that scheme do nothing. Any other scheme goes to an ACTION_VIEW intent.
        if ("android".equals(uri.getScheme())) {
            if (TermsOfServiceFragment.class.getSimpleName().equals(uri.getHost())) {
                mController.loadTermsOfServiceFragment(false, "unknown", null);
            }
        } else {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }

    @Override
    public void onForgotPassword(String username) {
        mController.loadForgotPasswordFragment(username);
    }

    @Override
    public void onCalvoVikEnvironmentSettings() {
        mController.loadCalvoVikEnvironmentSettings();
    }

    @Override public void onQuickStartGuideClick() {
        // A device with no browser gets a toast instead of a crash.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://help.salesforce.com/articleView?id=000249046&type=3&language=en_US")));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.error_launching_web_browser, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onAuthenticationSuccess(String pageName, String authenticationType, UserCredentialDTO userCredentialDTO) {
            // In a connect-email mode, a success from the matching provider only moves on to the
            // tutorial. These credentials are never stored, and they may even be null.
            if((mViewMode.isGoogleConnectEmailMode() && "gmail".equals(authenticationType))
            || (mViewMode.isExchangeConnectEmailMode() && "exchange".equals(authenticationType))
            || (mViewMode.isOffice365ConnectEmailMode() && "office365".equals(authenticationType))){
            beginOnboardingTutorial();
            return;
        }
        // Outside connect-email mode, missing credentials count as a failure with the generic
        // message and status 0.
        if (userCredentialDTO == null) {
            handleAuthenticationError(pageName, authenticationType,
                    false,
                    null,
                    getString(R.string.authentication_error_fragment_failed_to_authenticate_message),
                    0);
            return;
        }
        // Any type not listed here does nothing on success.
        switch (authenticationType) {
            case "salesforce":
                        // There is no break, so "salesforce" falls into the shared branch after
                        // the organization id is recorded.
                        sConnectedOrganizationId = userCredentialDTO.getDatasourceId();
            case "gmail":
            case "exchange":
            case "office365":
                // Only "salesforce" carries a cluster URL. The network environment is switched to
                // it before the token is stored and the profile request starts.
                if (authenticationType.equals("salesforce")) {
                    String clusterUrl = userCredentialDTO.getClusterUrl();
                    if (!TextUtils.isEmpty(clusterUrl)) {
                        NetworkUtil.setEnvironment(clusterUrl);
                        EnvironmentPreferenceFragment
                                .updateCalvoVikEnvironmentsWithClusterURL(this, clusterUrl);
                    }
                }
                // With an API token in the credentials, the account is created and the profile
                // updated right away.
                if (!TextUtils.isEmpty(userCredentialDTO.getApiToken())) {
                    TrackingClient.logEvent("open_reg_" + authenticationType
                            + "_authentication_sign_up_attempt",
                            pageName);
                    updateAccountManagerWithToken(userCredentialDTO);
                    updateProfileForOpenRegistrationAsync();
                } else {
                    TrackingClient.logEvent("open_reg_" + authenticationType
                            + "_authentication_sign_in_success",
                            pageName);
                    // Without an API token, the user first accepts the terms. The sign-up id goes
                    // along, and acceptance returns through onAcceptTermsOfService.
                    mController.loadTermsOfServiceFragment(true, authenticationType, userCredentialDTO.getSignUpId());
                }
                break;
        }
    }

    @Override
    public void onAuthenticationError(String pageName, String authenticationType, boolean isExchangeNavigatedFromConnectAccount, String potentialUserName, String errorMessage, int statusCode) {
        handleAuthenticationError(pageName, authenticationType,
                isExchangeNavigatedFromConnectAccount, potentialUserName, errorMessage, statusCode);
    }

    @Override
    public void onSalesforceEnvironmentSettings() {
        mController.loadSalesforceEnvironmentSettings();
    }

    private void handleAuthenticationError(String pageName, String authenticationType,
            boolean isExchangeNavigatedFromConnectAccount, final String potentialUserName,
            String errorMessage, int statusCode) {
        // Every failure is logged, whatever its type, even a type that gets no dialog below.
        TrackingClient.logEvent(
                "open_reg_" + authenticationType + "_authentication_attempt_failed", pageName);
        switch (authenticationType) {
            case "salesforce":
                // The help link is chosen from the status code and the message. Dismissing the
                // dialog returns to the main login screen, and choosing help also opens the link
                // in a browser.
                AuthenticationErrorDialogFragment salesforceAuthenticationErrorDialogFragment =
                        AuthenticationErrorDialogFragment.newInstanceWithHelp(errorMessage,
                                        SalesforceUtil.getHelpUrlForStatusCode(statusCode, errorMessage));
                salesforceAuthenticationErrorDialogFragment.setListener(new AuthenticationErrorDialogFragment.Listener() {
                    @Override
                    public void onPositiveButtonClick() {

                    }

                    @Override
                    public void onDismiss() {
                        mController.loadMainLoginFragment();
                    }

                    @Override
                    public void onHelpClick(String url) {
                        mController.loadMainLoginFragment();
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    }
                });
                salesforceAuthenticationErrorDialogFragment.show(mFragmentManager, "authentication_error_dialog_fragment");
                break;
            case "gmail":
            case "office365":
                // A plain error dialog. Dismissing it reloads the main login screen.
                AuthenticationErrorDialogFragment gmailAuthenticationErrorDialogFragment =
                        AuthenticationErrorDialogFragment.newInstance(errorMessage);
                gmailAuthenticationErrorDialogFragment.setListener(new AuthenticationErrorDialogFragment.Listener() {
                    @Override
                    public void onPositiveButtonClick() {
                    }

                    @Override
                    public void onDismiss() {
                        mController.loadMainLoginFragment();
                    }

                    @Override
                    public void onHelpClick(String url) {
                    }
                });
                gmailAuthenticationErrorDialogFragment.show(mFragmentManager, "authentication_error_dialog_fragment");
                break;
            case "exchange":
                // An Exchange failure reached from the connect-account path returns to the main
                // login screen with no dialog. Otherwise the dialog has no listener, so the
                // current screen stays after it closes.
                if (isExchangeNavigatedFromConnectAccount) {
                    mController.loadMainLoginFragment();
                } else {
                    AuthenticationErrorDialogFragment exchangeAuthenticationErrorDialogFragment =
                        AuthenticationErrorDialogFragment.newInstance(errorMessage);
                        exchangeAuthenticationErrorDialogFragment.show(mFragmentManager, "authentication_error_dialog_fragment");
                }
                break;

        }
    }

    @Override
    public Resource<String> fetchOAuth2AuthenticationUrl(String authenticationType,
            String version, String email, String pageName, String callbackUrl) {
        // The Retrofit call uses execute(), which blocks, so this method must be called off the
        // main thread. Platform rules forbid network calls on the main thread.
        Response<String> response = null;
        try {
            switch (authenticationType) {
                case "gmail":
                    // In connect-email mode, the data-source endpoint gets the version, email,
                    // page and callback URL. The sign-up endpoint below takes no arguments.
                    if (mViewMode.isGoogleConnectEmailMode()) {
                        response = NetworkApi.getInstance().getSalesforceApiService(
                                DataSourceApiService.class).fetchDataSourceOAuth2Url(version,
                                email, pageName, callbackUrl).execute();
                    } else {
                        response = NetworkApi.getInstance().getSalesforceApiService(
                                OpenRegApiService.class).fetchGmailAuthorizationUrl()
                                .execute();
                    }
                    break;
                case "salesforce":
                    // "salesforce" always uses the sign-up endpoint and sends only the page name.
                    response = NetworkApi.getInstance().getSalesforceApiService(
                            OpenRegApiService.class).fetchSalesforceAuthorizationUrl(pageName).execute();
                    break;
                case "office365":
                    if (mViewMode.isOffice365ConnectEmailMode()) {
                        response = NetworkApi.getInstance().getSalesforceApiService(
                                DataSourceApiService.class).fetchO365DataSourceOAuth2Url(version,
                                email, pageName, callbackUrl).execute();
                    } else {
                        response = NetworkApi.getInstance().getSalesforceApiService(
                                OpenRegApiService.class).fetchOffice365AuthorizationUrl()
                                .execute();
                    }
                    break;
                default:
                    break;
            }
            // An unknown type leaves the response null, and a response may have a null body.
            // Either way the result is Resource.error(5, null, null).
            String authorizationUrl = null;
            if (response != null) {
                authorizationUrl = response.body();
            }
            if (authorizationUrl != null) {
                return Resource.success(authorizationUrl);
            }
            return Resource.error(5, null, null);
        } catch (IQHttpException e) {
            return Resource.error(e);
        }
    }

    @Override
    public boolean isValidOAuth2CallbackUri(String authenticationType, String callbackUri) {
        // The callback check follows the same mode split as fetchOAuth2AuthenticationUrl.
        // Connect-email flows expect the general OAuth2 callback, while sign-up and "salesforce"
        // expect the sign-up callback. Any other type, "exchange" included, is rejected.
        switch (authenticationType) {
            case "gmail":
                if (mViewMode.isGoogleConnectEmailMode()) {
                    return NetworkUtil.hasOAuth2CallbackUri(callbackUri);
                } else {
                    return NetworkUtil.hasOAuth2SignUpCallbackUri(callbackUri);
                }
            case "salesforce":
                return NetworkUtil.hasOAuth2SignUpCallbackUri(callbackUri);
            case "office365":
                if (mViewMode.isOffice365ConnectEmailMode()) {
                    return NetworkUtil.hasOAuth2CallbackUri(callbackUri);
                } else {
                    return NetworkUtil.hasOAuth2SignUpCallbackUri(callbackUri);
                }
            default:
                return false;
        }
    }

    @Override
    public void onPostExchangeAuthentication(String email, String username, String clearPassword, String serverUrl, String exchangeDomain, boolean isTrustedServer) {
        // The current view mode goes along with the credentials, so the view model can tell
        // sign-in apart from connecting an email account. Its outcome is not handled in this
        // method.
        mDataSourceViewModel.exchangeAuthentication(email, username, clearPassword, serverUrl,
                exchangeDomain, isTrustedServer, mViewMode.getMode());
    }

    @Override
    public void onAcceptTermsOfService(String authenticationType, UserCredentialDTO userCredentialDTO) {
        // authenticationType must not be null here, because equals is called on it.
        if (authenticationType.equals("salesforce")) {
            sConnectedOrganizationId = userCredentialDTO.getDatasourceId();
        }
        // Accepting the terms finishes what onAuthenticationSuccess deferred: the token is stored
        // first, then the profile is updated.
        updateAccountManagerWithToken(userCredentialDTO);
        updateProfileForOpenRegistrationAsync();
    }

    @Override
    public void onCancelTermsOfService(boolean isErrorDialog) {
        // isErrorDialog picks between the generic failure message and the declined-terms message.
        final AuthenticationErrorDialogFragment dialogFragment =
                AuthenticationErrorDialogFragment.newInstance(getString(isErrorDialog ?
                        R.string.authentication_error_fragment_failed_to_authenticate_message :
                        R.string.authentication_error_fragment_user_decline_terms_of_service_message));
        dialogFragment
                .setListener(new AuthenticationErrorDialogFragment.Listener() {
                    @Override
                    public void onPositiveButtonClick() {
                        // Only the positive button leaves the dialog. It dismisses the dialog and
                        // reloads the main login screen, while other dismissals stay on the
                        // current screen.
                        dialogFragment.dismiss();
                        mController.loadMainLoginFragment();
                    }

                    @Override
                    public void onDismiss() {
                    }

                    @Override
                    public void onHelpClick(String url) {
                    }
                });
        dialogFragment.show(mFragmentManager, "authentication_error_dialog_fragment");
    }

    @Override
    public void onResetPasswordRequestFailed() {
        // The failure dialog has no listener, so the forgot-password screen stays under it.
        AuthenticationErrorDialogFragment.newInstance(getString(R.string.forgot_password_fragment_reset_password_request_failed)).show(
                mFragmentManager, "authentication_error_dialog_fragment");
    }

    @Override
    public void onResetPasswordRequestSuccess() {
    }

    @Override
    public void onCloseClick(String username) {
        // Returns to the CRM password login with the given username and the original confirm and
        // new-account flags.
        mController.loadCrmPasswordLoginFragment(username, mConfirmCredentials, mRequestNewAccount);
    }

    @Override
    public void onPageFooterActionButtonClick() {
        finishOnBoardingTutorial();
    }

    private void finishOnBoardingTutorial() {
        // With READ_CONTACTS already granted, finish() hands the result bundle to the account
        // manager at once.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            finish();
        }
        mController.loadContactPermissionFragment();
    }

    @Override
    public void onHandleGmailConnectEmail() {
        // The connect-email variants pass 1, while sign-in passes 0.
        mController.loadGmailOAuth2AuthenticationActivity(1);
    }

    @Override
    public void onHandleOffice365ConnectEmail() {
        mController.loadOffice365OAuth2AuthenticationActivity(1);
    }

    @Override
    public void onHandleExchangeConnectEmail() {
        mController.loadExchangeConnectEmailFragment();
    }

    @Override
    public void onPermissionsDecided() {
        // Once the user answers the permission screen, the flow ends here through finish(),
        // whatever the user chose.
        finish();
    }

    private void checkHasEmailDatasourceAsync() {
        // The outcome comes back only through mHasEmailDataSourceResultObserver, registered in
        // onCreate.
        mDataSourceViewModel.loadHasEmailDataSource();
    }

    /**
     * Handles the result of checking whether the user has any email sources, routing them either
     * to the onboarding tutorial or to the Onboarding Connect Email Fragment.
     */
    private final Observer<ConsumableResource<Boolean>> mHasEmailDataSourceResultObserver =
            new Observer<ConsumableResource<Boolean>>() {
                @Override public void onChanged(ConsumableResource<Boolean> result) {
                    // Consumed results are skipped, so a value that LiveData hands back again, for
                    // example after recreation, does not repeat navigation or toasts.
                    if (result == null || result.isConsumed()) {
                        return;
                    }
                    switch (result.mStatus) {
                        // Status 0 replaces any existing dialog with a loading dialog. The value
                        // is not consumed here, so a later status can still act on it.
                        case 0: {
                            dismissProgress();
                            showProgress(getString(R.string.loading));
                            break;
                        }
                        case 1: {
                            dismissProgress();
                            final boolean hasEmailDataSource = result.getValueAndConsume();
                            // true goes on to the onboarding tutorial. false opens the screen for
                            // connecting an email account.
                            if (hasEmailDataSource) {
                                beginOnboardingTutorial();
                            }
                            else {
                                mController.loadOnboardingConnectEmailFragment();
                            }
                            break;
                        }
                        case 2: {
                            // Status 2 consumes the result and shows the no-connection toast but
                            // does not change the screen, so the user stays where they are.
                            dismissProgress();
                            result.getValueAndConsume();
                            Toast.makeText(AuthenticatorActivity.this,
                                    getString(R.string.no_internet_connection_warning_msg),
                                    Toast.LENGTH_SHORT).show();
                            break;
                        }
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7: {
                            // Statuses 3 to 7 all show the fetch-error toast and then fall back to
                            // the connect-email screen, as if no email source existed.
                            dismissProgress();
                            result.getValueAndConsume();
                            Toast.makeText(AuthenticatorActivity.this,
                                    R.string.error_fetching_datasources, Toast.LENGTH_SHORT)
                                    .show();
                            mController.loadOnboardingConnectEmailFragment();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            };

    /**
     * Starts Salesforce OAuth against the user's custom domain as a sign-up (callback type 0); its
     * result comes back through onActivityResult under request code 1.
     */
    @Override public void onSalesforceCustomDomainSelected(String customDomain) {
        SalesforceOAuth2AuthenticationActivity.start(this,
                "salesforce",
                "com.calvovik.data.salesforce",
                customDomain,
                0);
    }

}
