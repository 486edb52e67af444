/*
 * Runs EmailSyncAdapterService.performSync for an EAS account against an Exchange server and the
 * backend, and checks what leaves the outbox. A message flagged for tracking must reach Exchange's
 * sent items with a pixel URL carrying the backend's tracking token, and it must then be gone
 * locally. A refused login keeps the message and counts one auth exception; once the password is
 * corrected, an untracked message goes out with no image. The last test checks that the sync
 * copies EWS ids from the backend's data-source record onto local messages by Message-ID, so that
 * insights keyed by those ids reach the conversation.
 */
package com.android.exchange.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;

import com.android.email.provider.EmailProvider;
import com.android.email.service.GmailTestAccount;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.HostAuth;
import com.android.emailcommon.provider.Mailbox;
import com.android.mail.providers.UIProvider;
import com.calvovik.android.auth.RIQAccount;
import com.calvovik.android.data.network.NetworkUtil;
import com.calvovik.android.data.providers.DataSources;
import com.calvovik.android.auth.TestBackend;
import com.calvovik.backend.BackendStandIn;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.microsoft.exchange.ExchangeStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

/** J11 on Exchange: the outbox sync sends through EasFullSyncOperation, which adds the tracking pixel. */
@RunWith(RobolectricTestRunner.class)
public class SmartSendSyncTest {
    private static final String USER = "ann@corp.test";

    private Context mContext;
    private BackendStandIn mBackend;
    private ExchangeStandIn mExchange;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(EmailProvider.class, EmailContent.AUTHORITY);
        mBackend = TestBackend.start(mContext);
        mBackend.createUser(USER, "secret", "Ann", "Lee");
        RIQAccount.storeAuthToken(NetworkUtil.authenticatePassword(mContext, USER, "secret").getToken());
        mExchange = new ExchangeStandIn().start(0);
        // The mailbox login differs from USER, so a send succeeds only if the sync uses the
        // HostAuth login instead of the address.
        mExchange.addMailbox("ann", "pw", USER);
    }

    @After
    public void tearDown() {
        mExchange.stop();
        mBackend.stop();
    }

    private EmailContent.Message saveOutgoing(String password, int flags) {
        // Each call saves a new account, and the password argument alone decides whether Exchange
        // accepts it.
        Account account = new Account();
        account.setEmailAddress(USER);
        HostAuth recv = account.getOrCreateHostAuthRecv(mContext);
        // The receive HostAuth points the account at the Exchange server's port using the eas
        // protocol.
        recv.setConnection("eas", "127.0.0.1", mExchange.getPort(), HostAuth.FLAG_NONE, null);
        recv.setLogin("ann", password);
        account.save(mContext);
        // The message is filed in an outbox mailbox so that the outbox sync picks it up.
        Mailbox outbox = GmailTestAccount.mailbox(mContext, account, Mailbox.TYPE_OUTBOX, "OUTBOX");
        EmailContent.Message message = new EmailContent.Message();
        message.mAccountKey = account.mId;
        message.mMailboxKey = outbox.mId;
        message.mFrom = USER;
        message.mTo = "bob@corp.test";
        message.mSubject = "Pricing";
        message.mHtml = "<p>Figures attached</p>";
        // Callers pass 0 for untracked mail or the compose tracking flag for tracked mail.
        message.mFlags = flags;
        message.save(mContext);
        return message;
    }

    private SyncResult sync() {
        // A fresh SyncResult each time, so the numIoExceptions and numAuthExceptions values read
        // by the tests count this sync only.
        SyncResult result = new SyncResult();
        EmailSyncAdapterService.performSync(mContext,
                new android.accounts.Account(USER, "com.calvovik.android.exchange"), result);
        return result;
    }

    @Test
    public void trackedMessageLeavesTheOutboxWithThePixel() {
        EmailContent.Message message = saveOutgoing("pw", 0x400000); // tracking on, as compose sets it

        assertEquals(0, sync().stats.numIoExceptions);
        // One tracking token is expected for the one tracked message sent.
        List<JsonObject> tokens = mBackend.records(USER, "trackingTokens");
        assertEquals(1, tokens.size());
        List<ExchangeStandIn.Item> sent = mExchange.getItems(USER, "sentitems");
        assertEquals(1, sent.size());
        // Reading the MIME as US-ASCII is enough here because htmlPart base64-decodes the HTML
        // part itself.
        String html = htmlPart(new String(sent.get(0).mime, StandardCharsets.US_ASCII));
        // The closing quote after encryptedId requires the token to be the whole remainder of the
        // attribute value, not just a prefix of it.
        assertTrue(html, html.contains("Figures attached") && html.contains(
                "/emailtracking/pixel/" + tokens.get(0).get("encryptedId").getAsString() + "\""));
        assertEquals(1, mBackend.records(USER, "tracks").size());
        // A sent message is removed from the local store, so restoring it by id gives null.
        assertNull(EmailContent.Message.restoreMessageWithId(mContext, message.mId));
    }

    @Test
    public void refusedAccountKeepsTheMessageAndUntrackedMailGetsNoPixel() {
        EmailContent.Message message = saveOutgoing("wrong", 0);
        // The refused login counts exactly one auth exception, and the message stays in the outbox
        // for the next attempt.
        assertEquals(1, sync().stats.numAuthExceptions);
        assertNotNull(EmailContent.Message.restoreMessageWithId(mContext, message.mId));

        Account account = Account.restoreAccountWithId(mContext, message.mAccountKey);
        HostAuth recv = account.getOrCreateHostAuthRecv(mContext);
        recv.setLogin("ann", "pw");
        // Writes the corrected login back to the HostAuth row, so the next sync reads "pw" from
        // storage.
        recv.update(mContext, recv.toContentValues());
        assertEquals(0, sync().stats.numAuthExceptions);
        List<ExchangeStandIn.Item> sent = mExchange.getItems(USER, "sentitems");
        assertEquals(1, sent.size());
        // With the flags at 0, no image tag is added to the HTML at all.
        assertFalse(htmlPart(new String(sent.get(0).mime, StandardCharsets.US_ASCII)).contains("<img"));
        assertTrue(mBackend.records(USER, "trackingTokens").isEmpty());
    }

    @Test
    public void theSyncLeavesEwsIdsAndInsightsOnTheMessages() {
        // A backend data-source record whose ewsIdsByMimeId maps a Message-ID to an EWS id.
        JsonObject source = new JsonObject();
        source.addProperty("id", "ds-ews");
        source.addProperty("uri", "com.calvovik.data.exchange.ews");
        source.addProperty("email", USER);
        JsonObject ids = new JsonObject();
        ids.addProperty("<m1@corp.test>", "AAMkEws1");
        source.add("ewsIdsByMimeId", ids);
        mBackend.add(USER, "datasources", source);
        // Gson's fromJson accepts the unquoted keys and single quotes here; externalIds holds the
        // same EWS id, which is what ties the insight to the message.
        JsonObject insight = new Gson().fromJson("{key: 'i1', status: 'OPEN', externalIds: ['AAMkEws1'], "
                + "artifactKeys: ['a1'], eventKeys: ['e1'], type: {key: 't1', name: 'Follow up'}, actions: []}",
                JsonObject.class);
        // modifiedTime is set to the current time and added separately, because the JSON literal
        // cannot compute it.
        insight.addProperty("modifiedTime", System.currentTimeMillis());
        mBackend.add(USER, "insights", insight);
        ContentValues row = new ContentValues();
        row.put("riq_id", "ds-ews");
        row.put("email", USER);
        row.put("uri", "com.calvovik.data.exchange.ews");
        row.put("status", "ACTIVE");
        // A local DataSources row whose riq_id is the backend record's id, "ds-ews".
        mContext.getContentResolver().insert(DataSources.CONTENT_URI, row);
        // Used here to save the account; the outgoing message itself plays no part in the
        // assertions.
        EmailContent.Message sent = saveOutgoing("pw", 0);
        Account account = Account.restoreAccountWithId(mContext, sent.mAccountKey);
        EmailContent.Message received = new EmailContent.Message();
        received.mAccountKey = account.mId;
        received.mMailboxKey = GmailTestAccount.mailbox(mContext, account, Mailbox.TYPE_INBOX, "INBOX").mId;
        // Matches the key in ewsIdsByMimeId, so this message is the one that receives "AAMkEws1".
        received.mMessageId = "<m1@corp.test>";
        received.mTimeStamp = System.currentTimeMillis();
        received.mSubject = "Hello";
        received.save(mContext);

        sync();
        assertEquals("AAMkEws1", EmailContent.Message.restoreMessageWithId(mContext, received.mId).mEwsMessageId);
        try (Cursor c = mContext.getContentResolver().query(EmailProvider.uiUri("uiconversation", received.mId),
                UIProvider.CONVERSATION_PROJECTION, null, null, null)) {
            assertTrue(c.moveToFirst());
            // The single insight listing "AAMkEws1" is counted on this message's conversation.
            assertEquals(1, c.getInt(UIProvider.CONVERSATION_INSIGHT_COUNT_COLUMN));
        }
    }

    /** The decoded text/html part of the MIME message. */
    private static String htmlPart(String mime) {
        // Finds the blank line that ends the text/html part's headers and steps past its four
        // characters, so start is the first body character of that part.
        int start = mime.indexOf("\r\n\r\n", mime.indexOf("Content-Type: text/html")) + 4;
        // The body runs to the next blank line, or to the end of the message if there is none.
        int end = mime.indexOf("\r\n\r\n", start);
        // Splitting at "\r\n--" drops a boundary line that follows the body directly, without a
        // blank line in between.
        String encoded = mime.substring(start, end < 0 ? mime.length() : end).split("\r\n--")[0];
        // The MIME decoder skips the line breaks inside the base64, and the decoded bytes are read
        // as UTF-8.
        return new String(Base64.getMimeDecoder().decode(encoded), StandardCharsets.UTF_8);
    }
}
