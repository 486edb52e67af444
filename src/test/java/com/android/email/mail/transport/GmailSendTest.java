/*
 * Follows the Gmail send path: a message saved in the OUTBOX mailbox is uploaded by
 * GmailTestAccount.sync to a GmailStandIn server and then removed from the outbox, while a failed
 * upload leaves the message in place. setUp runs in a fixed order because each step needs the one
 * before it: the provider, then the server, then an account created against that server with
 * token-1, then the outbox for that account's id. tearDown stops the server and resets the shared
 * token cache.
 */
package com.android.email.mail.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static java.nio.charset.StandardCharsets.UTF_8;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;

import com.android.email.mail.internet.AuthenticationCache;
import com.android.email.service.GmailTestAccount;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Mailbox;
import com.googleapis.standin.GmailStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Base64;
import java.util.List;

/** J9 send side: a message in the outbox is uploaded to Gmail by the mail sync. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GmailSendTest {
    private Context mContext;
    private GmailStandIn mGmail;
    private Account mAccount;
    private Mailbox mOutbox;

    @Before
    public void setUp() throws Exception {
        mContext = GmailTestAccount.setUpProvider();
        mGmail = GmailTestAccount.startGmail();
        mAccount = GmailTestAccount.create(mContext, mGmail, "token-1");
        mOutbox = GmailTestAccount.mailbox(mContext, mAccount, Mailbox.TYPE_OUTBOX, "OUTBOX");
    }

    @After
    public void tearDown() {
        mGmail.stop();
        AuthenticationCache.getInstance().reset();
    }

    /**
     * Saves a plain-text message to the outbox and returns its row id; the first test later looks
     * for this body text, base64-encoded, inside the raw upload.
     */
    private long queue(String subject) {
        EmailContent.Message message = new EmailContent.Message();
        message.mAccountKey = mAccount.mId;
        message.mMailboxKey = mOutbox.mId;
        message.mFrom = GmailTestAccount.EMAIL;
        message.mTo = "ann@example.com";
        message.mSubject = subject;
        message.mText = "See you at ten";
        message.save(mContext);
        return message.mId;
    }

    /**
     * Counts the rows whose mailboxKey is the outbox, which is how the tests tell a sent and
     * removed message apart from one that was kept.
     */
    private int outboxCount() {
        try (Cursor c = mContext.getContentResolver().query(EmailContent.Message.CONTENT_URI,
                EmailContent.ID_PROJECTION, "mailboxKey=?",
                new String[] {Long.toString(mOutbox.mId)}, null)) {
            return c.getCount();
        }
    }

    @Test
    public void outboxMessageReachesGmail() {
        queue("Meeting tomorrow");

        GmailTestAccount.sync(mContext);

        List<GmailStandIn.Mail> sent = mGmail.getSent();
        assertEquals(1, sent.size());
        // The server records the subject and the recipient parsed from the uploaded message, so
        // these checks show the headers survived the upload.
        assertEquals("Meeting tomorrow", sent.get(0).subject);
        assertEquals("ann@example.com", sent.get(0).to);
        // the body goes as base64 text
        assertTrue(sent.get(0).raw.contains(
                Base64.getEncoder().encodeToString("See you at ten".getBytes(UTF_8))));
        // Gmail keeps the sent copy, so the local one leaves the outbox
        assertEquals(0, outboxCount());
    }

    @Test
    public void failedSendStaysInOutbox() {
        queue("Not yet");
        // Points the static upload URL at a path the server does not serve, so the upload fails
        // during sync.
        RIQGmailSender.sUploadUrl = mGmail.getUrl() + "/no/such/endpoint";

        GmailTestAccount.sync(mContext);

        // Nothing reached the server, and the row is still in the outbox, where a later sync can
        // pick it up again.
        assertEquals(0, mGmail.getSent().size());
        assertEquals(1, outboxCount());
    }
}
