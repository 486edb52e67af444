/*
 * Robolectric tests of mail sync for an Office 365 API account against an Office365StandIn server
 * holding inbox, outbox and sent folders. Each test adds messages on the server, then runs
 * PopImapSyncAdapterService.performSync. It runs either through sync(), or with the extras the
 * provider asked for when a search or load-more uri was queried, read back from
 * ShadowContentResolver. Results are checked through count(), which counts local messages by
 * subject, or through the search uri's cursor.
 */
package com.android.email.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.android.email.mail.internet.AuthenticationCache;
import com.android.email.provider.EmailProvider;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Mailbox;
import com.android.mail.providers.UIProvider;
import com.microsoft.office365.standin.Office365StandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;

/** J5 / J38, Office 365: the mail sync adapter brings the server's inbox into EmailProvider; J8: a search finds the server's hits. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class Office365SyncTest {
    private Context mContext;
    private Office365StandIn mOffice;
    private Account mAccount;

    @Before
    public void setUp() throws Exception {
        mContext = GmailTestAccount.setUpProvider();
        mOffice = new Office365StandIn("token-365");
        mOffice.trustThisServer();
        // Folder id, display name and well-known name; addMessage files messages under the id.
        mOffice.addFolder("fld-inbox", "Inbox", "inbox");
        mOffice.addFolder("fld-outbox", "Outbox", "outbox");
        mOffice.addFolder("fld-sent", "Sent Items", "sentitems");

        mAccount = GmailTestAccount.create(mContext, "office_api", null,
                mOffice.getAddress(), "token-365");
        // Local inbox and outbox rows only; there is no local Sent mailbox.
        GmailTestAccount.mailbox(mContext, mAccount, Mailbox.TYPE_INBOX, "INBOX");
        GmailTestAccount.mailbox(mContext, mAccount, Mailbox.TYPE_OUTBOX, "OUTBOX");
    }

    @After
    public void tearDown() {
        mOffice.stop();
        AuthenticationCache.getInstance().reset();
    }

    /**
     * Counts messages of any mailbox whose subject equals the argument exactly.
     */
    private int count(String subject) {
        try (Cursor c = mContext.getContentResolver().query(EmailContent.Message.CONTENT_URI,
                EmailContent.ID_PROJECTION, "subject=?", new String[] {subject}, null)) {
            return c.getCount();
        }
    }

    @Test
    public void inboxMessageArrivesAfterSync() {
        // After the folder id come null, sender, recipient, subject, HTML body and the received
        // time in epoch milliseconds.
        mOffice.addMessage("fld-inbox", null, "ann@example.com", "me@example.com", "Renewal",
                "<html><body>Let's talk</body></html>", 1_700_000_000_000L);

        SyncResult result = sync();

        // Sums I/O and auth errors, so one assertion covers both.
        assertEquals(0, result.stats.numIoExceptions + result.stats.numAuthExceptions);
        assertEquals(1, count("Renewal"));

        // the next sync goes on from the delta token and adds just the new message
        mOffice.addMessage("fld-inbox", null, "bob@example.com", "me@example.com", "Pricing",
                "<html><body>Numbers</body></html>", 1_700_000_100_000L);
        sync();
        // Still 1: the second sync did not insert Renewal again.
        assertEquals(1, count("Renewal"));
        assertEquals(1, count("Pricing"));
    }

    @Test
    public void searchFindsTheServersHits() {
        // The query "invoice" below must return two of these three; Pricing holds the word
        // nowhere, while Invoice 42 has it in its subject and Lunch in its body.
        mOffice.addMessage("fld-inbox", null, "ann@example.com", "me@example.com", "Invoice 42",
                "<p>Due in May</p>", 1_700_000_000_000L);
        mOffice.addMessage("fld-inbox", null, "bob@example.com", "me@example.com", "Lunch",
                "<p>The invoice is attached</p>", 1_700_000_100_000L);
        mOffice.addMessage("fld-inbox", null, "cy@example.com", "me@example.com", "Pricing",
                "<p>Numbers</p>", 1_700_000_200_000L);
        Uri searchUri;
        // The search uri comes from the account's UI row, with the query added as a parameter.
        try (Cursor c = mContext.getContentResolver().query(EmailProvider.uiUri("uiaccount", mAccount.mId),
                UIProvider.ACCOUNTS_PROJECTION, null, null, null)) {
            c.moveToFirst();
            searchUri = com.android.mail.providers.Account.FACTORY.createFromCursor(c).searchUri
                    .buildUpon().appendQueryParameter("query", "invoice").build();
        }

        // As the list's search asks: nothing is stored yet, so the provider asks for a server search.
        mContext.getContentResolver().query(searchUri, UIProvider.CONVERSATION_PROJECTION, null, null, null).close();
        // The system account the sync runs under, with the same type that sync() uses.
        android.accounts.Account am = new android.accounts.Account("me@example.com", "com.calvovik.android.office365");
        // Extras of the sync the search query requested, passed unchanged to performSync.
        Bundle extras = ShadowContentResolver.getStatus(am, EmailContent.AUTHORITY).syncExtras;
        SyncResult result = new SyncResult();
        PopImapSyncAdapterService.performSync(mContext, am, extras, result);

        assertEquals(0, result.stats.numIoExceptions + result.stats.numAuthExceptions);
        try (Cursor c = mContext.getContentResolver().query(searchUri, UIProvider.CONVERSATION_PROJECTION,
                null, null, null)) {
            // Two conversations now come back for the query.
            assertEquals(2, c.getCount());
        }
    }

    @Test
    public void loadMoreBringsEveryPageOfOlderMail() throws InterruptedException {
        mOffice.addMessage("fld-inbox", null, "ann@example.com", "me@example.com", "Renewal",
                "<p>Let's talk</p>", 1_700_000_000_000L);
        // This first sync takes Renewal, so every message added next is older than anything
        // already synced.
        sync();
        for (int i = 0; i < 51; i++) { // more than the 50 of one page
            // Timestamps are 1_600_000_000_000 plus one minute per message, all before Renewal's
            // 1_700_000_000_000.
            mOffice.addMessage("fld-inbox", null, "bob@example.com", "me@example.com", "Archive",
                    "<p>Older</p>", 1_600_000_000_000L + i * 60_000L);
        }
        long inbox = Mailbox.restoreMailboxOfType(mContext, mAccount.mId, Mailbox.TYPE_INBOX).mId;

        // As the list asks at its end: the folder's load-more uri asks for a sync of older mail.
        mContext.getContentResolver().query(EmailProvider.uiUri("uiloadmore", inbox), null, null, null, null);
        android.accounts.Account am = new android.accounts.Account("me@example.com", "com.calvovik.android.office365");
        SyncResult result = new SyncResult();
        // Extras of the sync that the load-more query requested.
        Bundle extras = ShadowContentResolver.getStatus(am, EmailContent.AUTHORITY).syncExtras;
        // on a thread of its own, as a sync adapter runs: a load that never ends fails the test
        Thread load = new Thread(() -> PopImapSyncAdapterService.performSync(mContext, am, extras, result));
        load.start();
        // Waits at most 60 seconds for the load to end.
        load.join(60_000);

        assertFalse("load more still running", load.isAlive());
        assertEquals(0, result.stats.numIoExceptions + result.stats.numAuthExceptions);
        // All 51 arrived, so the load went past the first page of 50 to the single message on the
        // second.
        assertEquals(51, count("Archive"));
    }

    /**
     * Runs the three-argument performSync, with no extras, for the Office 365 system account.
     */
    private SyncResult sync() {
        SyncResult result = new SyncResult();
        PopImapSyncAdapterService.performSync(mContext,
                new android.accounts.Account("me@example.com", "com.calvovik.android.office365"),
                result);
        return result;
    }
}
