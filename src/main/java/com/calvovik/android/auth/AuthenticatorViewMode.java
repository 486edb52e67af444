/*
 * Holds the authenticator's current screen as a single int, persists it through a Bundle, and
 * tells registered listeners when it changes. Every enter method goes through setModeInternal,
 * which ignores a repeat of the current value and otherwise stores the new value, then notifies
 * listeners synchronously. The instance is-methods delegate to static helpers that take a raw
 * mode, so code holding a mode from a notification, such as the toolbar logic, can test it without
 * an instance. The value 0 means no mode yet, and restoring skips it.
 */
package com.calvovik.android.auth;

import android.os.Bundle;

import java.util.ArrayList;

/**
 * Manages the current view mode of the Authenticator, handles persisting the mode and alerting
 * components of said modes.
 */
public class AuthenticatorViewMode {
    /**
     * Receives the new mode value after it has already been stored, so calling getMode inside the
     * callback gives the same number.
     */
    public interface ModeChangeListener {
        public void onViewModeChanged(int mode);
    }

    /** Mode values **/
    private static final int MODE_MAIN_LOGIN = 1;
    private static final int MODE_FORGOT_PASSWORD = 2;
    private static final int MODE_GOOGLE_LOGIN = 3;
    private static final int MODE_EXCHANGE_LOGIN = 4;
    private static final int MODE_TOS = 5;
    private static final int MODE_TOS_VIEW_ONLY = 6;
    private static final int MODE_ONBOARDING_TUTORIAL = 7;
    private static final int MODE_CALVOVIK_ENVIRONMENT_SETTINGS = 8;
    private static final int MODE_CONTACT_PERMISSIONS = 9;
    private static final int MODE_EMAIL_LOGIN = 10;
    private static final int MODE_SALESFORCE_LOGIN = 11;
    private static final int MODE_ONBOARDING_CONNECT_EMAIL = 12;
    private static final int MODE_GOOGLE_CONNECT_EMAIL = 13;
    private static final int MODE_EXCHANGE_CONNECT_EMAIL = 14;
    private static final int MODE_CRM_PASSWORD_LOGIN = 15;

    /**
     * The numbers continue the earlier sequence without gaps; getModeString indexes MODE_NAMES by
     * value, so a new mode needs a name appended at the same position.
     */
    private static final int MODE_OFFICE365_LOGIN = 16;
    private static final int MODE_OFFICE365_CONNECT_EMAIL = 17;
    private static final int MODE_SALESFORCE_ENVIRONMENT_SETTINGS = 18;

    /**
     * For string representation of the currentMode in toString()
     **/
    private static final String[] MODE_NAMES = {
            "Unknown",
            "MainLogin",
            "ForgotPassword",
            "GoogleLogin",
            "ExchangeLogin",
            "TermsOfService",
            "TermsOfServiceViewOnly",
            "OnboardingTutorial",
            "CalvoVikEnvironmentSettings",
            "ContactPermissions",
            "EmailLogin",
            "SalesforceLogin",
            "OnboardingConnectEmail",
            "GoogleConnectEmail",
            "ExchangeConnectEmail",
            "CrmPasswordLogin",
            "Office365Login",
            "Office365ConnectEmail",
            "SalesforceEnvironmentSettings"
    };

    /**
     * Saved state key
     **/
    private static final String SIS_VIEW_MODE_UNITTEST = "authenticator-view-mode";

    /**
     * Current mode.
     */
    private int mMode = 0;

    /**
     * Listeners that will be alerted when the mode changes
     */
    private final ArrayList<ModeChangeListener> mListeners = new ArrayList<AuthenticatorViewMode.ModeChangeListener>();

    /**
     * Returns 0 until a mode is entered or restored.
     */
    public int getMode() {
        return mMode;
    }

    @Override
    public String toString() {
        return "[mode=" + getModeString(mMode) + "]";
    }

    /**
     * Negative values are clamped to slot 0, "Unknown". A value above 18 has no entry, and the
     * array access throws ArrayIndexOutOfBoundsException. For example, 15 maps to
     * "CrmPasswordLogin", so toString returns "[mode=CrmPasswordLogin]".
     */
    private String getModeString(int currentMode) {
        currentMode = currentMode < 0 ? 0 : currentMode;
        return MODE_NAMES[currentMode];
    }

    public void enterMainLoginMode() {
        setModeInternal(MODE_MAIN_LOGIN);
    }

    public void enterEmailLoginMode() {
        setModeInternal(MODE_EMAIL_LOGIN);
    }

    public void enterForgotPasswordMode() {
        setModeInternal(MODE_FORGOT_PASSWORD);
    }

    public void enterGoogleLoginMode() {
        setModeInternal(MODE_GOOGLE_LOGIN);
    }

    public void enterExchangeLoginMode() {
        setModeInternal(MODE_EXCHANGE_LOGIN);
    }

    public void enterTermsOfServiceMode() {
        setModeInternal(MODE_TOS);
    }

    public void enterTermsOfServiceViewOnlyMode() {
        setModeInternal(MODE_TOS_VIEW_ONLY);
    }

    public void enterOnboardingTutorialMode() {
        setModeInternal(MODE_ONBOARDING_TUTORIAL);
    }

    public void enterSalesforceLoginMode() {
        setModeInternal(MODE_SALESFORCE_LOGIN);
    }

    public void enterCalvoVikEnvironmentSettingsMode() {
        setModeInternal(MODE_CALVOVIK_ENVIRONMENT_SETTINGS);
    }

    public void enterSalesforceEnvironmentSettingsMode() {
        setModeInternal(MODE_SALESFORCE_ENVIRONMENT_SETTINGS);
    }

    public void enterContactPermissionsMode() {
        setModeInternal(MODE_CONTACT_PERMISSIONS);
    }

    public void enterOnboardingConnectEmailMode() {
        setModeInternal(MODE_ONBOARDING_CONNECT_EMAIL);
    }

    public void enterGoogleConnectEmailMode() {
        setModeInternal(MODE_GOOGLE_CONNECT_EMAIL);
    }

    public void enterExchangeConnectEmailMode() {
        setModeInternal(MODE_EXCHANGE_CONNECT_EMAIL);
    }

    public void enterCrmPasswordLoginMode() {
        setModeInternal(MODE_CRM_PASSWORD_LOGIN);
    }

    public void enterOffice365LoginMode() {
        setModeInternal(MODE_OFFICE365_LOGIN);
    }

    public void enterOffice365ConnectEmailMode() {
        setModeInternal(MODE_OFFICE365_CONNECT_EMAIL);
    }

    /**
     * Each instance predicate passes mMode to the static helper of the same name; no instance
     * predicate exists for the view-only terms, email login, Salesforce login, CalvoVik settings
     * or onboarding connect-email modes.
     */
    public boolean isMainLoginMode() {
        return isMainLoginMode(mMode);
    }

    public boolean isForgotPasswordMode() {
        return isForgotPasswordMode(mMode);
    }

    public boolean isGoogleLoginMode() {
        return isGoogleLoginMode(mMode);
    }

    public boolean isExchangeLoginMode() {
        return isExchangeLoginMode(mMode);
    }

    public boolean isOffice365LoginMode() {
        return isOffice365LoginMode(mMode);
    }

    public boolean isTermsOfServiceMode() {
        return isTermsOfServiceMode(mMode);
    }

    public boolean isOnboardingTutorialMode() {
        return isOnboardingTutorialMode(mMode);
    }

    public boolean isSalesforceEnvironmentSettingsMode() {
        return isSalesforceEnvironmentSettingsMode(mMode);
    }

    public boolean isContactPermissionsMode() {
        return isContactPermissionsMode(mMode);
    }

    public boolean isGoogleConnectEmailMode() {
        return isGoogleConnectEmailMode(mMode);
    }

    public boolean isExchangeConnectEmailMode() {
        return isExchangeConnectEmailMode(mMode);
    }

    public boolean isOffice365ConnectEmailMode() {
        return isOffice365ConnectEmailMode(mMode);
    }

    public boolean isCrmPasswordLoginMode() {
        return isCrmPasswordLoginMode(mMode);
    }

    /**
     * Duplicates are not checked: a listener added twice is notified twice, and each
     * removeListener call drops only one occurrence.
     */
    public void addListener(ModeChangeListener listener) {
        mListeners.add(listener);
    }

    public void removeListener(ModeChangeListener listener) {
        mListeners.remove(listener);
    }

    public void dispatchModeChange() {
        final ArrayList<ModeChangeListener> listeners = new ArrayList<AuthenticatorViewMode.ModeChangeListener>(
                mListeners); // iterate over a copy so listeners can remove themselves
        // while being notified
        for(ModeChangeListener listener : listeners) {
            // addListener accepts null, so a null entry only surfaces here as an AssertionError at
            // the next dispatch.
            if (listener == null) {
                throw new AssertionError("listener can't be null");
            }

            // mMode is read on each iteration. If a listener changes the mode, the nested dispatch
            // runs first, and the later listeners in this loop then receive the newer value.
            listener.onViewModeChanged(mMode);
        }
    }

    public void handleRestore(Bundle bundle) {
        if (bundle == null) {
            return;
        }

        // A missing key yields 0, so the current mode is left untouched.
        final int mode = bundle.getInt(SIS_VIEW_MODE_UNITTEST, 0);

        // only restoring the mode if we have a valid one
        if (mode != 0) {
            // Not range-checked; the value is whatever handleSaveInstanceState stored. Listeners
            // are notified as for any other change.
            setModeInternal(mode);
        }
    }

    public void handleSaveInstanceState(Bundle bundle) {
        if (bundle == null) {
            return;
        }

        // Stores 0 as well when no mode was ever entered, which handleRestore then ignores.
        bundle.putInt(SIS_VIEW_MODE_UNITTEST, mMode);
    }

    /**
     * Sets the current mode and notifies listeners.
     *
     * @param newMode The new mode to set to
     * @return True if the mode has changed, false if it didn't change.
     */
    protected boolean setModeInternal(int newMode) {
        // don't set or notify on same mode
        if (mMode == newMode) {
            // For example, entering main login twice from 0: the first call sets 1, notifies and
            // returns true; the second returns false without notifying.
            return false;
        }

        // The field is assigned before dispatch so listeners that query the instance see the new
        // mode.
        mMode = newMode;
        dispatchModeChange();
        return true;
    }

    /** Static helpers */

    public static boolean isContactPermissionsMode(int currentMode) {
        // Static helpers compare against a single constant and accept any int, returning false for
        // unknown values.
        return currentMode == MODE_CONTACT_PERMISSIONS;
    }

    public static boolean isCrmPasswordLoginMode(int currentMode) {
        return currentMode == MODE_CRM_PASSWORD_LOGIN;
    }

    public static boolean isExchangeConnectEmailMode(int currentMode) {
        return currentMode == MODE_EXCHANGE_CONNECT_EMAIL;
    }

    public static boolean isExchangeLoginMode(int currentMode) {
        return currentMode == MODE_EXCHANGE_LOGIN;
    }

    public static boolean isForgotPasswordMode(int currentMode) {
        return currentMode == MODE_FORGOT_PASSWORD;
    }

    public static boolean isGoogleConnectEmailMode(int currentMode) {
        return currentMode == MODE_GOOGLE_CONNECT_EMAIL;
    }

    public static boolean isGoogleLoginMode(int currentMode) {
        return currentMode == MODE_GOOGLE_LOGIN;
    }

    public static boolean isMainLoginMode(int currentMode) {
        return currentMode == MODE_MAIN_LOGIN;
    }

    public static boolean isOffice365ConnectEmailMode(int currentMode) {
        return currentMode == MODE_OFFICE365_CONNECT_EMAIL;
    }

    public static boolean isOffice365LoginMode(int currentMode) {
        return currentMode == MODE_OFFICE365_LOGIN;
    }

    public static boolean isOnboardingConnectEmailMode(int currentMode) {
        return currentMode == MODE_ONBOARDING_CONNECT_EMAIL;
    }

    public static boolean isOnboardingTutorialMode(int currentMode) {
        return currentMode == MODE_ONBOARDING_TUTORIAL;
    }

    public static boolean isSalesforceEnvironmentSettingsMode(int currentMode) {
        return currentMode == MODE_SALESFORCE_ENVIRONMENT_SETTINGS;
    }

    public static boolean isTermsOfServiceMode(int currentMode) {
        // Matches MODE_TOS only, not MODE_TOS_VIEW_ONLY, so the controller's back handling treats
        // the view-only screen like any other unlisted mode.
        return currentMode == MODE_TOS;
    }
}
