/*
 * Connects the CalvoVik account type to Android's AccountManager. Most requests are answered with
 * a Bundle holding KEY_INTENT, an Intent for AuthenticatorActivity, which means the user must act
 * in that screen. The one exception is confirmCredentials with a password in options, which checks
 * the password over the network and answers true or false directly. Only the
 * "com.calvovik.android" token type is supported: getAuthToken rejects other types with an error
 * message, and getAuthTokenLabel returns null for them.
 */
package com.calvovik.android.auth;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.calvovik.android.R;
import com.calvovik.android.data.network.NetworkUtil;
import com.calvovik.dto.client.ApiTokenDTO;

/**
 * Class that handles all authentication of a CalvoVik account.
 */

class Authenticator extends AbstractAccountAuthenticator {

    /**
     * Used to build the Intents for AuthenticatorActivity and to read the label string.
     */
    private final Context mContext;

    public Authenticator(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    public Bundle addAccount(
            final AccountAuthenticatorResponse response, String accountType, String authTokenType,
            String[] requiredFeatures, Bundle options) {

        // The requested token type and the AccountManager response go to the activity as extras.
        final Intent intent = new Intent(mContext, AuthenticatorActivity.class);
        intent.putExtra("authtokenType", authTokenType);
        intent.putExtra("accountAuthenticatorResponse", response);

        final Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    @Override
    public Bundle confirmCredentials(
            final AccountAuthenticatorResponse response, final Account account, final Bundle options) {
        // With a password supplied, no UI is involved; the answer is whether the server returned
        // an ApiTokenDTO.
        if (options != null && options.containsKey(AccountManager.KEY_PASSWORD)) {
            final String password = options.getString(AccountManager.KEY_PASSWORD);

            // Blocks on the network call; a null ApiTokenDTO makes KEY_BOOLEAN_RESULT false.
            final ApiTokenDTO apiToken = onlineConfirmPassword(account.name, password);

            final Bundle result = new Bundle();
            result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT,
                    apiToken != null);
            return result;
        }

        // Without a password the user is asked to re-enter credentials, with confirmCredentials
        // set to true and the username filled in.
        final Intent intent = new Intent(mContext, AuthenticatorActivity.class);
        intent.putExtra("username", account.name);
        intent.putExtra("confirmCredentials", true);
        intent.putExtra("accountAuthenticatorResponse", response);

        final Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        // Account properties cannot be edited, and any call fails.
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle getAuthToken(
            final AccountAuthenticatorResponse response, final Account account,
            final String authTokenType, final Bundle options) {
        // If the caller requested an authTokenType we don't support, return an error
        if (!authTokenType.equals("com.calvovik.android")) {
            final Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ERROR_MESSAGE, "invalid authTokenType");
            return result;
        }

        // A supported type is always answered with the login Intent; no stored token is returned
        // directly from here.
        final Intent intent = new Intent(mContext, AuthenticatorActivity.class);
        intent.putExtra("username", account.name);
        intent.putExtra("authtokenType", authTokenType);
        intent.putExtra("accountAuthenticatorResponse", response);

        final Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);

        return bundle;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        // null for unsupported authToken types
        final String label = authTokenType.equals("com.calvovik.android")
                ? mContext.getString(R.string.label)
                : null;
        return label;
    }

    @Override
    public Bundle hasFeatures(
            AccountAuthenticatorResponse response, Account account, String[] features) {
        // Reports false for every requested feature, including an empty list.
        final Bundle result = new Bundle();
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }

    private ApiTokenDTO onlineConfirmPassword(String accountName, String password) {
        // The first argument is passed as null; the username and password are the only credentials
        // supplied.
        return NetworkUtil.authenticatePassword(null, accountName, password);
    }

    @Override
    public Bundle updateCredentials(
            final AccountAuthenticatorResponse response, final Account account,
            final String authTokenType, Bundle loginOptions) {
        // Like confirmCredentials, this sends the username to the activity, but with
        // confirmCredentials set to false and without the response extra.
        final Intent intent = new Intent(mContext, AuthenticatorActivity.class);
        intent.putExtra("username", account.name);
        intent.putExtra("authtokenType", authTokenType);
        intent.putExtra("confirmCredentials", false);

        final Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }
}
