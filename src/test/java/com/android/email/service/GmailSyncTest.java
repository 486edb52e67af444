/*
 * Drives the mail sync adapter against a GmailStandIn server and checks the rows it leaves in
 * EmailProvider. setUp builds the provider, starts the server with two extra labels and saves an
 * account holding token-1. Each test seeds server mail, calls sync() one or more times, then
 * queries the provider. The server and the process-wide AuthenticationCache are reset after every
 * test, so no token or connection carries into the next one. The attachment test runs
 * AttachmentService.downloadPending only after a sync, because it works on the attachment rows
 * that the sync created.
 */
package com.android.email.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;

import com.android.email.mail.internet.AuthenticationCache;
import com.android.email.mail.store.gmailapi.GmailHistoryId;
import com.android.email.provider.EmailProvider;
import com.android.email.provider.Utilities;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.Credential;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.EmailContent.Attachment;
import com.android.emailcommon.provider.Mailbox;
import com.android.mail.providers.UIProvider;
import com.googleapis.standin.GmailStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;

/**
 * J5 / J38: the mail sync adapter brings the Gmail labels and inbox into EmailProvider; J17: a
 * requested attachment of a synced message is downloaded.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GmailSyncTest {
    /**
     * App context from setUpProvider; every provider query in these tests goes through its content
     * resolver.
     */
    private Context mContext;
    /**
     * Started afresh for each test and stopped in tearDown; tests change its labels and mail
     * directly to stand for changes made on the server.
     */
    private GmailStandIn mGmail;
    /**
     * Saved account whose receive HostAuth points at mGmail; its mId keys the mailbox and message
     * lookups.
     */
    private Account mAccount;

    @Before
    public void setUp() throws Exception {
        mContext = GmailTestAccount.setUpProvider();
        mGmail = GmailTestAccount.startGmail();
        // INBOX already exists from startGmail; Label_7 has a display name that differs from its
        // id, and the check in inboxMessageArrivesAfterSync finds the local mailbox by the id.
        mGmail.addLabel("SENT", "SENT");
        mGmail.addLabel("Label_7", "Customers");

        // The token must equal the one the server was started with;
        // rejectedTokenCountsAsAuthFailure overwrites it later to get a refusal.
        mAccount = GmailTestAccount.create(mContext, mGmail, "token-1");
    }

    @After
    public void tearDown() {
        mGmail.stop();
        // AuthenticationCache is a singleton, so without this reset a token cached in one test
        // would be reused in the next.
        AuthenticationCache.getInstance().reset();
    }

    private SyncResult sync() {
        return GmailTestAccount.sync(mContext);
    }

    /**
     * Counts Message rows across all mailboxes and accounts; a null selection counts every
     * message.
     */
    private int count(String selection, String... args) {
        try (Cursor c = mContext.getContentResolver().query(EmailContent.Message.CONTENT_URI,
                EmailContent.ID_PROJECTION, selection, args, null)) {
            return c.getCount();
        }
    }

    @Test
    public void inboxMessageArrivesAfterSync() {
        // Labelled both INBOX and Label_7, so the sync has to bring in the custom label as well as
        // the inbox.
        mGmail.addMessage(null, "Ann <ann@example.com>", "me@example.com", "Quarterly numbers",
                "See attached", 1_700_000_000_000L, "INBOX", "Label_7");

        SyncResult result = sync();

        // Both failure counters are summed so that neither a network error nor a token error goes
        // unnoticed.
        assertEquals(0, result.stats.numIoExceptions + result.stats.numAuthExceptions);
        assertNotNull(Mailbox.getMailboxForPath(mContext, mAccount.mId, "Label_7"));
        assertEquals(1, count("subject=?", "Quarterly numbers"));

        // a later sync with a new message on the server adds just that one
        mGmail.addMessage(null, "Bob <bob@example.com>", "me@example.com", "Follow-up",
                "Hi", 1_700_000_100_000L, "INBOX");
        sync();
        // Still exactly one row after the second sync, so existing messages are matched by server
        // id and not inserted again.
        assertEquals(1, count("subject=?", "Quarterly numbers"));
        assertEquals(1, count("subject=?", "Follow-up"));
    }

    @Test
    public void aFullSyncRemovesAMessageThatLeftTheInbox() {
        GmailStandIn.Mail mail = mGmail.addMessage(null, "Ann <ann@example.com>", "me@example.com",
                "Hello", "Hi", 1_700_000_000_000L, "INBOX");
        sync();
        long inbox = Mailbox.getMailboxForPath(mContext, mAccount.mId, "INBOX").mId;
        // The server-id to local-id map holds exactly one entry, the message just synced.
        assertEquals(1, Utilities.getServerIdToLocalIdMapForMailbox(mContext, inbox).size());

        // archived on the server; without a history id the next sync lists the now empty inbox
        mail.labelIds.remove("INBOX");
        // With the history ids cleared, the sync cannot fetch only changes and must list the inbox
        // in full; that listing no longer has the message, so its row must be deleted.
        GmailHistoryId.clearAllHistoryIds(mContext);
        sync();

        assertTrue(Utilities.getServerIdToLocalIdMapForMailbox(mContext, inbox).isEmpty());
    }

    @Test
    public void rejectedTokenCountsAsAuthFailure() {
        mGmail.addMessage(null, "Ann <ann@example.com>", "me@example.com", "Hello", "Hi",
                1_700_000_000_000L, "INBOX");
        // The credential row belongs to the receive HostAuth; writing "revoked" through update
        // stores a token the server refuses on the next sync.
        Credential credential = mAccount.getOrCreateHostAuthRecv(mContext).getCredential(mContext);
        ContentValues cv = new ContentValues();
        cv.put("accessToken", "revoked");
        credential.update(mContext, cv);

        SyncResult result = sync();

        assertEquals(1, result.stats.numAuthExceptions);
        // No messages stored at all: the refused token stops the sync before any message is
        // written.
        assertEquals(0, count(null));
    }

    @Test
    public void requestedAttachmentIsDownloaded() throws Exception {
        GmailStandIn.Mail mail = mGmail.addMessage(null, "Ann <ann@example.com>", "me@example.com",
                "Report", "Attached", 1_700_000_000_000L, "INBOX");
        // The bytes are kept so the downloaded file can be compared with them byte for byte.
        byte[] pdf = "%PDF-1.4 report".getBytes(StandardCharsets.UTF_8);
        mail.attachments.put("report.pdf", pdf);
        sync();
        Attachment[] atts = Attachment.restoreAttachmentsWithMessageId(mContext,
                EmailContent.Message.restoreMessageWithServerIdAndAccountKey(mContext, mail.id,
                        mAccount.mId).mId);
        assertEquals(1, atts.length);
        ContentValues cv = new ContentValues();
        // Setting FLAG_DOWNLOAD_USER_REQUEST is what makes downloadPending take this attachment.
        cv.put("flags", Attachment.FLAG_DOWNLOAD_USER_REQUEST);
        atts[0].update(mContext, cv);

        // downloadPending returns how many attachments it fetched; here only the one flagged row.
        assertEquals(1, AttachmentService.downloadPending(mContext));

        // Read back from the provider, because atts[0] still holds the values from before the
        // download.
        Attachment saved = Attachment.restoreAttachmentsWithMessageId(mContext,
                atts[0].mMessageKey)[0];
        assertEquals(UIProvider.AttachmentState.SAVED, saved.mUiState);
        assertArrayEquals(pdf, mContext.getContentResolver()
                .openInputStream(Uri.parse(saved.getContentUri())).readAllBytes());
        // nothing is pending any more
        assertEquals(0, AttachmentService.downloadPending(mContext));
    }
}
