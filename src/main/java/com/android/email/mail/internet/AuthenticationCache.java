/*
 * Caches one OAuth token entry per account id in a process-wide singleton and hands out the access
 * token, refreshing it first when it is within five minutes of expiry. The entry is filled from
 * the account's receive credential the first time, then kept in memory until reset. A refresh goes
 * through RIQOAuthAuthenticator and is written back to the credential row. The map lock covers
 * only lookup and creation, and each entry's own lock covers the expiry check and the refresh.
 */
package com.android.email.mail.internet;

import android.content.ContentValues;
import android.content.Context;

import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.Credential;
import com.android.emailcommon.provider.HostAuth;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the OAuth access token of each account in memory and refreshes it through
 * {@link RIQOAuthAuthenticator} shortly before it expires; a refreshed token is written back to
 * the account's receive credential.
 */
public class AuthenticationCache {
    /** A token is refreshed when it expires within this many milliseconds. */
    private static final long EXPIRATION_THRESHOLD_MS = 5 * 60 * 1000;

    /**
     * Created lazily under the class lock in getInstance.
     */
    private static AuthenticationCache sCache;

    /**
     * Keyed by account row id; after the first load the cached values take precedence over the
     * database.
     */
    private final Map<Long, CacheEntry> mCache = new HashMap<>();
    private final RIQOAuthAuthenticator mAuthenticator = new RIQOAuthAuthenticator();

    private static class CacheEntry {
        final long mAccountId;
        String mAccessToken;
        String mRefreshToken;
        long mExpirationTime;

        CacheEntry(long accountId, String accessToken, String refreshToken, long expirationTime) {
            mAccountId = accountId;
            mAccessToken = accessToken;
            mRefreshToken = refreshToken;
            mExpirationTime = expirationTime;
        }
    }

    public static synchronized AuthenticationCache getInstance() {
        if (sCache == null) {
            sCache = new AuthenticationCache();
        }
        return sCache;
    }

    private AuthenticationCache() {
    }

    /**
     * The account's current access token, refreshed first when it is expired or about to expire.
     */
    public String retrieveAccessToken(Context context, Account account)
            throws MessagingException, IOException {
        final CacheEntry entry;
        // The map lock is dropped before any network call, so refreshing one account does not
        // block lookups for others.
        synchronized (mCache) {
            entry = getEntry(context, account);
        }
        // The per-entry lock makes a second caller for the same account wait, and then it sees the
        // new expiry and skips the refresh.
        synchronized (entry) {
            // Example: an expiry 4 minutes ahead minus the 5-minute threshold lands 1 minute in
            // the past, so the token is refreshed.
            if (entry.mExpirationTime - EXPIRATION_THRESHOLD_MS < System.currentTimeMillis()) {
                refreshEntry(context, entry);
            }
            return entry.mAccessToken;
        }
    }

    /** Forgets every cached token (on logout). */
    public void reset() {
        synchronized (mCache) {
            mCache.clear();
        }
    }

    /**
     * Called with the map lock held; it reads the database only when the account has no entry yet.
     */
    private CacheEntry getEntry(Context context, Account account) throws MessagingException {
        CacheEntry entry = mCache.get(account.mId);
        if (entry == null) {
            Credential credential = account.getOrCreateHostAuthRecv(context).getCredential(context);
            // With no credential no entry is cached, so the next call tries the database again.
            if (credential == null) {
                throw new MessagingException(MessagingException.AUTHENTICATION_FAILED,
                        "No OAuth credential for account " + account.mId);
            }
            entry = new CacheEntry(account.mId, credential.mAccessToken,
                    credential.mRefreshToken, credential.mExpiration);
            mCache.put(account.mId, entry);
        }
        return entry;
    }

    private void refreshEntry(Context context, CacheEntry entry)
            throws MessagingException, IOException {
        RIQOAuthAuthenticator.AuthenticationResult result =
                mAuthenticator.requestRefresh(context, entry.mRefreshToken);
        entry.mAccessToken = result.mAccessToken;
        // The old refresh token is kept when the server returns none.
        if (result.mRefreshToken != null) {
            entry.mRefreshToken = result.mRefreshToken;
        }
        // expires-in is seconds from now: 3600 gives now plus 3,600,000 ms.
        entry.mExpirationTime = System.currentTimeMillis() + result.mExpiresInSeconds * 1000L;
        saveEntry(context, entry);
    }

    /**
     * Skips the write when the account or its credential is gone; the cache still holds the new
     * token.
     */
    private void saveEntry(Context context, CacheEntry entry) {
        Account account = Account.restoreAccountWithId(context, entry.mAccountId);
        if (account == null) {
            return;
        }
        HostAuth hostAuth = account.getOrCreateHostAuthRecv(context);
        Credential credential = hostAuth.getCredential(context);
        if (credential == null) {
            return;
        }
        ContentValues cv = new ContentValues();
        // These keys must match the credential table's column names for the update to take effect.
        cv.put("accessToken", entry.mAccessToken);
        cv.put("refreshToken", entry.mRefreshToken);
        cv.put("expiration", entry.mExpirationTime);
        credential.update(context, cv);
    }
}
