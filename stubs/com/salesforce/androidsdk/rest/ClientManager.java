/*
 * Stand-in for ClientManager of the Salesforce Mobile SDK (not served; the maker's SDK is not used):
 * hands out REST clients for the signed-in org user (see UserAccountManager). It runs no sign-in
 * of its own: when nobody is signed in, getRestClient opens the app's first screen.
 */
package com.salesforce.androidsdk.rest;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.salesforce.androidsdk.accounts.UserAccount;
import com.salesforce.androidsdk.accounts.UserAccountManager;

public class ClientManager {

    private final Context context;
    private final String accountType;
    private final LoginOptions loginOptions;

    /**
     * The revokedTokenShouldLogout argument is ignored here. The SDK's ClientManager keeps it to
     * decide whether a revoked token signs the user out.
     */
    public ClientManager(Context context, String accountType, LoginOptions loginOptions,
                         boolean revokedTokenShouldLogout) {
        this.context = context;
        this.accountType = accountType;
        this.loginOptions = loginOptions;
    }

    /** The signed-in user as an account of this manager's type, or null when nobody is signed in. */
    public Account getAccount() {
        UserAccount user = currentUser();
        return user == null ? null : new Account(user.getUsername() != null ? user.getUsername() : user.getInstanceServer(), accountType);
    }

    /** A client for the signed-in user, without starting a sign-in. */
    public RestClient peekRestClient() {
        UserAccount user = currentUser();
        if (user == null) {
            throw new AccountInfoNotFoundException("No signed-in org user");
        }
        return RestClient.forUser(user);
    }

    /** Calls back with a client once someone is signed in; otherwise opens the app's sign-in. */
    public void getRestClient(Activity activity, RestClientCallback callback) {
        UserAccount user = currentUser();
        if (user != null) {
            callback.authenticatedRestClient(RestClient.forUser(user));
        } else if (activity != null && loginOptions != null && loginOptions.loginActivity != null) {
            activity.startActivity(new Intent(activity, loginOptions.loginActivity));
        }
    }

    private UserAccount currentUser() {
        return new UserAccountManager(context.getApplicationContext() != null
                ? context.getApplicationContext() : context).getCurrentUser();
    }

    public interface RestClientCallback {
        void authenticatedRestClient(RestClient client);
    }

    /** Where a sign-in starts: the app's first screen. */
    public static class LoginOptions {
        final Class<? extends Activity> loginActivity;

        public LoginOptions(Class<? extends Activity> loginActivity) {
            this.loginActivity = loginActivity;
        }
    }

    public static class AccountInfoNotFoundException extends RuntimeException {
        public AccountInfoNotFoundException(String message) {
            super(message);
        }
    }
}
