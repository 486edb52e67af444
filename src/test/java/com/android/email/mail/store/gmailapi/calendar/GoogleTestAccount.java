/*
 * Builds an unsaved Account whose gmail_api receive HostAuth holds a Credential with the given
 * access token, valid for one hour, so calendar code can authenticate against a test server
 * without any provider rows. Because the account is never saved, the shared token cache is reset
 * on every call.
 */
package com.android.email.mail.store.gmailapi.calendar;

import com.android.email.mail.internet.AuthenticationCache;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.Credential;
import com.android.emailcommon.provider.HostAuth;

/** Test helper: a Gmail API account held in memory, signed in with an access token. */
public final class GoogleTestAccount {
    private GoogleTestAccount() {
    }

    public static Account signedIn(String email, String accessToken) {
        Account account = new Account();
        account.mEmailAddress = email;
        HostAuth hostAuth = new HostAuth();
        hostAuth.mProtocol = "gmail_api";
        hostAuth.mLogin = email;
        Credential credential = new Credential();
        credential.mAccessToken = accessToken;
        // One hour ahead (60 * 60 * 1000 ms), which the cache accepts as valid, so the given token
        // is used without a refresh.
        credential.mExpiration = System.currentTimeMillis() + 60 * 60 * 1000L;
        hostAuth.mCredential = credential;
        account.mHostAuthRecv = hostAuth;
        // The cache keys tokens by account id, and every unsaved account has the same one.
        AuthenticationCache.getInstance().reset();
        return account;
    }
}
