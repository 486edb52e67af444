/*
 * Checks end to end that a mail sync pulls insights from the backend and stores them beside the
 * messages they refer to. The test starts a TestBackend and a GmailStandIn, signs in, and creates
 * the account with token-1. It then adds one inbox message and one insight whose externalIds holds
 * that message's server id, and syncs twice. Finally it reads the Insight and InsightAction tables
 * through the content resolver. The finally block stops both servers and clears
 * AuthenticationCache, so a failed assertion still releases them.
 */
package com.android.email.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.android.email.mail.internet.AuthenticationCache;
import com.android.emailcommon.provider.EmailContent;
import com.calvovik.android.auth.TestBackend;
import com.calvovik.backend.BackendStandIn;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.googleapis.standin.GmailStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J16: the mail sync brings the backend's insights on the account's messages along. */
@RunWith(RobolectricTestRunner.class)
public class InsightSyncTest {

    @Test
    public void insightsOfTheMailArriveWithTheSync() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AuthenticationCache.getInstance().reset();
        // Both servers start before the try, so the finally block only ever stops servers that
        // were started.
        BackendStandIn backend = TestBackend.start(context);
        GmailStandIn gmail = GmailTestAccount.startGmail();
        try {
            TestBackend.signIn(context);
            GmailTestAccount.create(context, gmail, "token-1");
            GmailStandIn.Mail mail = gmail.addMessage(null, "Ann <ann@example.com>",
                    GmailTestAccount.EMAIL, "Contract", "Please sign", 1_700_000_000_000L, "INBOX");
            // The insight's externalIds holds the new message's server id, which is what the
            // stored row is later matched on; Gson reads this relaxed JSON with bare names and
            // single quotes.
            JsonObject insight = new Gson().fromJson("{key: 'i1', status: 'OPEN', externalIds: ['"
                    + mail.id + "'], artifactKeys: ['a1'], eventKeys: ['e1'], type: {key: 't1', "
                    + "name: 'Follow up', descriptionTemplate: 'Ann asked for a signature'}, "
                    + "actions: [{type: 'DISMISS', completesInsight: true}]}", JsonObject.class);
            // The modification time is the clock at run time, so it is added after parsing rather
            // than written into the literal.
            insight.addProperty("modifiedTime", System.currentTimeMillis());
            backend.add("ann@example.test", "insights", insight);

            GmailTestAccount.sync(context);
            GmailTestAccount.sync(context); // reads the insight again (a day back): it replaces the row

            try (Cursor c = context.getContentResolver().query(EmailContent.Insight.CONTENT_URI,
                    null, "insightKey=?", new String[] {"i1"}, null)) {
                assertEquals(1, c.getCount());
                assertTrue(c.moveToFirst());
                // The stored row carries the message's server id taken from externalIds and the
                // type name copied from the nested type object.
                assertEquals(mail.id, c.getString(c.getColumnIndex("messageServerId")));
                assertEquals("Follow up", c.getString(c.getColumnIndex("insightTypeName")));
            }
            try (Cursor c = context.getContentResolver().query(EmailContent.InsightAction.CONTENT_URI,
                    null, null, null, null)) {
                // With no selection every action row is counted, so one row means the single
                // DISMISS action was stored once across both syncs.
                assertEquals(1, c.getCount());
            }
        } finally {
            gmail.stop();
            backend.stop();
            AuthenticationCache.getInstance().reset();
        }
    }
}
