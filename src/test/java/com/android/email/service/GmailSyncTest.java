package com.android.email.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;

import com.android.email.mail.internet.AuthenticationCache;
import com.android.email.provider.EmailProvider;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.Credential;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.HostAuth;
import com.android.emailcommon.provider.Mailbox;
import com.googleapis.standin.GmailStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** J5 / J38: the mail sync adapter brings the Gmail labels and inbox into EmailProvider. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GmailSyncTest {
    private Context mContext;
    private GmailStandIn mGmail;
    private Account mAccount;

    @Before
    public void setUp() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        mContext = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(EmailProvider.class, EmailContent.AUTHORITY);
        AuthenticationCache.getInstance().reset();
        mGmail = new GmailStandIn("token-1");
        mGmail.trustThisServer();
        mGmail.addLabel("INBOX", "INBOX");
        mGmail.addLabel("SENT", "SENT");
        mGmail.addLabel("Label_7", "Customers");

        mAccount = new Account();
        mAccount.setEmailAddress("me@example.com");
        HostAuth recv = mAccount.getOrCreateHostAuthRecv(mContext);
        recv.setConnection("gmail_api", mGmail.getAddress(), 443, HostAuth.FLAG_SSL, null);
        Credential credential = recv.getOrCreateCredential(mContext);
        credential.mAccessToken = "token-1";
        credential.mExpiration = System.currentTimeMillis() + 3600 * 1000L;
        mAccount.getOrCreateHostAuthSend(mContext)
                .setConnection("riqgmail", mGmail.getAddress(), 443, HostAuth.FLAG_SSL, null);
        mAccount.save(mContext);
        Mailbox inbox = new Mailbox();
        inbox.mAccountKey = mAccount.mId;
        inbox.mType = Mailbox.TYPE_INBOX;
        inbox.mServerId = "INBOX";
        inbox.mDisplayName = "INBOX";
        inbox.save(mContext);
    }

    @After
    public void tearDown() {
        mGmail.stop();
        AuthenticationCache.getInstance().reset();
    }

    private SyncResult sync() {
        SyncResult result = new SyncResult();
        PopImapSyncAdapterService.performSync(mContext,
                new android.accounts.Account("me@example.com", "com.calvovik.android.gmail"), result);
        return result;
    }

    private int count(String selection, String... args) {
        try (Cursor c = mContext.getContentResolver().query(EmailContent.Message.CONTENT_URI,
                EmailContent.ID_PROJECTION, selection, args, null)) {
            return c.getCount();
        }
    }

    @Test
    public void inboxMessageArrivesAfterSync() {
        mGmail.addMessage(null, "Ann <ann@example.com>", "me@example.com", "Quarterly numbers",
                "See attached", 1_700_000_000_000L, "INBOX", "Label_7");

        SyncResult result = sync();

        assertEquals(0, result.stats.numIoExceptions + result.stats.numAuthExceptions);
        assertNotNull(Mailbox.getMailboxForPath(mContext, mAccount.mId, "Label_7"));
        assertEquals(1, count("subject=?", "Quarterly numbers"));

        // a later sync with a new message on the server adds just that one
        mGmail.addMessage(null, "Bob <bob@example.com>", "me@example.com", "Follow-up",
                "Hi", 1_700_000_100_000L, "INBOX");
        sync();
        assertEquals(1, count("subject=?", "Quarterly numbers"));
        assertEquals(1, count("subject=?", "Follow-up"));
    }

    @Test
    public void rejectedTokenCountsAsAuthFailure() {
        mGmail.stop();
        GmailStandIn other = null;
        try {
            other = new GmailStandIn("another-token");
            other.trustThisServer();
            HostAuth recv = mAccount.getOrCreateHostAuthRecv(mContext);
            recv.mAddress = other.getAddress();
            recv.update(mContext, recv.toContentValues());

            SyncResult result = sync();

            assertTrue(result.stats.numAuthExceptions + result.stats.numIoExceptions > 0);
            assertEquals(0, count(null));
        } catch (Exception e) {
            throw new AssertionError(e);
        } finally {
            if (other != null) {
                other.stop();
            }
            try {
                mGmail = new GmailStandIn("token-1");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
    }
}
