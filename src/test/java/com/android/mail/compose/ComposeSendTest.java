/*
 * Checks that the compose screen turns typed fields into a row in the account's outbox, and that a
 * sync sends it through mGmail and empties the outbox. It also covers replies, reply-all, mailto
 * links, missing recipients, blank subjects, insert availability, and reminders with tracking.
 * setUp creates a provider, mGmail, an account and its outbox mailbox. Tests that need the backend
 * start it with signInToBackend and stop it in a finally block. A send only proceeds once
 * bodyReady has called the web view bridge's onBodyHtmlForSendingReady by reflection and idled the
 * main looper, as the page script would after createHTMLForSending().
 */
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
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.widget.EditText;
import android.content.ContentValues;

import androidx.appcompat.app.AlertDialog;

import com.android.email.mail.internet.AuthenticationCache;
import com.android.email.service.GmailTestAccount;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Mailbox;
import com.android.email.provider.EmailProvider;
import com.android.mail.providers.UIProvider;
import com.android.mail.insertavailability.InsertAvailabilityActivity;
import com.android.mail.insertavailability.InsertAvailabilityFragment;
import com.calvovik.android.data.providers.DataSources;
import com.calvovik.android.data.providers.RIQContentProvider;
import com.calvovik.android.R;
import com.calvovik.android.auth.TestBackend;
import com.calvovik.android.data.network.NetworkUtil;
import com.calvovik.backend.BackendStandIn;
import com.google.gson.JsonObject;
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
import java.util.Calendar;
import java.util.List;

/** J9: a message written in the compose screen goes to the account's outbox and its sender. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ComposeSendTest {
    private Context mContext;
    private GmailStandIn mGmail;
    private Account mAccount;
    /**
     * The outbox mailbox whose id outbox() filters on.
     */
    private Mailbox mOutbox;

    @Before
    public void setUp() throws Exception {
        // The provider comes first; Gmail, the account and its outbox mailbox are then built on
        // top of it in that order.
        mContext = GmailTestAccount.setUpProvider();
        mGmail = GmailTestAccount.startGmail();
        mAccount = GmailTestAccount.create(mContext, mGmail, "token-1");
        mOutbox = GmailTestAccount.mailbox(mContext, mAccount, Mailbox.TYPE_OUTBOX, "OUTBOX");
    }

    @After
    public void tearDown() {
        mGmail.stop();
        // Resets the shared authentication cache, so a token cached in one test is not reused in
        // the next.
        AuthenticationCache.getInstance().reset();
    }

    private RIQComposeActivity open() {
        Intent intent = new Intent("com.calvovik.mail.intent.action.LAUNCH_COMPOSE");
        intent.putExtra("action", -1);
        ActivityController<RIQComposeActivity> controller =
                Robolectric.buildActivity(RIQComposeActivity.class, intent).setup();
        // setup() takes the activity through create, start and resume, so its views and web view
        // exist on return.
        return controller.get();
    }

    private static void type(RIQComposeActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** What the page script does for createHTMLForSending(): hands the body to the bridge. */
    private static void bodyReady(RIQComposeActivity activity, String html, String text)
            throws Exception {
        // The object the activity registered as "composeBody" on its body web view.
        Object bridge = shadowOf((android.webkit.WebView) activity.findViewById(
                R.id.compose_body_web_view)).getJavascriptInterface("composeBody");
        Method ready = bridge.getClass().getMethod("onBodyHtmlForSendingReady", String.class,
                String.class, boolean.class);
        ready.setAccessible(true);
        ready.invoke(bridge, html, text, false);
        // Runs what the callback posted to the main looper, so the outbox row exists by the time
        // the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Columns come back in the order subject, toList, fromList; the tests read them by index 0, 1
     * and 2.
     */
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

        // A finished activity means the send was accepted.
        assertTrue(activity.isFinishing());
        try (Cursor c = outbox()) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("Lunch", c.getString(0));
            // toList and fromList are matched with contains, since their stored format may add
            // names around the address.
            assertTrue(c.getString(1).contains("ann@example.com"));
            assertTrue(c.getString(2).contains(GmailTestAccount.EMAIL));
        }
        // the account is synced, which runs its sender over the outbox
        assertEquals(1, ShadowContentResolver.getStatus(new android.accounts.Account(
                GmailTestAccount.EMAIL, "com.calvovik.android.gmail"),
                EmailContent.AUTHORITY).syncRequests);

        // Running the sync sends the outbox message to mGmail, after which the outbox is empty
        // again.
        GmailTestAccount.sync(mContext);
        List<GmailStandIn.Mail> sent = mGmail.getSent();
        assertEquals(1, sent.size());
        assertEquals("Lunch", sent.get(0).subject);
        try (Cursor c = outbox()) {
            assertEquals(0, c.getCount());
        }
    }

    /** The backend stand-in with Ann signed in, the app's calls made with her token. */
    private BackendStandIn signInToBackend() throws Exception {
        BackendStandIn backend = TestBackend.start(mContext);
        // The backend user is separate from the Gmail account's address; backend records are
        // looked up under this address.
        TestBackend.useTokenOf(mContext, "ann@example.test");
        return backend;
    }

    /** J13: two times chosen in insert availability go into the message; the send saves the request. */
    @Test
    public void availabilityWithTwoTimesIsInsertedAndSent() throws Exception {
        BackendStandIn backend = signInToBackend();
        try {
            JsonObject gmailSource = new JsonObject();
            gmailSource.addProperty("uri", "com.calvovik.data.email.google");
            gmailSource.addProperty("email", GmailTestAccount.EMAIL);
            // The backend creates the data source and returns its id, which the local row below
            // stores as riq_id.
            String dsId = backend.add("ann@example.test", "datasources", gmailSource)
                    .get("id").getAsString();
            Robolectric.buildContentProvider(RIQContentProvider.class)
                    .create("com.calvovik.android.contactprovider");
            ContentValues source = new ContentValues();
            source.put("riq_id", dsId);
            source.put("email", GmailTestAccount.EMAIL);
            source.put("uri", "com.calvovik.data.email.google");
            source.put("status", "ACTIVE");
            // Links the Gmail account's email to the backend data source on the device, so the
            // compose screen can save requests for it.
            mContext.getContentResolver().insert(DataSources.CONTENT_URI, source);
            RIQComposeActivity compose = open();
            type(compose, R.id.to, "Bob <bob@example.com>");
            type(compose, R.id.cc, "carl@example.com");
            type(compose, R.id.subject, "Meet?");

            compose.onInsertAvailability();
            // onInsertAvailability starts the picker for a result; the same request intent is used
            // again to return that result.
            Intent request = shadowOf(compose).getNextStartedActivityForResult().intent;
            InsertAvailabilityActivity availability = Robolectric.buildActivity(
                    InsertAvailabilityActivity.class, request).setup().get();
            InsertAvailabilityFragment calendar = (InsertAvailabilityFragment) availability
                    .getSupportFragmentManager().findFragmentByTag("insert_availability_fragment");
            android.text.format.Time now = new android.text.format.Time();
            now.set(System.currentTimeMillis());
            // The Julian day of today in local time, plus one, is tomorrow.
            int tomorrow = android.text.format.Time.getJulianDay(now.toMillis(false), now.gmtoff) + 1;
            // 10f and 14f pick tomorrow at 10:00 and 14:00. The 10:00 pick shows up later as
            // "10:00 AM - 10:30 AM", a 30-minute slot.
            calendar.onTimeClicked(tomorrow, 10f);
            calendar.onTimeClicked(tomorrow, 14f);

            availability.onMeetingDetailsSelected();
            shadowOf(Looper.getMainLooper()).idle();
            EditText title = availability.findViewById(R.id.insert_availability_details_title_edit_text);
            title.requestFocus();
            title.setText("Project kickoff");
            // Both picked times appear in the details screen before saving.
            assertEquals(2, ((android.view.ViewGroup) availability.findViewById(
                    R.id.insert_availability_details_selected_times_linear_layout)).getChildCount());
            Menu menu = availability.getToolbarController().getToolbar().getMenu();
            // After the first save press and an idle, the save item must still be enabled. The
            // second press is what finishes the activity.
            menu.performIdentifierAction(R.id.action_save_availability, 0);
            shadowOf(Looper.getMainLooper()).idle();
            menu = availability.getToolbarController().getToolbar().getMenu();
            assertTrue(menu.findItem(R.id.action_save_availability).isEnabled());
            menu.performIdentifierAction(R.id.action_save_availability, 0);
            TestBackend.waitFor(availability::isFinishing);

            // Robolectric does not pass results between activities on its own, so the picker's
            // result is handed back to compose here.
            shadowOf(compose).receiveResult(request, shadowOf(availability).getResultCode(),
                    shadowOf(availability).getResultIntent());
            String html = shadowOf(availability).getResultIntent().getStringExtra("availability_html");
            assertTrue(html, html.contains("Project kickoff") && html.contains("10:00 AM - 10:30 AM"));
            // The result is pushed into the body page through a javascript: URL that calls
            // updateAvailability.
            assertTrue(shadowOf((android.webkit.WebView) compose.findViewById(
                    R.id.compose_body_web_view)).getLastLoadedUrl().startsWith(
                    "javascript:updateAvailability('"));
            compose.send();
            // The availability HTML follows the typed text in the body, as the page would assemble
            // it.
            bodyReady(compose, "<div>Any of these?</div>" + html, "Any of these?");
            GmailTestAccount.sync(mContext);

            assertEquals(1, mGmail.getSent().size());
            List<JsonObject> saved = backend.records("ann@example.test", "eventRequests");
            assertEquals(1, saved.size());
            assertEquals("Project kickoff", saved.get(0).get("eventTitle").getAsString());
            assertEquals(2, saved.get(0).getAsJsonArray("startTimes").size());
            assertEquals(GmailTestAccount.EMAIL, saved.get(0).get("userEmail").getAsString());
            // attendees holds only the To address, while recipients holds To plus Cc in that
            // order.
            assertEquals("[\"bob@example.com\"]", saved.get(0).get("attendees").toString());
            assertEquals("[\"bob@example.com\",\"carl@example.com\"]",
                    saved.get(0).get("recipients").toString());
        } finally {
            NetworkUtil.setListener(null);
            backend.stop();
        }
    }

    /** J11: remind me and tracking chosen in compose leave a follow-up and a tracked message on the backend. */
    @Test
    public void remindMeAndTrackingReachTheBackend() throws Exception {
        BackendStandIn backend = signInToBackend();
        try {
            RIQComposeActivity activity = open();
            type(activity, R.id.to, "ann@example.com");
            type(activity, R.id.subject, "Proposal");
            Calendar remind = Calendar.getInstance();
            remind.add(Calendar.DAY_OF_MONTH, 3);
            // Reminder three days ahead; the follow-up below must keep this exact time in
            // milliseconds.
            activity.onRemindMe(true, remind);
            activity.onEmailTracking(true);
            activity.send();
            bodyReady(activity, "<div>Attached</div>", "Attached");
            GmailTestAccount.sync(mContext);

            assertEquals(1, mGmail.getSent().size());
            List<JsonObject> tracks = backend.records("ann@example.test", "tracks");
            assertEquals(1, tracks.size());
            assertEquals("Proposal", tracks.get(0).getAsJsonObject("pixel").get("subject").getAsString());
            List<JsonObject> followUps = backend.records("ann@example.test", "tasks");
            assertEquals(1, followUps.size());
            JsonObject info = followUps.get(0).getAsJsonObject("messageInfo");
            assertEquals(remind.getTimeInMillis(), info.get("revisitTimeIfUnanswered").getAsLong());
            // The follow-up points at the tracked message through the track record's id.
            assertEquals(tracks.get(0).get("id").getAsString(),
                    info.getAsJsonObject("messagePixelKeyDTO").get("id").getAsString());
        } finally {
            NetworkUtil.setListener(null);
            backend.stop();
        }
    }

    /** A reply to a Gmail message goes to Gmail in the message's thread, answering its Message-ID. */
    @Test
    public void gmailReplyLandsInItsThread() throws Exception {
        // The message starts in mGmail's INBOX with no thread given, so its threadId is one
        // assigned by mGmail.
        GmailStandIn.Mail original = mGmail.addMessage(null, "Bob <bob@example.com>",
                GmailTestAccount.EMAIL, "Plans", "Friday?", 1000L, "INBOX");
        GmailTestAccount.sync(mContext);
        Intent intent = new Intent("com.calvovik.mail.intent.action.LAUNCH_COMPOSE");
        // The value 0 together with in-reference-to-message below opens compose against the
        // original message.
        intent.putExtra("action", 0);
        // The synced message is found by its Gmail id, and its UI row is wrapped as the providers
        // Message that compose expects.
        try (Cursor c = mContext.getContentResolver().query(EmailProvider.uiUri("uimessage",
                EmailContent.Message.restoreMessageWithServerIdAndAccountKey(mContext, original.id,
                        mAccount.mId).mId), UIProvider.MESSAGE_PROJECTION, null, null, null)) {
            c.moveToFirst();
            intent.putExtra("in-reference-to-message", new com.android.mail.providers.Message(c));
        }
        RIQComposeActivity activity =
                Robolectric.buildActivity(RIQComposeActivity.class, intent).setup().get();

        activity.send();
        bodyReady(activity, "<div>Friday works</div>", "Friday works");
        GmailTestAccount.sync(mContext);

        GmailStandIn.Mail reply = mGmail.getSent().get(0);
        assertEquals(original.threadId, reply.threadId);
        // The reply stays in the original's thread and names the original Message-ID in its
        // In-Reply-To header.
        assertTrue(reply.raw.contains("In-Reply-To: " + original.messageId));
    }

    /** A mailto: link from another app fills compose as written and sends both lines of its body. */
    @Test
    public void mailtoLinkFillsComposeAsWritten() throws Exception {
        // Percent-encoded input: %26 is &, %2B is +, %25 is %, and %0D%0A is a CRLF line break in
        // the body.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:ann@example.com"
                + "?subject=Q%26A%20%2B%20notes&body=50%25%20done%0D%0ARest%20on%20Friday"));
        // The app's manifest must send mailto views to this activity.
        assertEquals(RIQComposeActivity.class.getName(), mContext.getPackageManager()
                .resolveActivity(link, 0).activityInfo.name);
        RIQComposeActivity activity =
                Robolectric.buildActivity(RIQComposeActivity.class, link).setup().get();

        assertEquals("ann@example.com", text(activity, R.id.to));
        assertEquals("Q&A + notes", text(activity, R.id.subject));
        String page = shadowOf((android.webkit.WebView) activity.findViewById(
                R.id.compose_body_web_view)).getLastLoadDataWithBaseURL().data;
        // Takes the text between the end of the tag holding "riq_div" and the first closing div.
        String body = page.substring(page.indexOf('>', page.indexOf("riq_div")) + 1, page.indexOf("</div>"));
        // The CRLF from the link turns into a single br between the two lines.
        assertEquals("50% done<br>Rest on Friday", body);
        activity.send();
        bodyReady(activity, body, "50% done\nRest on Friday");
        GmailTestAccount.sync(mContext);

        String raw = mGmail.getSent().get(0).raw;
        assertTrue(raw, raw.contains("Subject: Q&A + notes"));
        // The sent MIME holds the body base64 encoded as UTF-8, so it is matched in that form.
        assertTrue(raw, raw.contains(java.util.Base64.getEncoder().encodeToString(body.getBytes(
                java.nio.charset.StandardCharsets.UTF_8))));
    }

    @Test
    public void replyAllAddressesEveryoneButTheUser() {
        com.android.mail.providers.Message original = new com.android.mail.providers.Message();
        original.subject = "Plans";
        original.setFrom("Bob <bob@example.com>");
        original.setTo(GmailTestAccount.EMAIL + ", carl@example.com");
        // Bob appears in both From and Cc, which shows whether reply-all drops duplicates.
        original.setCc("bob@example.com, dan@example.com");
        Intent intent = new Intent("com.calvovik.mail.intent.action.LAUNCH_COMPOSE");
        intent.putExtra("action", 1);
        intent.putExtra("in-reference-to-message", original);
        RIQComposeActivity activity =
                Robolectric.buildActivity(RIQComposeActivity.class, intent).setup().get();

        assertEquals("Re: Plans", text(activity, R.id.subject));
        // The user's own address is removed; bare addresses come back in angle brackets.
        assertEquals("Bob <bob@example.com>, <carl@example.com>", text(activity, R.id.to));
        // Bob is already in To, so only Dan is left in Cc.
        assertEquals("<dan@example.com>", text(activity, R.id.cc));
    }

    private static String text(RIQComposeActivity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void deletingAShortcutsSemicolonKeepsComposeOpen() {
        RIQComposeActivity activity = open();
        // A leading semicolon followed by text; deleting just the semicolon must keep the rest.
        type(activity, R.id.subject, ";ty");
        ((EditText) activity.findViewById(R.id.subject)).getText().delete(0, 1);
        assertEquals("ty", text(activity, R.id.subject));
    }

    @Test
    public void sendNeedsValidRecipient() throws Exception {
        RIQComposeActivity activity = open();
        type(activity, R.id.subject, "No one");
        // No recipient: a dialog appears and the activity stays open.
        activity.send();
        assertNotNull(ShadowDialog.getLatestDialog());
        assertFalse(activity.isFinishing());

        type(activity, R.id.to, "not an address");
        // An unparseable address is refused as well, and nothing reaches the outbox.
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
        // With a recipient but no subject, send() asks first and writes nothing until the answer.
        activity.send();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        try (Cursor c = outbox()) {
            assertEquals(0, c.getCount());
        }
        // Confirming lets the send go on; the idle runs what the click posted before the body
        // arrives.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        bodyReady(activity, "<div>hi</div>", "hi");
        try (Cursor c = outbox()) {
            assertEquals(1, c.getCount());
        }
    }
}
