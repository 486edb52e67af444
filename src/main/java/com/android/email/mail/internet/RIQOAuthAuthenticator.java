/*
 * Obtains OAuth tokens through a single process-wide TokenProvider that callers plug in.
 * setsTokenProvider must run before requestRefresh; until then requestRefresh logs a wtf and
 * throws. AuthenticationResult carries the access token, the refresh token and the lifetime in
 * seconds, and its toString hides the token values.
 */
package com.android.email.mail.internet;

import android.content.Context;

import com.android.emailcommon.Logging;
import com.android.emailcommon.mail.MessagingException;
import com.android.mail.utils.LogUtils;

import java.io.IOException;

/**
 * Main OAuth Authenticator
 */
public class RIQOAuthAuthenticator {

    private static final String TAG = Logging.LOG_TAG;

    public static class AuthenticationResult {
        final public String mAccessToken;
        final public String mRefreshToken;
        final public int mExpiresInSeconds;

        public AuthenticationResult(final String accessToken,
                final String refreshToken, final int expiresInSeconds) {
            mAccessToken = accessToken;
            mRefreshToken = refreshToken;
            mExpiresInSeconds = expiresInSeconds;
        }

        @Override
        public String toString() {
            // Shows only whether each token is null, e.g. "result access [REDACTED] refresh null
            // expiresInSeconds 3600".
            return "result"
                    + " access " + (mAccessToken == null ? "null" : "[REDACTED]")
                    + " refresh " + (mRefreshToken == null ? "null" : "[REDACTED]")
                    + " expiresInSeconds " + mExpiresInSeconds;
        }
    }

    public interface TokenProvider {
        AuthenticationResult getToken(final String optionalAuthCode, Context context) throws MessagingException;
    }

    /**
     * Static, so one provider serves every RIQOAuthAuthenticator instance; it is null until
     * setsTokenProvider is called.
     */
    private static TokenProvider sTokenProvider;

    public static void setsTokenProvider(
            final TokenProvider sTokenProvider) {
        RIQOAuthAuthenticator.sTokenProvider = sTokenProvider;
    }

    /**
     * Passes the refresh token as the provider's optionalAuthCode argument, and turns a null
     * result into a MessagingException with IOERROR so callers never receive null.
     */
    public AuthenticationResult requestRefresh(final Context context, final String refreshToken) throws MessagingException, IOException {

        if (sTokenProvider == null) {
            LogUtils.wtf(TAG, "No token provider that can handle a refresh");
            throw new MessagingException("No token provider that can handle a refresh");
        }

        final AuthenticationResult result = sTokenProvider.getToken(refreshToken, context);

        if (result == null) {
            throw new MessagingException(MessagingException.IOERROR, "HTTPError getting oauth token");
        } else {
            return result;
        }
    }
}
