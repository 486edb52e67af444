/*
 * Exposes the app's account authenticator to the system AccountManager. onBind returns a new
 * Authenticator's binder only for the authenticator action. That Authenticator answers an
 * add-account request with the app's launch intent. It returns null for credential, token, label
 * and property requests, and reports every feature as absent.
 */
package com.android.email.service;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * The authenticator of the app's mail account types. Mail accounts are provisioned from the
 * data sources of the signed-in user, so adding one from the system settings opens the app; the
 * OAuth tokens live in the mail provider, not in the AccountManager.
 */
public class AuthenticatorService extends Service {

    /**
     * An inner class that keeps its context only to find the app's launch intent.
     */
    class Authenticator extends AbstractAccountAuthenticator {
        private final Context mContext;

        Authenticator(Context context) {
            super(context);
            mContext = context;
        }

        @Override
        public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
                String authTokenType, String[] requiredFeatures, Bundle options) {
            // The launch intent is null when the package has no launcher activity. Then an empty
            // bundle goes back, carrying no intent to start.
            Intent intent = mContext.getPackageManager()
                    .getLaunchIntentForPackage(mContext.getPackageName());
            Bundle b = new Bundle();
            if (intent != null) {
                // The response travels with the intent so the screen that opens can report a
                // result back to AccountManager.
                intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
                b.putParcelable(AccountManager.KEY_INTENT, intent);
            }
            return b;
        }

        @Override
        public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account,
                Bundle options) {
            return null;
        }

        @Override
        public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
            return null;
        }

        @Override
        public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
                String authTokenType, Bundle loginOptions) {
            return null;
        }

        @Override
        public String getAuthTokenLabel(String authTokenType) {
            return null;
        }

        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account,
                String[] features) {
            Bundle b = new Bundle();
            // Every feature query is answered false, whatever features are named.
            b.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
            return b;
        }

        @Override
        public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
                String authTokenType, Bundle loginOptions) {
            return null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binds with any other action get null, so only the system's authenticator lookup reaches
        // the Authenticator.
        if (AccountManager.ACTION_AUTHENTICATOR_INTENT.equals(intent.getAction())) {
            return new Authenticator(this).getIBinder();
        }
        return null;
    }
}
