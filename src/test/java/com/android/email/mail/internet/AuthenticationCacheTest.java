/*
 * Checks how AuthenticationCache.retrieveAccessToken chooses between a stored access token and a
 * refresh through RIQOAuthAuthenticator's token provider. setUp registers an EmailProvider in the
 * Robolectric environment and installs a provider lambda that records each requested data source
 * id in mRefreshRequests and answers with a token valid for 3600 seconds. tearDown removes the
 * lambda and empties the cache, so no test sees another test's tokens. saveAccount persists a
 * gmail_api account whose Credential carries the token, its expiry, and the data source id that
 * the provider is later called with.
 */
package com.android.email.mail.internet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;

import com.android.email.provider.EmailProvider;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.Credential;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.HostAuth;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** J4: the OAuth token of a provisioned mail account is refreshed through the token provider. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AuthenticationCacheTest {
    private Context mContext;
    /**
     * Filled by the provider lambda with one entry per refresh, so the tests can count refreshes
     * and check which id was passed.
     */
    private final List<String> mRefreshRequests = new ArrayList<>();

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(EmailProvider.class, EmailContent.AUTHORITY);
        // The cache is a process-wide singleton, so it is emptied first; otherwise a token cached
        // by an earlier test could answer this one without a refresh.
        AuthenticationCache.getInstance().reset();
        RIQOAuthAuthenticator.setsTokenProvider((dataSourceId, context) -> {
            mRefreshRequests.add(dataSourceId);
            // 3600 is the token lifetime in seconds; the first test checks that the stored expiry
            // lands more than 3000 seconds ahead.
            return new RIQOAuthAuthenticator.AuthenticationResult("fresh-token", dataSourceId, 3600);
        });
    }

    @After
    public void tearDown() {
        RIQOAuthAuthenticator.setsTokenProvider(null);
        AuthenticationCache.getInstance().reset();
    }

    private Account saveAccount(String email, String token, long expiration) {
        Account account = new Account();
        account.setEmailAddress(email);
        HostAuth recv = account.getOrCreateHostAuthRecv(mContext);
        recv.setConnection("gmail_api", "127.0.0.1", 443, HostAuth.FLAG_SSL, null);
        Credential credential = recv.getOrCreateCredential(mContext);
        credential.mAccessToken = token;
        // The refresh token field holds the data source id, and that id is the argument the
        // provider lambda receives.
        credential.mRefreshToken = "datasource-1";
        credential.mExpiration = expiration;
        account.save(mContext);
        return account;
    }

    @Test
    public void expiredTokenIsRefreshedAndStored() throws Exception {
        // An expiry one second in the past forces the cache to refresh instead of returning
        // old-token.
        Account account = saveAccount("a@example.com", "old-token", System.currentTimeMillis() - 1000);

        assertEquals("fresh-token",
                AuthenticationCache.getInstance().retrieveAccessToken(mContext, account));
        assertEquals(1, mRefreshRequests.size());
        assertEquals("datasource-1", mRefreshRequests.get(0));
        // Restoring the account by id reads the rows back from the provider, which shows the
        // refreshed token was written to the database and not only cached in memory.
        Credential stored = Account.restoreAccountWithId(mContext, account.mId)
                .getOrCreateHostAuthRecv(mContext).getCredential(mContext);
        assertEquals("fresh-token", stored.mAccessToken);
        // Expiry is in milliseconds, so a 3600-second token should land near now plus 3,600,000
        // ms, which clears the bound of now plus 3,000,000 ms with room for a slow run.
        assertTrue(stored.mExpiration > System.currentTimeMillis() + 3000 * 1000L);

        // a second call is served from the cache
        AuthenticationCache.getInstance().retrieveAccessToken(mContext, account);
        assertEquals(1, mRefreshRequests.size());
    }

    @Test
    public void validTokenIsUsedAsIsButNearExpiryIsRefreshed() throws Exception {
        Account valid = saveAccount("b@example.com", "valid-token",
                System.currentTimeMillis() + 3600 * 1000L);
        // This token is still valid for another minute, yet the cache treats it as due and
        // refreshes it, while the token valid for an hour is returned as is; that is why the two
        // calls add up to exactly one refresh.
        Account nearExpiry = saveAccount("c@example.com", "near-token",
                System.currentTimeMillis() + 60 * 1000L);

        assertEquals("valid-token",
                AuthenticationCache.getInstance().retrieveAccessToken(mContext, valid));
        assertEquals("fresh-token",
                AuthenticationCache.getInstance().retrieveAccessToken(mContext, nearExpiry));
        assertEquals(1, mRefreshRequests.size());
    }

    @Test
    public void refreshWithoutTokenFailsAsMessagingException() {
        // A provider that returns null gives the cache no token, and the cache must turn that into
        // a MessagingException of type IOERROR; any other exception fails the test.
        RIQOAuthAuthenticator.setsTokenProvider((dataSourceId, context) -> null);
        // An expiry of 0 lies in the past, so the call goes straight to the failing provider.
        Account account = saveAccount("d@example.com", "old-token", 0);
        try {
            AuthenticationCache.getInstance().retrieveAccessToken(mContext, account);
            fail();
        } catch (MessagingException e) {
            assertEquals(MessagingException.IOERROR, e.getExceptionType());
        } catch (Exception e) {
            fail(e.toString());
        }
    }
}
