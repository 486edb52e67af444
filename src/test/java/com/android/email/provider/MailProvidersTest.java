/*
 * Exercises EmailProvider and MailAppProvider together through the ContentResolver, using the same
 * URIs the mail UI and the sync code use. setUp registers both providers under their authorities
 * in the Robolectric environment. Each test writes Account, HostAuth, Credential, Mailbox and
 * Message rows through the save helpers, then reads them back through the ui* URIs or applies UI
 * operations such as archive, spam, delete and discard. The assertions cover the rows, the move,
 * deletion and state-change logs, and the sync requests those operations leave behind. tearDown
 * shuts the EmailProvider down after each test.
 */
package com.android.email.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;

import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.Credential;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.HostAuth;
import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.provider.MessageStateChange;
import com.android.mail.content.ObjectCursor;
import com.android.mail.providers.Conversation;
import com.android.mail.providers.Folder;
import com.android.mail.providers.MailAppProvider;
import com.android.mail.providers.Message;
import com.android.mail.providers.UIProvider;
import com.calvovik.android.R;
import com.calvovik.android.salesforce.providers.RIQDocumentsProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * J39 (EmailProvider, UIProvider's URIs, MailAppProvider), J4 (provisioning writes Account,
 * HostAuth, Credential and Mailbox rows) and J3 (sign-out clears mail data).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MailProvidersTest {
    private Context mContext;
    private ContentResolver mResolver;
    /**
     * Kept so tearDown can shut down the same provider instance that setUp registered.
     */
    private EmailProvider mProvider;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        mResolver = mContext.getContentResolver();
        mProvider = Robolectric.setupContentProvider(EmailProvider.class, EmailContent.AUTHORITY);
        Robolectric.setupContentProvider(MailAppProvider.class, MailAppProvider.AUTHORITY);
    }

    @After
    public void tearDown() {
        mProvider.shutdown();
    }

    /** A Gmail account built the way DataSourceManager.buildGmailAccount builds one, then saved. */
    private Account saveGmailAccount(String email, String token) {
        // Builds a provisioned Gmail account with a gmail_api receive server and a riqgmail send
        // server, both on port 443. Only the receive server gets a Credential, and its refresh
        // token holds the data source id ds1. The expiry of 1000 ms after the epoch is long past,
        // so any token lookup would refresh it.
        Account account = new Account();
        account.setEmailAddress(email);
        account.setDisplayName("Work");
        account.setSenderName("Ann Lee");
        HostAuth recv = account.getOrCreateHostAuthRecv(mContext);
        recv.setConnection("gmail_api", "www.googleapis.com", 443, 1, null);
        recv.setLogin(email, null);
        Credential credential = recv.getOrCreateCredential(mContext);
        credential.mProviderId = "CalvoVik";
        credential.mAccessToken = token;
        credential.mRefreshToken = "ds1";
        credential.mExpiration = 1000L;
        HostAuth send = account.getOrCreateHostAuthSend(mContext);
        send.setConnection("riqgmail", "www.googleapis.com", 443, 1, null);
        send.setLogin(email, null);
        account.setSyncInterval(-2);
        account.setSyncLookback(3);
        account.save(mContext);
        return account;
    }

    private Mailbox saveMailbox(Account account, int type, String serverId) {
        Mailbox mailbox = new Mailbox();
        mailbox.mAccountKey = account.mId;
        mailbox.mType = type;
        mailbox.mServerId = serverId;
        mailbox.mDisplayName = serverId;
        mailbox.mFlags = Mailbox.FLAG_HOLDS_MAIL | Mailbox.FLAG_ACCEPTS_MOVED_MAIL;
        mailbox.save(mContext);
        return mailbox;
    }

    /**
     * Saves one message with a fixed subject, sender, snippet, HTML body and timestamp 5000 in a
     * single mailbox. The read argument sets the unread state that folder counts and conversation
     * rows later reflect.
     */
    private EmailContent.Message saveMessage(Account account, Mailbox mailbox, String serverId, boolean read) {
        EmailContent.Message m = new EmailContent.Message();
        m.mAccountKey = account.mId;
        m.mServerId = serverId;
        m.mSubject = "Quarterly plan";
        m.mFrom = "Bob Stone <bob@example.test>";
        m.mTo = account.mEmailAddress;
        m.mTimeStamp = 5000L;
        m.mFlagRead = read;
        m.mSnippet = "Let us meet";
        m.mHtml = "<p>Let us meet</p>";
        // Folder membership goes in mMailboxes, a set of mailbox ids, and the tests read it back
        // later with getMailboxesForMessage.
        m.mMailboxes = new HashSet<>(Collections.singleton(mailbox.mId));
        m.save(mContext);
        return m;
    }

    @Test
    public void provisionedAccountComesBackThroughUiUris() {
        Account account = saveGmailAccount("ann@example.test", "tok1");
        Mailbox inbox = saveMailbox(account, Mailbox.TYPE_INBOX, "INBOX");
        saveMessage(account, inbox, "m1", false);

        // The account list, as DataSourceManager loads it.
        com.android.mail.providers.Account ui;
        // ObjectCursor wraps the raw accounts cursor so that getAllAccounts can build UI Account
        // objects through FACTORY; try-with-resources closes it.
        try (ObjectCursor<com.android.mail.providers.Account> c = new ObjectCursor<>(mResolver.query(
                MailAppProvider.getAccountsUri(), UIProvider.ACCOUNTS_PROJECTION, null, null, null),
                com.android.mail.providers.Account.FACTORY)) {
            com.android.mail.providers.Account[] all = com.android.mail.providers.Account.getAllAccounts(c);
            assertEquals(1, all.length);
            ui = all[0];
        }
        assertEquals("ann@example.test", ui.getEmailAddress());
        // The UI account type is the Gmail account manager type string, the same one syncStatus
        // uses to name the system account.
        assertEquals(mContext.getString(com.calvovik.android.R.string.account_manager_type_gmail), ui.getType());
        // The UI account's uri is the uiaccount URI built from the provider row id, which ties the
        // UI layer to the stored Account.
        assertEquals(EmailProvider.uiUri("uiaccount", account.mId), ui.uri);

        Folder folder;
        // folderListUri comes from the UI account, and its first row is the inbox saved above.
        try (Cursor c = mResolver.query(ui.folderListUri, UIProvider.FOLDERS_PROJECTION, null, null, null)) {
            assertTrue(c.moveToFirst());
            folder = new Folder(c);
        }
        assertTrue(folder.isInbox());
        // The single message was saved with read false, which gives an unread count of 1.
        assertEquals(1, folder.unreadCount);
        // The account settings name this inbox's URI as the default inbox.
        assertEquals(ui.settings.defaultInbox, folder.folderUri.fullUri);

        Conversation conversation;
        try (Cursor c = mResolver.query(folder.conversationListUri, UIProvider.CONVERSATION_PROJECTION, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            conversation = new Conversation(c);
        }
        assertEquals("Quarterly plan", conversation.subject);
        assertFalse(conversation.read);
        // The participant email is the bare address taken from the From header, while the message
        // row keeps the full header, as the query below shows.
        assertEquals("bob@example.test", conversation.conversationInfo.participantInfos.get(0).email);

        try (Cursor c = mResolver.query(conversation.messageListUri, UIProvider.MESSAGE_PROJECTION, null, null, null)) {
            assertTrue(c.moveToFirst());
            Message message = new Message(c);
            assertEquals("<p>Let us meet</p>", message.bodyHtml);
            assertEquals("Bob Stone <bob@example.test>", message.getFromAddresses()[0]);
        }
    }

    @Test
    public void conversationViewGroupsAThreadIntoOneConversation() {
        Account account = saveGmailAccount("ann@example.test", "tok1");
        Mailbox inbox = saveMailbox(account, Mailbox.TYPE_INBOX, "INBOX");
        // The first message is saved without a thread id and is linked to the reply's thread t1
        // only afterwards, by a direct update of its row.
        EmailContent.Message first = saveMessage(account, inbox, "m1", true);
        EmailContent.Message reply = new EmailContent.Message();
        reply.mAccountKey = account.mId;
        reply.mServerId = "m2";
        reply.mThreadId = "t1";
        reply.mFrom = "carl@example.test";
        // The reply never sets mFlagRead, so it is saved unread, and that is what makes the whole
        // conversation unread below.
        reply.mTimeStamp = 6000L;
        reply.mMailboxes = new HashSet<>(Collections.singleton(inbox.mId));
        reply.save(mContext);
        ContentValues thread = new ContentValues();
        thread.put("threadId", "t1");
        mResolver.update(first.getUri(), thread, null, null);

        android.net.Uri list = EmailProvider.uiUri("uiconversations", inbox.mId);
        Conversation conversation;
        try (Cursor c = mResolver.query(list, UIProvider.CONVERSATION_PROJECTION, null, null, null)) {
            // With conversation view on, the two messages that share t1 collapse into one row.
            assertEquals(1, c.getCount());
            c.moveToFirst();
            conversation = new Conversation(c);
        }
        // messageCount counts both messages, and one unread message is enough to mark the
        // conversation unread, even though the first message was read.
        assertEquals(2, conversation.conversationInfo.messageCount);
        assertFalse(conversation.read);
        // The snooze dialog's thread query: uithreadlist/{conversation ids}/{mailbox}.
        android.net.Uri threadList = android.net.Uri.parse(EmailContent.CONTENT_URI + "/uithreadlist/"
                + conversation.messageListUri.getPathSegments().get(1) + "/" + conversation.messageListUri.getPathSegments().get(2));
        try (Cursor c = mResolver.query(threadList, UIProvider.MESSAGE_PROJECTION, null, null, null)) {
            assertEquals(2, c.getCount());
        }

        // MailPrefs is shared state. With conversation view disabled each message is its own row,
        // giving 2, and the finally block turns the view back on so later tests see the default.
        com.android.mail.preferences.MailPrefs.get(mContext).setConversationViewDisabled(true);
        try (Cursor c = mResolver.query(list, UIProvider.CONVERSATION_PROJECTION, null, null, null)) {
            assertEquals(2, c.getCount());
        } finally {
            com.android.mail.preferences.MailPrefs.get(mContext).setConversationViewDisabled(false);
        }
    }

    @Test
    public void provisioningUpdateRewritesTheStoredCredential() {
        saveGmailAccount("ann@example.test", "tok1");
        // As DataSourceManager.updateOrCreateEMailAccount refreshes an existing account.
        Account account = Account.restoreAccountWithAddress(mContext, "ann@example.test");
        HostAuth recv = account.getOrCreateHostAuthRecv(mContext);
        assertEquals("gmail_api", recv.mProtocol);
        Credential credential = recv.getOrCreateCredential(mContext);
        credential.mAccessToken = "tok2";
        // Writes the changed credential back to its own row; the refresh token, untouched in
        // memory, is written back as ds1.
        credential.update(mContext, credential.toContentValues());

        Account again = Account.restoreAccountWithAddress(mContext, "ann@example.test");
        assertEquals("tok2", again.getOrCreateHostAuthRecv(mContext).getCredential(mContext).mAccessToken);
        assertEquals("ds1", again.getOrCreateHostAuthRecv(mContext).getCredential(mContext).mRefreshToken);
    }

    @Test
    public void unsyncedAccountsAreListedOnlyWhenAsked() {
        saveGmailAccount("new@example.test", "tok");
        // The account has just been provisioned and has never synced, so the default account list
        // leaves it out.
        try (Cursor c = mResolver.query(MailAppProvider.getAccountsUri(), UIProvider.ACCOUNTS_PROJECTION, null, null, null)) {
            assertEquals(0, c.getCount());
        }
        try (Cursor c = mResolver.query(MailAppProvider.getAccountsUri().buildUpon()
                .appendQueryParameter("includeUnsynced", "true").build(), UIProvider.ACCOUNTS_PROJECTION, null, null, null)) {
            assertEquals(1, c.getCount());
        }
    }

    @Test
    public void signOutDeletesAllMailData() {
        Account account = saveGmailAccount("ann@example.test", "tok1");
        saveMessage(account, saveMailbox(account, Mailbox.TYPE_INBOX, "INBOX"), "m1", true);

        // As LogoutUtil.logout clears the mail data.
        EmailProvider.deleteData(mContext, true);
        MailAppProvider.getInstance().clearPreferences();

        assertNull(Account.restoreAccountWithAddress(mContext, "ann@example.test"));
        assertNull(MailAppProvider.getAccountFromAccountUri(EmailProvider.uiUri("uiaccount", account.mId)));
        // Every table must be empty; the URI string is passed as the assertion message, so a
        // failure names the table that still has rows.
        for (android.net.Uri uri : new android.net.Uri[]{HostAuth.CONTENT_URI, Credential.CONTENT_URI,
                Mailbox.CONTENT_URI, EmailContent.Message.CONTENT_URI, EmailContent.Body.CONTENT_URI}) {
            try (Cursor c = mResolver.query(uri, null, null, null, null)) {
                assertEquals(uri.toString(), 0, c.getCount());
            }
        }
    }

    @Test
    public void deletingAnAccountDeletesItsServersMailboxesMessagesAndBodies() {
        Account account = saveGmailAccount("ann@example.test", "tok1");
        Account other = saveGmailAccount("bob@example.test", "tok9");
        saveMessage(account, saveMailbox(account, Mailbox.TYPE_INBOX, "INBOX"), "m1", true);
        saveMessage(other, saveMailbox(other, Mailbox.TYPE_INBOX, "INBOX"), "m2", true);

        // As DataSourceManager.deleteMailAccount deletes it.
        mResolver.delete(Account.CONTENT_URI, "_id = ?", new String[]{String.valueOf(account.mId)});

        try (Cursor c = mResolver.query(HostAuth.CONTENT_URI, null, null, null, null)) {
            // Each account saved a receive server and a send server, so four HostAuth rows drop to
            // two.
            assertEquals(2, c.getCount());
        }
        try (Cursor c = mResolver.query(Credential.CONTENT_URI, null, null, null, null)) {
            // Only the receive server carries a Credential, so each account had one, and one is
            // left.
            assertEquals(1, c.getCount());
        }
        try (Cursor c = mResolver.query(EmailContent.Message.CONTENT_URI, new String[]{"syncServerId"}, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            // The surviving message is the other account's m2, which shows the deletion did not
            // spill across accounts.
            assertEquals("m2", c.getString(0));
        }
        // Each saved message had an HTML body, so one body row per remaining message is left.
        try (Cursor c = mResolver.query(EmailContent.Body.CONTENT_URI, null, null, null, null)) {
            assertEquals(1, c.getCount());
        }
        // getServerIdToLocalIdMap maps mailbox server ids to row ids for one account; the other
        // account keeps its INBOX entry, and the deleted account has none.
        assertEquals(1, Mailbox.getServerIdToLocalIdMap(mContext, other.mId).size());
        assertTrue(Mailbox.getServerIdToLocalIdMap(mContext, account.mId).isEmpty());
    }

    @Test
    public void markingAConversationReadLogsTheChangeForUpsync() {
        Account account = saveGmailAccount("ann@example.test", "tok1");
        EmailContent.Message m = saveMessage(account, saveMailbox(account, Mailbox.TYPE_INBOX, "INBOX"), "m1", false);

        ContentValues v = new ContentValues();
        v.put("read", true);
        // An update on a uiconversation URI returns 1, one message changed.
        assertEquals(1, mResolver.update(EmailProvider.uiUri("uiconversation", m.mId), v, null, null));

        assertTrue(EmailContent.Message.restoreMessageWithId(mContext, m.mId).mFlagRead);
        List<MessageStateChange> changes = MessageStateChange.getChanges(mContext, account.mId, false);
        assertEquals(1, changes.size());
        // In the logged change, 1 records the read flag set to true and -1 records a flag left
        // unchanged, so only the read state goes to the server.
        assertEquals(1, changes.get(0).getNewFlagRead());
        assertEquals(-1, changes.get(0).getNewFlagFavorite());
        assertEquals("m1", changes.get(0).getServerId());

        // A failed upsync is retried unless failures are ignored; a successful one clears it.
        MessageStateChange.upsyncRetry(mResolver, new long[]{m.mId}, 1);
        assertNull(MessageStateChange.getChanges(mContext, account.mId, true));
        MessageStateChange.upsyncSuccessful(mResolver, new long[]{m.mId}, 1);
        assertNull(MessageStateChange.getChanges(mContext, account.mId, false));
    }

    @Test
    public void archivingAConversationMovesItAndLogsTheMoveForUpsync() {
        Account account = saveGmailAccount("ann@example.test", "tok1");
        Mailbox inbox = saveMailbox(account, Mailbox.TYPE_INBOX, "INBOX");
        Mailbox archive = saveMailbox(account, Mailbox.TYPE_ARCHIVE, "ARCHIVE");
        EmailContent.Message m = saveMessage(account, inbox, "m1", true);

        // As ConversationCursor queues an archive of the conversation.
        ContentValues values = new ContentValues();
        // An update carrying an operation value runs that UI action instead of writing the value
        // as a column.
        values.put("operation", "archive");
        mResolver.update(EmailProvider.uiUri("uiconversation", m.mId), values, null, null);

        // The message now sits in the archive mailbox only, having left the inbox.
        assertEquals(Collections.singletonList(archive.mId), EmailContent.Message.getMailboxesForMessage(mContext, m.mId));
        List<com.android.emailcommon.provider.MessageMove> moves =
                com.android.emailcommon.provider.MessageMove.getMoves(mContext, account.mId);
        assertEquals(1, moves.size());
        // The move log stores the source folder by its server id and the destination by its local
        // row id, along with the message's server id for the sync.
        assertEquals("INBOX", moves.get(0).getSourceFolderId());
        assertEquals(archive.mId, moves.get(0).getDestFolderKey());
        assertEquals("m1", moves.get(0).getServerId());
        // Else the Gmail sync would trash it on the server.
        assertEquals(EmailContent.Message.FLAG_ARCHIVED, EmailContent.Message.restoreMessageWithId(
                mContext, m.mId).mFlags & EmailContent.Message.FLAG_ARCHIVED);
    }

    @Test
    public void reportingSpamMovesIntoGmailsSpamLabelAndNotSpamBackToTheInbox() {
        Account account = saveGmailAccount("ann@example.test", "tok1");
        Mailbox inbox = saveMailbox(account, Mailbox.TYPE_INBOX, "INBOX");
        Mailbox spam = saveMailbox(account, Mailbox.TYPE_SPAM, "SPAM");
        EmailContent.Message m = saveMessage(account, inbox, "m1", true);
        ContentValues values = new ContentValues();
        values.put("operation", "report_spam");
        // report_spam moves the message from the inbox into the SPAM mailbox alone.
        mResolver.update(EmailProvider.uiUri("uiconversation", m.mId), values, null, null);
        assertEquals(Collections.singletonList(spam.mId), EmailContent.Message.getMailboxesForMessage(mContext, m.mId));

        // The same values object is reused with the operation replaced, and report_not_spam puts
        // the message back into the inbox.
        values.put("operation", "report_not_spam");
        mResolver.update(EmailProvider.uiUri("uiconversation", m.mId), values, null, null);
        assertEquals(Collections.singletonList(inbox.mId), EmailContent.Message.getMailboxesForMessage(mContext, m.mId));
    }

    /**
     * Reads the sync request Robolectric recorded for the system account named by the email
     * address and the Gmail account type, under EmailProvider's authority.
     */
    private ShadowContentResolver.Status syncStatus(Account account) {
        return ShadowContentResolver.getStatus(new android.accounts.Account(account.mEmailAddress,
                mContext.getString(com.calvovik.android.R.string.account_manager_type_gmail)), EmailContent.AUTHORITY);
    }

    @Test
    public void loadMoreAsksTheAccountsSyncForOlderMailOfTheFolder() {
        Account account = saveGmailAccount("ann@example.test", "tok1");
        Mailbox inbox = saveMailbox(account, Mailbox.TYPE_INBOX, "INBOX");
        Folder folder;
        try (Cursor c = mResolver.query(EmailProvider.uiUri("uifolder", inbox.mId), UIProvider.FOLDERS_PROJECTION, null, null, null)) {
            assertTrue(c.moveToFirst());
            folder = new Folder(c);
        }
        // The query's result is not used; its effect is a sync request whose extras carry the
        // inbox id and the load-more flag.
        mResolver.query(folder.loadMoreUri, null, null, null, null);
        assertEquals(inbox.mId, syncStatus(account).syncExtras.getLong(Mailbox.SYNC_EXTRA_MAILBOX_ID));
        assertTrue(syncStatus(account).syncExtras.getBoolean(Mailbox.SYNC_EXTRA_LOAD_MORE));
    }

    @Test
    public void searchListsTheMatchingConversationsAndAsksTheServerForItsHits() {
        Account account = saveGmailAccount("ann@example.test", "tok1");
        Mailbox inbox = saveMailbox(account, Mailbox.TYPE_INBOX, "INBOX");
        EmailContent.Message hit = saveMessage(account, inbox, "m1", true);
        ContentValues other = new ContentValues();
        other.put("subject", "Lunch");
        other.put("snippet", "Noon?");
        // Only the second message's subject and snippet are rewritten, so the first message is the
        // only one that still contains the word quarterly.
        mResolver.update(EmailContent.Message.CONTENT_URI, other, "_id=?",
                new String[]{String.valueOf(saveMessage(account, inbox, "m2", true).mId)});

        Uri searchUri;
        try (Cursor c = mResolver.query(EmailProvider.uiUri("uiaccount", account.mId), UIProvider.ACCOUNTS_PROJECTION, null, null, null)) {
            assertTrue(c.moveToFirst());
            searchUri = com.android.mail.providers.Account.FACTORY.createFromCursor(c).searchUri;
        }
        // As the list's search asks.
        try (Cursor c = mResolver.query(searchUri.buildUpon().appendQueryParameter("query", "quarterly").build(),
                UIProvider.CONVERSATION_PROJECTION, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(hit.mId, c.getLong(UIProvider.CONVERSATION_ID_COLUMN));
        }
        // Besides the local result, the same term is placed in a sync request so that the
        // account's server is searched as well.
        assertEquals("quarterly", syncStatus(account).syncExtras.getString(Mailbox.SYNC_EXTRA_SEARCH));
    }

    @Test
    public void deletingASyncedMessageFromTheUiQueuesItsServerDelete() {
        Account account = saveGmailAccount("ann@example.test", "tok1");
        Mailbox inbox = saveMailbox(account, Mailbox.TYPE_INBOX, "INBOX");
        EmailContent.Message m = saveMessage(account, inbox, "m1", false);

        // Deleting through the UI URI removes the local row and leaves a deletion record behind.
        mResolver.delete(EmailProvider.uiUri("uiconversation", m.mId), null, null);

        assertNull(EmailContent.Message.restoreMessageWithId(mContext, m.mId));
        try (Cursor c = mResolver.query(EmailContent.Message.DELETED_CONTENT_URI,
                EmailContent.MessageDeleteColumns.DELETE_PROJECTION, "accountKey=?",
                new String[]{String.valueOf(account.mId)}, null)) {
            assertTrue(c.moveToFirst());
            // The deletion record keeps the server id m1, which the sync needs to delete the
            // message on the server, and column 0 holds the old message row id.
            assertEquals("m1", c.getString(c.getColumnIndex("msgServerId")));
            assertEquals(m.mId, c.getLong(0));
        }
        try (Cursor c = mResolver.query(EmailProvider.uiUri("uifolder", inbox.mId), UIProvider.FOLDERS_PROJECTION, null, null, null)) {
            c.moveToFirst();
            // The inbox total drops to zero once the row is gone.
            assertEquals(0, new Folder(c).totalCount);
        }
    }

    @Test
    public void discardingDraftsOfAConversationKeepsItsReceivedMessages() {
        Account account = saveGmailAccount("ann@example.test", "tok1");
        Mailbox inbox = saveMailbox(account, Mailbox.TYPE_INBOX, "INBOX");
        Mailbox drafts = saveMailbox(account, Mailbox.TYPE_DRAFTS, "DRAFT");
        EmailContent.Message received = saveMessage(account, inbox, "m1", true);
        EmailContent.Message draft = saveMessage(account, drafts, "d1", true);
        ContentValues thread = new ContentValues();
        thread.put("threadId", "t1");
        // With no selection, every message gets thread t1, the received one and the draft alike,
        // so they form a single conversation.
        mResolver.update(EmailContent.Message.CONTENT_URI, thread, null, null);

        // As ConversationCursor queues a discard of the conversation's drafts.
        ContentValues values = new ContentValues();
        values.put("operation", "discard_drafts");
        // The operation targets the conversation through the draft's id. Only the draft is
        // deleted, and the received message stays in the inbox.
        mResolver.update(EmailProvider.uiUri("uiconversation", draft.mId), values, null, null);

        assertNull(EmailContent.Message.restoreMessageWithId(mContext, draft.mId));
        assertEquals(Collections.singletonList(inbox.mId),
                EmailContent.Message.getMailboxesForMessage(mContext, received.mId));
    }

    @Test
    public void insightStatusChangesAreQueuedForUpload() {
        Account account = saveGmailAccount("ann@example.test", "tok1");
        saveMessage(account, saveMailbox(account, Mailbox.TYPE_INBOX, "INBOX"), "m1", false);
        ContentValues cv = new ContentValues();
        cv.put("messageServerId", "m1");
        cv.put("insightKey", "k1");
        cv.put("status", "NEW");
        cv.put("createdTime", 10L);
        // The insight is tied to message m1 by its server id, and inserting it must return a row
        // URI.
        assertNotNull(mResolver.insert(EmailContent.Insight.CONTENT_URI, cv));

        ContentValues status = new ContentValues();
        status.put("status", "DISMISSED");
        // The status is changed by insightKey; this update is what puts the insight into the
        // updated-insights view queried below.
        mResolver.update(EmailContent.Insight.CONTENT_URI, status, "insightKey = ?", new String[]{"k1"});

        // As InsightSyncUtils.processPendingUploadsSynchronous reads them.
        try (Cursor c = mResolver.query(EmailContent.Insight.UPDATED_CONTENT_URI,
                EmailContent.Insight.UPDATED_CONTENT_PROJECTION, "accountKey = ? AND statusUpdateTime >= ?",
                new String[]{String.valueOf(account.mId), "0"}, null)) {
            // statusUpdateTime >= 0 matches any update time, so all of the account's updated
            // insights are listed; column 1 is the key and column 2 the new status.
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("k1", c.getString(1));
            assertEquals("DISMISSED", c.getString(2));
        }
    }

    @Test
    public void sendingMovesTheMessageFromOutboxToSent() {
        Account account = saveGmailAccount("ann@example.test", "tok1");
        Mailbox outbox = saveMailbox(account, Mailbox.TYPE_OUTBOX, "OUTBOX");
        Mailbox sent = saveMailbox(account, Mailbox.TYPE_SENT, "SENT");
        EmailContent.Message m = new EmailContent.Message();
        m.mAccountKey = account.mId;
        m.mMailboxKey = outbox.mId;
        m.mSubject = "Draft";
        m.save(mContext);
        // As the send loop finds outbox mail and files it in sent.
        try (Cursor c = mResolver.query(EmailContent.Message.CONTENT_URI, EmailContent.ID_PROJECTION,
                "mailboxKey=?", new String[]{String.valueOf(outbox.mId)}, null)) {
            assertEquals(1, c.getCount());
        }
        ContentValues cv = new ContentValues(1);
        cv.put("mailboxKey", sent.mId);
        // Rewriting mailboxKey performs the move, and the message's mailbox membership follows,
        // leaving Sent as its only mailbox.
        mResolver.update(m.getUri(), cv, null, null);

        assertEquals(Collections.singletonList(sent.mId), EmailContent.Message.getMailboxesForMessage(mContext, m.mId));
        try (Cursor c = mResolver.query(EmailProvider.uiUri("uiconversations", outbox.mId),
                UIProvider.CONVERSATION_PROJECTION, null, null, null)) {
            // With the message moved, the outbox's conversation list is empty.
            assertEquals(0, c.getCount());
        }
    }

    /** The device's file picker lists the documents provider's root under this app's name. */
    @Test
    public void documentsRootNamesThisApp() {
        // As the manifest declares it: exported, for the device's document picker.
        Robolectric.buildContentProvider(RIQDocumentsProvider.class).create();
        try (Cursor c = mResolver.query(DocumentsContract.buildRootsUri("com.calvovik.android.providers.documents"),
                null, (Bundle) null, null)) {
            c.moveToFirst();
            assertEquals(mContext.getString(R.string.app_name),
                    c.getString(c.getColumnIndex(DocumentsContract.Root.COLUMN_TITLE)));
        }
    }

    @Test(expected = IllegalArgumentException.class)
    public void placeholdersNeedAPositiveCount() {
        // makePlaceholders(3) joins three question marks with commas. A count of 0 must throw
        // IllegalArgumentException, which the expected attribute of the test checks.
        assertEquals("?,?,?", EmailProvider.makePlaceholders(3));
        EmailProvider.makePlaceholders(0);
    }
}
