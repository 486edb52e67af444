package com.android.mail.compose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.android.email.mail.internet.AuthenticationCache;
import com.android.email.service.GmailTestAccount;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Mailbox;
import com.calvovik.android.R;
import com.googleapis.standin.GmailStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowContentResolver;

import java.lang.reflect.Method;
import java.util.List;

/** J9: a message written in the compose screen goes to the account's outbox and its sender. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ComposeSendTest {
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

    private RIQComposeActivity open() {
        Intent intent = new Intent("com.calvovik.mail.intent.action.LAUNCH_COMPOSE");
        intent.putExtra("action", -1);
        ActivityController<RIQComposeActivity> controller =
                Robolectric.buildActivity(RIQComposeActivity.class, intent).setup();
        return controller.get();
    }

    private static void type(RIQComposeActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** What the page script does for createHTMLForSending(): hands the body to the bridge. */
    private static void bodyReady(RIQComposeActivity activity, String html, String text)
            throws Exception {
        Object bridge = shadowOf((android.webkit.WebView) activity.findViewById(
                R.id.compose_body_web_view)).getJavascriptInterface("composeBody");
        Method ready = bridge.getClass().getMethod("onBodyHtmlForSendingReady", String.class,
                String.class, boolean.class);
        ready.setAccessible(true);
        ready.invoke(bridge, html, text, false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Cursor outbox() {
        return mContext.getContentResolver().query(EmailContent.Message.CONTENT_URI,
                new String[] {"subject", "toList", "fromList"}, "mailboxKey=?",
                new String[] {Long.toString(mOutbox.mId)}, null);
    }

    @Test
    public void composedMessageReachesOutboxAndSender() throws Exception {
        RIQComposeActivity activity = open();
        type(activity, R.id.to, "Ann <ann@example.com>");
        type(activity, R.id.subject, "Lunch");

        activity.send();
        bodyReady(activity, "<div>See you at noon</div>", "See you at noon");

        assertTrue(activity.isFinishing());
        try (Cursor c = outbox()) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("Lunch", c.getString(0));
            assertTrue(c.getString(1).contains("ann@example.com"));
            assertTrue(c.getString(2).contains(GmailTestAccount.EMAIL));
        }
        // the account is synced, which runs its sender over the outbox
        assertEquals(1, ShadowContentResolver.getStatus(new android.accounts.Account(
                GmailTestAccount.EMAIL, "com.calvovik.android.gmail"),
                EmailContent.AUTHORITY).syncRequests);

        GmailTestAccount.sync(mContext);
        List<GmailStandIn.Mail> sent = mGmail.getSent();
        assertEquals(1, sent.size());
        assertEquals("Lunch", sent.get(0).subject);
        try (Cursor c = outbox()) {
            assertEquals(0, c.getCount());
        }
    }

    @Test
    public void replyAllAddressesEveryoneButTheUser() {
        com.android.mail.providers.Message original = new com.android.mail.providers.Message();
        original.subject = "Plans";
        original.setFrom("Bob <bob@example.com>");
        original.setTo(GmailTestAccount.EMAIL + ", carl@example.com");
        original.setCc("bob@example.com, dan@example.com");
        Intent intent = new Intent("com.calvovik.mail.intent.action.LAUNCH_COMPOSE");
        intent.putExtra("action", 1);
        intent.putExtra("in-reference-to-message", original);
        RIQComposeActivity activity =
                Robolectric.buildActivity(RIQComposeActivity.class, intent).setup().get();

        assertEquals("Re: Plans", text(activity, R.id.subject));
        assertEquals("Bob <bob@example.com>, <carl@example.com>", text(activity, R.id.to));
        assertEquals("<dan@example.com>", text(activity, R.id.cc));
    }

    private static String text(RIQComposeActivity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void sendNeedsValidRecipient() throws Exception {
        RIQComposeActivity activity = open();
        type(activity, R.id.subject, "No one");
        activity.send();
        assertNotNull(ShadowDialog.getLatestDialog());
        assertFalse(activity.isFinishing());

        type(activity, R.id.to, "not an address");
        activity.send();
        assertFalse(activity.isFinishing());
        try (Cursor c = outbox()) {
            assertEquals(0, c.getCount());
        }
    }

    @Test
    public void blankSubjectAsksBeforeSending() throws Exception {
        RIQComposeActivity activity = open();
        type(activity, R.id.to, "ann@example.com");
        activity.send();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        try (Cursor c = outbox()) {
            assertEquals(0, c.getCount());
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        bodyReady(activity, "<div>hi</div>", "hi");
        try (Cursor c = outbox()) {
            assertEquals(1, c.getCount());
        }
    }
}
