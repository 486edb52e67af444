/*
 * Drives which screen of the sign-in and onboarding flow fills the activity's fragment container,
 * and keeps an AuthenticatorViewMode in step with each change. Each load method first sets the
 * matching mode, then reuses the fragment already registered under that screen's tag or creates
 * one, and swaps it in through replaceFragment, which also records it as mCurrentFragment. Setting
 * a mode calls back into onViewModeChanged, which shows or hides the toolbar, and onBackPressed
 * reads the mode to pick the previous screen. The constructor registers this controller as a mode
 * listener and onDestroy removes it, so the two calls must be paired.
 */
package com.calvovik.android.auth;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.calvovik.android.R;
import com.calvovik.android.auth.onboarding.OnboardingTutorialFragment;
import com.calvovik.android.auth.onboarding.PermissionsFragment;
import com.calvovik.android.crm.prefs.EnvironmentPreferenceFragment;
import com.calvovik.android.ui.AnimUtil;
import com.calvovik.android.ui.KeyboardEventHandler;
import com.calvovik.android.ui.SupportFragmentUtil;

/**
 * Controller to manage fragment operations and sync up between view events
 * & fragment events in {@link AuthenticatorActivity}. Not thread-safe.
 */
public class AuthenticatorActivityController implements KeyboardEventHandler.Listener,
                                                       AuthenticatorViewMode.ModeChangeListener {
    /**
     * Host activity; it supplies the fragment manager, the shared view mode, resources and the
     * result and finish calls used on back navigation.
     */
    private AuthenticatorActivity mActivity;

    /**
     * Expanded or collapsed by handleToolbar according to the mode; never replaced after
     * construction.
     */
    private Toolbar mToolbar;

    private FragmentManager mFragmentManager;
    /**
     * Shared with the activity through getViewMode, so a mode change made by either side reaches
     * this controller through onViewModeChanged.
     */
    private AuthenticatorViewMode mViewMode;
    /**
     * Values last passed to {@link #loadCrmPasswordLoginFragment(String, boolean, boolean)},
     * reused when navigating back from the forgot password screen.
     */
    private boolean mConfirmCredentials;
    /**
     * Paired with mConfirmCredentials; both are overwritten on every call to
     * loadCrmPasswordLoginFragment.
     */
    private boolean mRequestNewAccount;
    private KeyboardEventHandler mKeyboardEventHandler;
    /**
     * Read once at construction, so a keyboard attached or removed later is not reflected until a
     * new controller is built.
     */
    private boolean mHasHardwareKeyboard;
    /**
     * Last fragment passed to replaceFragment; null until the first load, and left unchanged when
     * a sign-in activity is started instead of a fragment.
     */
    private Fragment mCurrentFragment;

    public AuthenticatorActivityController(AuthenticatorActivity activity, Toolbar toolbar) {
        mActivity = activity;
        mToolbar = toolbar;
        mFragmentManager = mActivity.getSupportFragmentManager();
        mViewMode = mActivity.getViewMode();
        // From here on every setModeInternal that actually changes the mode calls
        // onViewModeChanged synchronously, including calls made by the load methods below.
        mViewMode.addListener(this);

        mKeyboardEventHandler = new KeyboardEventHandler(mActivity, this);
        // Must run after mActivity is assigned, because hasHardwareKeyboard reads the activity's
        // resources.
        mHasHardwareKeyboard = hasHardwareKeyboard();
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restoring a non-zero mode goes through setModeInternal, so the toolbar is updated by
        // onViewModeChanged before the next resume.
        mViewMode.handleRestore(savedInstanceState);
    }

    public void onSaveInstanceState(Bundle outState) {
        mViewMode.handleSaveInstanceState(outState);
    }

    public void onResume() {
        // Reapplied here because setModeInternal does not notify when the mode is unchanged, so
        // the toolbar could otherwise stay stale after the activity returns.
        handleToolbar(mViewMode.getMode());
        mKeyboardEventHandler.registerKeyboardEvent();
    }

    /**
     * Navigates back according to the current view mode.
     *
     * @return true if the back press was consumed
     */
    public boolean onBackPressed() {
        // Checks run in this order, and each mode matches at most one branch; any mode not listed,
        // including 0, falls through to the main login screen at the end.
        if (mViewMode.isContactPermissionsMode()) {
            // If we're in contacts Permission mode, don't go backward.
            return true;
        } else if (mViewMode.isOnboardingTutorialMode()) {
            // Returning false leaves the back press to the caller instead of consuming it.
            return false;
        } else if (mViewMode.isTermsOfServiceMode()) {
            // Cancellation is handled by the activity; the controller loads no fragment itself.
            mActivity.onCancelTermsOfService(false);
            return true;
        } else if (mViewMode.isGoogleConnectEmailMode()
                || mViewMode.isExchangeConnectEmailMode()
                || mViewMode.isOffice365ConnectEmailMode()) {
            // Connect-email screens go back to the onboarding connect-email choice rather than to
            // the login screens.
            loadOnboardingConnectEmailFragment();
            return true;
        }

        if (mViewMode.isGoogleLoginMode()
                || mViewMode.isExchangeLoginMode()
                || mViewMode.isOffice365LoginMode()
                || mViewMode.isCrmPasswordLoginMode()) {
            // Every provider sign-in and the password sign-in go back to the same email entry
            // screen.
            loadEmailLoginFragment();
            return true;
        } else if (mViewMode.isForgotPasswordMode()) {
            // The null username only takes effect when no fragment exists under the tag; the saved
            // flags keep a rebuilt screen consistent with the earlier call.
            loadCrmPasswordLoginFragment(null, mConfirmCredentials, mRequestNewAccount);
            return true;
        } else if (mViewMode.isMainLoginMode()) {
            // Leaving from the main login screen closes the activity with result code 42.
            mActivity.setResult(42);
            mActivity.finish();
            return true;
        } else if (mViewMode.isSalesforceEnvironmentSettingsMode()) {
            loadSalesforceLoginFragment();
            return true;
        } else {
            // Covers email login, Salesforce login, both terms-of-service view-only and CalvoVik
            // environment settings, onboarding connect email and mode 0. For example, back from
            // email login shows the main login screen.
            loadMainLoginFragment();
            return true;
        }
    }

    public void onDestroy() {
        mViewMode.removeListener(this);
    }

    /**
     * The toolbar should be hidden on the main login page.
     */
    @Override
    public void onViewModeChanged(int newViewMode) {
        handleToolbar(newViewMode);
    }

    @Override
    public void onKeyboardDidShow(int keyboardHeight) {
        // With a hardware keyboard, the soft keyboard event is ignored entirely.
        if (mHasHardwareKeyboard) {
            return;
        }

        // Broadcasts an event on keyboard show to the fragment
        Fragment fragment = mCurrentFragment;
        // The fragment must also be visible, so a fragment that is no longer on screen is not
        // asked to scroll.
        if (fragment != null
                && fragment instanceof OnKeyboardEventTriggerScrollListener
                && fragment.isVisible()) {
            ((OnKeyboardEventTriggerScrollListener) mCurrentFragment).onScrollTriggerBySoftKeyboardShown();
        }
    }

    /**
     * Intentionally empty; only the show event is forwarded.
     */
    @Override
    public void onKeyboardDidHide() {
    }

    public void loadEmailLoginFragment() {
        // Mode is set before the swap, so the toolbar change starts before the fragment
        // transaction is issued.
        mViewMode.enterEmailLoginMode();

        String tag = "authenticator_activity.login_fragment_email";
        // A fragment still held by the FragmentManager under this tag is reused as is, so only a
        // newly created instance gets fresh arguments.
        LoginEmailFragment fragment = (LoginEmailFragment) mFragmentManager.findFragmentByTag(tag);
        fragment = fragment == null ? LoginEmailFragment.newInstance() : fragment;
        // Not put on the back stack; back navigation from here comes from onBackPressed's mode
        // logic instead.
        replaceFragment(fragment, tag, false);
    }

    public void loadMainLoginFragment() {
        mViewMode.enterMainLoginMode();
        String tag = "authenticator_activity.login_fragment_main";
        LoginMainFragment fragment = (LoginMainFragment) mFragmentManager.findFragmentByTag(tag);
        fragment = fragment == null ? LoginMainFragment.newInstance() : fragment;
        replaceFragment(fragment, tag, false);
    }

    public void loadContactPermissionFragment() {
        mViewMode.enterContactPermissionsMode();
        String tag = "authenticator_activity.contact_permission_fragment";
        PermissionsFragment fragment = (PermissionsFragment) mFragmentManager.findFragmentByTag(tag);
        fragment = fragment == null ? PermissionsFragment.newInstance() : fragment;
        replaceFragment(fragment, tag, false);
    }

    public void loadForgotPasswordFragment(String username) {
        mViewMode.enterForgotPasswordMode();
        String forgotPasswordFragmentTag = "authenticator_activity.forgot_password_fragment";
        ForgotPasswordFragment forgotPasswordFragment = (ForgotPasswordFragment) mFragmentManager.findFragmentByTag(forgotPasswordFragmentTag);
        // The username reaches only a new fragment; a reused one keeps whatever username it was
        // first given.
        forgotPasswordFragment = forgotPasswordFragment == null ? ForgotPasswordFragment.newInstance(username) : forgotPasswordFragment;
        // Unlike the login screens, this one is added to the back stack.
        replaceFragment(forgotPasswordFragment, forgotPasswordFragmentTag, true);
    }

    public void loadCalvoVikEnvironmentSettings() {
        mViewMode.enterCalvoVikEnvironmentSettingsMode();

        String tag = "authenticator_activity.calvovik_environment_settings_fragment";
        EnvironmentPreferenceFragment environmentSettingsFragment = (EnvironmentPreferenceFragment) mFragmentManager.findFragmentByTag(tag);
        // Same fragment class as the Salesforce settings, told apart by the preference key and by
        // its tag.
        environmentSettingsFragment = environmentSettingsFragment == null ? EnvironmentPreferenceFragment.newInstance("environment_riq", null) : environmentSettingsFragment;
        replaceFragment(environmentSettingsFragment, tag, true);
    }

    public void loadSalesforceEnvironmentSettings() {
        mViewMode.enterSalesforceEnvironmentSettingsMode();

        String tag = "authenticator_activity.salesforce_environment_settings_fragment";
        EnvironmentPreferenceFragment environmentSettingsFragment = (EnvironmentPreferenceFragment) mFragmentManager.findFragmentByTag(tag);
        environmentSettingsFragment = environmentSettingsFragment == null ? EnvironmentPreferenceFragment.newInstance("environment_salesforce", null) : environmentSettingsFragment;
        replaceFragment(environmentSettingsFragment, tag, true);
    }

    public void loadTermsOfServiceFragment(boolean accept, String url, String accountType) {
        String tosFragmentTag = "authenticator_activity.terms_of_service_fragment";
        TermsOfServiceFragment tosFragment = (TermsOfServiceFragment) mFragmentManager.findFragmentByTag(tosFragmentTag);

        // The mode changes only when no fragment exists under the tag. For example, if a view-only
        // fragment is found, a later call with accept true keeps that fragment and leaves the mode
        // as it was.
        if (tosFragment == null) {
            if (accept) {
                mViewMode.enterTermsOfServiceMode();
                tosFragment = TermsOfServiceFragment.newInstance(url, accountType, true);
            } else {
                mViewMode.enterTermsOfServiceViewOnlyMode();
                tosFragment = TermsOfServiceFragment.newInstance(true);
            }
        }

        replaceFragment(tosFragment, tosFragmentTag, false);
    }

    /**
     * @param origin 0 when signing in, 1 when connecting email during onboarding
     */
    public void loadGmailOAuth2AuthenticationActivity(int origin) {
        // An origin other than 0 or 1 leaves the mode unchanged and the account type null, but
        // still starts the sign-in activity.
        String additionalAccountType = null;
        switch (origin) {
            case 0:
                mViewMode.enterGoogleLoginMode();
                break;
            case 1:
                additionalAccountType = "com.calvovik.data.email.google";
                mViewMode.enterGoogleConnectEmailMode();
                break;
        }

        // Starts a separate activity, so no fragment is swapped in and mCurrentFragment keeps its
        // previous value.
        GoogleOAuth2AuthenticationActivity.start(mActivity,
                "gmail",
                additionalAccountType,
                null,
                origin);
    }

    /**
     * @param origin 0 when signing in, 1 when connecting email during onboarding
     */
    public void loadOffice365OAuth2AuthenticationActivity(int origin) {
        String additionalAccountType = null;
        switch (origin) {
            case 0:
                mViewMode.enterOffice365LoginMode();
                break;
            case 1:
                additionalAccountType = "com.calvovik.data.office365";
                mViewMode.enterOffice365ConnectEmailMode();
                break;
        }

        Office365OAuth2AuthenticationActivity.start(mActivity,
                "office365",
                additionalAccountType,
                null,
                origin);
    }

    public void loadOffice365AuthenticationFragment() {
        // Uses the same mode as the Office 365 activity path with origin 0, so both return to
        // email login on back.
        mViewMode.enterOffice365LoginMode();
        String tag = "authenticator_activity.office365_authentication_fragment";
        OAuth2AuthenticationFragment fragment = (OAuth2AuthenticationFragment) mFragmentManager.findFragmentByTag(tag);
        fragment = fragment == null ?
                OAuth2AuthenticationFragment.newInstance(
                        "office365",
                        null,
                        null,
                        R.string.login_fragment_sign_in_with_office365_label) : fragment;
        // The constant passed to newInstance is the string resource id of the screen label, not
        // the text itself.
        replaceFragment(fragment, tag, true);
    }

    public void loadExchangeAuthenticationFragment() {
        mViewMode.enterExchangeLoginMode();
        String tag = "authenticator_activity.exchange_authentication_fragment";
        ExchangeAuthenticationFragment fragment = (ExchangeAuthenticationFragment) mFragmentManager.findFragmentByTag(tag);
        // Shares its class with the connect-email screen but uses a different tag, so the two
        // screens keep separate instances.
        fragment = fragment == null ? ExchangeAuthenticationFragment.newInstance(null, null) : fragment;
        replaceFragment(fragment, tag, true);
    }

    public void loadSalesforceLoginFragment() {
        mViewMode.enterSalesforceLoginMode();
        String tag = "authenticator_activity.salesforce_login_fragment";
        OAuth2AuthenticationFragment fragment = (OAuth2AuthenticationFragment) mFragmentManager.findFragmentByTag(tag);
        fragment = fragment == null ?
                OAuth2AuthenticationFragment.newInstance(
                        "salesforce",
                        "com.calvovik.data.salesforce",
                        null,
                        R.string.login_fragment_sign_in_with_salesforce_label) : fragment;
        replaceFragment(fragment, tag, true);
    }

    public void loadOnboardingTutorialFragment(boolean forceReload) {
        mViewMode.enterOnboardingTutorialMode();
        String onboardingTutorialFragmentTag = "authenticator_activity.onboarding_tutorial_fragment";
        OnboardingTutorialFragment onboardingTutorialFragment = (OnboardingTutorialFragment) mFragmentManager.findFragmentByTag(onboardingTutorialFragmentTag);
        // forceReload only affects a newly created fragment; an existing one under the tag is
        // reused without it.
        onboardingTutorialFragment = onboardingTutorialFragment == null ? OnboardingTutorialFragment.newInstance(forceReload) : onboardingTutorialFragment;
        replaceFragment(onboardingTutorialFragment, onboardingTutorialFragmentTag, false);
    }

    public void loadOnboardingConnectEmailFragment() {
        mViewMode.enterOnboardingConnectEmailMode();
        String onboardingConnectEmailFragmentTag = "authenticator_activity.onboarding_connect_email_fragment";
        OnboardingConnectEmailFragment onboardingConnectEmailFragment = (OnboardingConnectEmailFragment) mFragmentManager.findFragmentByTag(onboardingConnectEmailFragmentTag);
        onboardingConnectEmailFragment = onboardingConnectEmailFragment == null ? OnboardingConnectEmailFragment.newInstance() : onboardingConnectEmailFragment;
        replaceFragment(onboardingConnectEmailFragment, onboardingConnectEmailFragmentTag, false);
    }

    public void loadExchangeConnectEmailFragment() {
        mViewMode.enterExchangeConnectEmailMode();
        String tag = "authenticator_activity.exchange_connect_email_fragment";
        ExchangeAuthenticationFragment fragment = (ExchangeAuthenticationFragment) mFragmentManager.findFragmentByTag(tag);
        // Its mode differs from Exchange login, so back returns to the onboarding connect-email
        // choice instead of email login.
        fragment = fragment == null ? ExchangeAuthenticationFragment.newInstance(null, null) : fragment;
        replaceFragment(fragment, tag, true);
    }

    public void loadCrmPasswordLoginFragment(String username,
                                             boolean confirmCredentials,
                                             boolean requestNewAccount) {
        mViewMode.enterCrmPasswordLoginMode();
        // Stored before the lookup so that onBackPressed from forgot password can rebuild this
        // screen with the same flags.
        mConfirmCredentials = confirmCredentials;
        mRequestNewAccount = requestNewAccount;
        String crmPasswordLoginFragmentTag = "authenticator_activity.crm_password_login_fragment";
        LoginCrmPasswordFragment crmPasswordLoginFragment = (LoginCrmPasswordFragment) mFragmentManager.findFragmentByTag(crmPasswordLoginFragmentTag);
        // The fields and the parameters hold the same values here; an existing fragment keeps the
        // arguments it was created with.
        crmPasswordLoginFragment = crmPasswordLoginFragment == null ? LoginCrmPasswordFragment.newInstance(username, mConfirmCredentials, mRequestNewAccount) : crmPasswordLoginFragment;
        replaceFragment(crmPasswordLoginFragment, crmPasswordLoginFragmentTag, false);
    }

    private void handleToolbar(int mode) {
        // The toolbar is hidden for four modes and shown for every other value, including 0.
        boolean showToolbar = !(AuthenticatorViewMode.isMainLoginMode(mode)
                || AuthenticatorViewMode.isOnboardingTutorialMode(mode)
                || AuthenticatorViewMode.isOnboardingConnectEmailMode(mode)
                || AuthenticatorViewMode.isContactPermissionsMode(mode));

        if (showToolbar) {
            // Animates only when the visibility must change, so repeated calls for modes on the
            // same side do nothing.
            if (mToolbar.getVisibility() != View.VISIBLE) {
                AnimUtil.verticalExpand(mToolbar, 200, null);
            }
        } else {
            if (mToolbar.getVisibility() == View.VISIBLE) {
                AnimUtil.verticalCollapse(mToolbar, 200, null);
            }
        }
    }

    private void replaceFragment(Fragment fragment, String tag, boolean addToBackStack) {
        // Every screen goes into the single R.id.fragment container, replacing whatever it held.
        SupportFragmentUtil.replaceFragment(mFragmentManager, R.id.fragment, fragment, tag, false, addToBackStack);
        mCurrentFragment = fragment;
    }

    private boolean hasHardwareKeyboard() {
        // Any value other than KEYBOARD_NOKEYS counts as hardware, including KEYBOARD_UNDEFINED.
        return mActivity.getResources().getConfiguration().keyboard != Configuration.KEYBOARD_NOKEYS;
    }

    public boolean onPrepareOptionsMenu(Menu menu) {

        // Always returns false and leaves the menu untouched.
        return false;
    }
}
