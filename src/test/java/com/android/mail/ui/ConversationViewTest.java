/*
 * Robolectric tests of the conversation view in MainActivity: opening a conversation, the message
 * header, attachments, invites, marking unread, and the share button's two paths, plus two layout
 * checks on FlowLayout. Mail is added either through MailTestData or by syncing a GmailStandIn
 * into a new account through mainWithGmail. openMessage selects a conversation from the list
 * cursor, lays out the pager, idles the main looper, and builds the message row at adapter
 * position 1; layOut and shownIn then check that row's geometry and visibility. Servers a test
 * starts live either in the fields that tearDown stops or in a finally block of the test itself.
 */
package com.android.mail.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.JobIntentService;
import androidx.viewpager.widget.ViewPager;

import com.android.email.mail.internet.AuthenticationCache;
import com.android.email.mail.store.gmailapi.calendar.GoogleCalendarApi;
import com.android.email.service.AttachmentService;
import com.android.email.service.GmailTestAccount;
import com.android.emailcommon.provider.EmailContent;
import com.android.mail.browse.ConversationCursor;
import com.android.mail.photo.MailPhotoViewActivity;
import com.android.mail.providers.Conversation;
import com.android.mail.providers.UIProvider;
import com.calvovik.android.R;
import com.calvovik.android.auth.TestBackend;
import com.calvovik.android.contactiq.ContactIQActivity;
import com.calvovik.android.crm.MainActivity;
import com.calvovik.android.crm.prefs.RIQPreferences;
import com.calvovik.android.crm.share.ShareSettingsActivity;
import com.calvovik.android.ui.FlowLayout;
import com.calvovik.android.salesforce.SalesforceMetadata;
import com.calvovik.backend.BackendStandIn;
import com.calvovik.tracking.TrackingClient;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.googleapis.standin.GmailStandIn;
import com.googleapis.standin.GoogleCalendarStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

/** J7: a conversation opens in the pager with its messages, and is marked read. */
@RunWith(RobolectricTestRunner.class)
public class ConversationViewTest {

    /**
     * Set only by the Gmail tests and left null elsewhere, which is why tearDown checks each one
     * before stopping it.
     */
    private GmailStandIn mGmail;
    private GoogleCalendarStandIn mCalendar;

    @After
    public void tearDown() {
        if (mCalendar != null) {
            mCalendar.stop();
        }
        if (mGmail != null) {
            mGmail.stop();
            // The authentication cache is reset only after a Gmail test, so whatever it holds for
            // that test's account does not carry into the next test.
            AuthenticationCache.getInstance().reset();
        }
    }

    private static void idle() {
        // Runs the tasks waiting on the main looper, such as fragment transactions, before the
        // next step or assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the only conversation of the inbox and gives the view of its message. */
    private static View openMessage(MainActivity activity) {
        // Position 0 is the only conversation when the inbox holds one.
        return openMessage(activity, 0);
    }

    /** Opens the conversation at the position of the inbox and gives the view of its message. */
    private static View openMessage(MainActivity activity, int position) {
        final ConversationCursor cursor = activity.getConversationListCursor();
        // The position must exist in the cursor, since the conversation is read from whatever row
        // the cursor is on.
        cursor.moveToPosition(position);
        final Conversation conversation = cursor.getConversation();
        activity.onConversationSelected(conversation, false);
        final View pager = activity.findViewById(R.id.riq_conversation_pager);
        // A ViewPager only creates its page once it has been measured, so it gets a fixed 480 by
        // 800 size before the idle that runs the fragment transaction.
        pager.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        pager.layout(0, 0, 480, 800);
        idle();
        // The page fragment is tagged conversation: followed by the conversation id, the same tag
        // openingAConversationShowsItsMessageAndMarksItRead looks up.
        final ListView messages = activity.getFragmentManager()
                .findFragmentByTag("conversation:" + conversation.id).getView()
                .findViewById(R.id.conversation_view_list);
        // Adapter position 0 is the subject header and 1 the first message; getView with no
        // recycled view builds a new row that is not attached to the list, so callers lay it out
        // with layOut when they need sizes.
        return messages.getAdapter().getView(1, null, messages);
    }

    /** J16 and J17: a message shows its insights and its attachments. */
    @Test
    public void messageShowsItsInsightsAndAttachments() {
        final Context context = RuntimeEnvironment.getApplication();
        final MailTestData data = new MailTestData(context);
        // The message carries one attachment, contract.pdf, which later fills the tile grid with a
        // single tile.
        final EmailContent.Message m = data.addMessageWithAttachment("Contract", "Bob <bob@example.test>",
                "Please sign", "contract.pdf");
        final EmailContent.Insight insight = new EmailContent.Insight();
        insight.mInsightKey = "i1";
        // The insight is tied to the message through its server id, not through the local row.
        insight.mMessageServerId = m.mServerId;
        insight.mInsightTypeName = "Follow up";
        insight.mInsightTypeDescription = "Bob asked for a signature";
        insight.save(context);
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();

        final View message = openMessage(activity);

        final TextView title = message.findViewById(R.id.insight_title);
        // Walks from the title up to the message row, so a hidden wrapper anywhere between them
        // also fails the test.
        for (View v = title; v != message; v = (View) v.getParent()) {
            assertEquals(View.VISIBLE, v.getVisibility());
        }
        assertEquals("Follow up", title.getText().toString());
        final ViewGroup grid = message.findViewById(R.id.attachment_tile_grid);
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(1, grid.getChildCount());
        assertEquals("contract.pdf", ((TextView) grid.getChildAt(0)
                .findViewById(R.id.attachment_tile_title)).getText().toString());
    }

    /** Lays the message's view out in a 480 px wide row. */
    /** The Gmail stand-in's mail synced into a new account, and the main screen opened on it. */
    private MainActivity mainWithGmail(Context context) throws Exception {
        // The account is created and synced before the activity is built, so the synced mail is
        // already stored when the main screen loads its inbox.
        GmailTestAccount.create(context, mGmail, "token-1");
        GmailTestAccount.sync(context);
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    private static void layOut(View message) {
        // The width is fixed at 480 while the height is unspecified, so the row takes its full
        // natural height, which layout then uses.
        message.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        message.layout(0, 0, 480, message.getMeasuredHeight());
    }

    /** Whether the view and its parents up to the message's view are all visible. */
    private static boolean shownIn(View view, View message) {
        // The view must sit inside message, because the walk stops only on reaching message; a
        // view outside it would climb past the top of the tree.
        for (View v = view; v != message; v = (View) v.getParent()) {
            if (v.getVisibility() != View.VISIBLE) {
                return false;
            }
        }
        return true;
    }

    /** The main screen of a CalvoVik organization that shares activity, with one message in the inbox. */
    private MainActivity mainInASharingOrg() {
        final Context context = RuntimeEnvironment.getApplication();
        // commit writes the preferences at once, before the activity is built; organization type 0
        // together with activity sharing is the setting under which these tests expect the share
        // button to show.
        RIQPreferences.getDefaultUserPreferences(context).edit()
                .putInt("pref_organization_type", 0)
                .putBoolean("pref_activity_sharing", true).commit();
        new MailTestData(context).addMessage("Quarterly plan", "Bob <bob@example.test>", "Numbers attached", 1000L);
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /** Beside the share button, the header's row keeps room for the sender's name, reply, forward and more. */
    @Test
    public void theHeaderRowKeepsRoomForTheSenderAndItsActionsWhenSharingShows() {
        final View message = openMessage(mainInASharingOrg());
        layOut(message);

        // The share button is visible, so the header row now has to share its width with it.
        assertEquals(View.VISIBLE, message.findViewById(R.id.share_container).getVisibility());
        final ViewGroup row = message.findViewById(R.id.upper_header);
        for (int id : new int[] {R.id.sender_name, R.id.reply, R.id.forward, R.id.msg_more}) {
            final View control = message.findViewById(id);
            // The control's own bounds, moved into the row's coordinates; for example, a 100 px
            // wide button whose left lands at 400 in a 480 px row ends at 500 and fails the second
            // check.
            final Rect bounds = new Rect(0, 0, control.getWidth(), control.getHeight());
            row.offsetDescendantRectToMyCoords(control, bounds);
            // Each control must also be visible up to the message row and have some width, not
            // merely fit inside the row.
            assertTrue(shownIn(control, message) && bounds.width() > 0);
            assertTrue(bounds.left >= 0 && bounds.right <= row.getWidth());
        }
    }

    /** An attachment's tile is wide enough for its name. */
    @Test
    public void anAttachmentTileHasRoomForItsName() {
        final Context context = RuntimeEnvironment.getApplication();
        new MailTestData(context).addMessageWithAttachment("Contract", "Bob <bob@example.test>",
                "Please sign", "contract.pdf");
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        final View message = openMessage(activity);
        layOut(message);

        final TextView name = ((ViewGroup) message.findViewById(R.id.attachment_tile_grid)).getChildAt(0)
                .findViewById(R.id.attachment_tile_title);
        assertEquals("contract.pdf", name.getText().toString());
        assertTrue(shownIn(name, message) && name.getHeight() > 0);
        // The title must be at least as wide as the measured text of the full name, so the name is
        // not cut off at this 480 px width.
        assertTrue(name.getWidth() >= name.getPaint().measureText("contract.pdf"));
    }

    /** J7 and J15: an HTML message and an invite that Gmail gives show in the conversation view. */
    @Test
    public void anHtmlMessageAndAnInviteFromGmailShow() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        mGmail = GmailTestAccount.startGmail();
        mGmail.addMessage(null, "Bob <bob@example.com>", GmailTestAccount.EMAIL, "Agenda",
                "Agenda in plain text", 1000L, "INBOX").html = "<p>Agenda in <b>bold</b></p>";
        // This invite has the later timestamp, 2000 against 1000, and the test opens it at
        // position 0, with the HTML message at position 1.
        mGmail.addMessage(null, "Bob <bob@example.com>", GmailTestAccount.EMAIL,
                "Invitation: Demo", "Demo", 2000L, "INBOX").calendar = "BEGIN:VCALENDAR\r\n"
                + "METHOD:REQUEST\r\nBEGIN:VEVENT\r\nUID:demo-1\r\nSUMMARY:Demo\r\n"
                + "DTSTART:20300304T100000Z\r\nDTEND:20300304T110000Z\r\n"
                + "DTSTAMP:20260101T000000Z\r\nORGANIZER:mailto:bob@example.com\r\n"
                + "END:VEVENT\r\nEND:VCALENDAR\r\n";
        // The invite's event, as the account's calendar holds it.
        mCalendar = GoogleCalendarStandIn.start(0);
        // Points the calendar API at the calendar server started here, before the activity exists
        // and can make any calendar call.
        GoogleCalendarApi.sApiHost = mCalendar.getUrl();
        mCalendar.addAccount(GmailTestAccount.EMAIL, "token-1", false);
        // The iCalUID matches the invite's UID, demo-1, which ties this calendar event to the
        // invite's VEVENT.
        mCalendar.addEvent(GmailTestAccount.EMAIL, JsonParser.parseString("{\"iCalUID\":\"demo-1\","
                + "\"summary\":\"Demo\",\"start\":{\"dateTime\":\"2030-03-04T10:00:00Z\"},"
                + "\"end\":{\"dateTime\":\"2030-03-04T11:00:00Z\"}}").getAsJsonObject());
        final MainActivity activity = mainWithGmail(context);

        final View invite = openMessage(activity, 0);
        assertEquals("Demo", ((TextView) invite.findViewById(R.id.msg_invite_title)).getText()
                .toString());
        // The RSVP controls must be visible for this invite.
        assertEquals(View.VISIBLE, invite.findViewById(R.id.msg_invite_rsvp).getVisibility());
        // Back to the list before opening the second conversation, so openMessage selects from the
        // list again.
        activity.onBackPressed();
        final View html = openMessage(activity, 1);
        // Tags are gone from the shown text, and trim drops any whitespace the rendering adds
        // around it.
        assertEquals("Agenda in bold", ((TextView) html.findViewById(R.id.message_body)).getText()
                .toString().trim());
    }

    /** J17: an attachment that is not saved yet is downloaded from the account's store, then opens. */
    @Test
    public void anAttachmentOpensAfterItsDownload() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        mGmail = GmailTestAccount.startGmail();
        // The attachment exists only in the Gmail account, so the synced message has no local copy
        // and a tap must download it.
        mGmail.addMessage(null, "Bob <bob@example.com>", GmailTestAccount.EMAIL, "Contract",
                "Please sign", 1000L, "INBOX").attachments.put("contract.pdf",
                "%PDF-1.4".getBytes(StandardCharsets.UTF_8));
        final MainActivity activity = mainWithGmail(context);

        final ViewGroup grid = openMessage(activity).findViewById(R.id.attachment_tile_grid);
        // The first tile belongs to the message's only attachment.
        final Intent view = tapAndFetch(activity, grid.getChildAt(0));

        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The downloaded file is handed to the viewer as a content URI, and reading it back must
        // give exactly the bytes stored for the attachment.
        assertEquals("content", view.getData().getScheme());
        try (InputStream in = context.getContentResolver().openInputStream(view.getData())) {
            assertEquals("%PDF-1.4", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** J17: an image not yet fetched opens in the viewer once fetched; the message's other image is a swipe away. */
    @Test
    public void anImageOpensInTheViewerAfterItsDownload() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        mGmail = GmailTestAccount.startGmail();
        final GmailStandIn.Mail mail = mGmail.addMessage(null, "Bob <bob@example.com>",
                GmailTestAccount.EMAIL, "Site photos", "Two views", 1000L, "INBOX");
        // Two image attachments, so the viewer opened from one tile has both of them to page
        // through.
        mail.attachments.put("north.png", new byte[] {1});
        mail.attachments.put("south.jpg", new byte[] {2});
        final MainActivity activity = mainWithGmail(context);

        final ViewGroup grid = openMessage(activity).findViewById(R.id.attachment_tile_grid);
        // The second tile; the viewer must open on it, as item 1 of 2.
        final Intent view = tapAndFetch(activity, grid.getChildAt(1));

        assertEquals(MailPhotoViewActivity.class.getName(), view.getComponent().getClassName());
        // The viewer activity is built with the intent the tap produced, and its pager is the
        // first child of the content view.
        final ViewPager pager = (ViewPager) ((ViewGroup) Robolectric.buildActivity(
                MailPhotoViewActivity.class, view).setup().get().findViewById(android.R.id.content))
                .getChildAt(0);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
    }

    /** Taps the tile of an attachment not yet fetched, runs AttachmentService, and gives what opens then. */
    private static Intent tapAndFetch(MainActivity activity, View tile) throws InterruptedException {
        // Clears activities started earlier, so the poll below only sees what this tap leads to.
        shadowOf(activity).clearNextStartedActivities();
        tile.performClick();
        // The tap only queues a start of AttachmentService; here the service is built from that
        // exact intent and given one start command, with flags 0 and start id 1.
        Robolectric.buildService(AttachmentService.class,
                shadowOf(activity.getApplication()).getNextStartedService()).create()
                .startCommand(0, 1);
        Intent view = null;
        // The download finishes off the main thread, so the loop sleeps 100 ms and then idles the
        // main looper to run what was posted, at most 50 times, about 5 seconds; the result stays
        // null if nothing starts by then.
        for (int i = 0; i < 50 && view == null; i++) {
            Thread.sleep(100);
            idle();
            view = shadowOf(activity).getNextStartedActivity();
        }
        return view;
    }

    /** The message's more actions mark the conversation unread and go back to the list. */
    @Test
    public void moreActionsMarkTheConversationUnread() {
        final Context context = RuntimeEnvironment.getApplication();
        new MailTestData(context).addMessage("Quarterly plan", "Bob <bob@example.test>",
                "Numbers attached", 1000L);
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        final View message = openMessage(activity);
        final Conversation conversation = activity.getConversationListCursor().getConversation();

        // The more button opens a popup window, and that window's content view holds the
        // mark-as-unread item.
        message.findViewById(R.id.msg_more).performClick();
        shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.menu_mark_as_unread).performClick();
        idle();

        // Marking the conversation unread also leaves it and shows the list.
        assertEquals(ViewMode.CONVERSATION_LIST, activity.getViewMode().getMode());
        // Read straight from the provider, where the read column must now be 0.
        try (Cursor c = context.getContentResolver().query(conversation.uri,
                UIProvider.CONVERSATION_PROJECTION, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(0, c.getInt(UIProvider.CONVERSATION_READ_COLUMN));
        }
    }

    /** J18: in a CalvoVik organization that shares activity, the share button opens the settings. */
    @Test
    public void shareButtonOpensTheMessagesShareSettings() {
        final MainActivity activity = mainInASharingOrg();

        final View share = openMessage(activity).findViewById(R.id.share_container);
        assertEquals(View.VISIBLE, share.getVisibility());
        // In the sharing org, a tap starts ShareSettingsActivity rather than opening a dialog.
        share.performClick();

        final Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareSettingsActivity.class.getName(), started.getComponent().getClassName());
    }

    /** Ann's org is a CRM org (data source sf1) that captures activity; gives its stored permissions. */
    private static JsonObject captureOrg(Context context, BackendStandIn backend) {
        TestBackend.crmOrg(context, backend, "ann@example.test");
        // Permissions with activity capture on and no permission strings, stored under
        // crm:sf1:permissions; the object is returned so that a test can turn capture off later.
        final JsonObject permissions = new JsonObject();
        permissions.addProperty("id", "permissions");
        permissions.addProperty("activityIQEnabled", true);
        permissions.add("permissionsString", new JsonObject());
        backend.add("ann@example.test", "crm:sf1:permissions", permissions);
        return permissions;
    }

    /** J18: in a CRM org that captures activity, the share button opens the CRM sharing dialog; the choice is stored. */
    @Test
    public void shareButtonOpensTheCrmSharingDialogAndStoresTheChoice() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        final BackendStandIn backend = TestBackend.start(context);
        try {
            // A signed-in user must exist before the org and the main screen are set up.
            TestBackend.signIn(context);
            captureOrg(context, backend);
            new MailTestData(context).addMessage("Quarterly plan", "Bob <bob@example.test>", "Numbers attached", 1000L);
            final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // What the job scheduler runs for the main screen's metadata refresh: it keeps the org's permissions.
            final Method work = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
            work.setAccessible(true);
            work.invoke(Robolectric.buildService(SalesforceMetadata.SalesforceMetadataService.class).create().get(), new Intent());
            // The refresh must have picked up activityIQEnabled from the stored permissions.
            assertTrue(SalesforceMetadata.isEmailCaptureEnabled(context));

            final View share = openMessage(activity).findViewById(R.id.share_container);
            // The message's sharing status arrives asynchronously, and the share button's tag
            // holds it once loaded; it is EVERYONE before any choice is made.
            TestBackend.waitFor(() -> "EVERYONE".equals(share.getTag()));
            share.performClick();
            idle();
            final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            // Private, then the positive button; the choice must reach the backend as an
            // eventSharing record whose status is ONLY_ME.
            dialog.findViewById(R.id.sfdc_sharing_status_private_container).performClick();
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            TestBackend.waitFor(() -> backend.records("ann@example.test", "crm:sf1:eventSharing").stream()
                    .anyMatch(s -> "ONLY_ME".equals(s.get("status").getAsString())));
        } finally {
            // Stopped in finally, since this server is not kept in a field that tearDown would
            // stop.
            backend.stop();
        }
    }

    /** The CRM sharing dialog answers the main screen: the header shows the saved status, a refused save its reason, the other owner's name opens Contact IQ. */
    @Test
    public void crmSharingAnswersReachTheMessageHeader() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        final BackendStandIn backend = TestBackend.start(context);
        try {
            // The token a signed-in start hands the tracking client, whose flushes this test's taps fill.
            TrackingClient.setAPIToken(TestBackend.signIn(context));
            final JsonObject permissions = captureOrg(context, backend);
            final EmailContent.Message m = new MailTestData(context).addMessage("Quarterly plan",
                    "Bob <bob@example.test>", "Numbers attached", 1000L);
            // Carol has the same mail, shared.
            final JsonObject carol = new JsonObject();
            carol.addProperty("name", "Carol Diaz");
            carol.addProperty("email", "carol@example.test");
            final JsonObject setting = new JsonObject();
            // Keyed by the local message's id, and listing Carol as another owner who shares the
            // mail; this is what makes the warning below name her.
            setting.addProperty("id", m.mMessageId);
            setting.addProperty("status", "EVERYONE");
            setting.add("otherOwnersShared", new JsonArray());
            setting.getAsJsonArray("otherOwnersShared").add(carol);
            backend.add("ann@example.test", "crm:sf1:eventSharing", setting);
            final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // The same reflective metadata refresh as in the previous test.
            final Method work = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
            work.setAccessible(true);
            work.invoke(Robolectric.buildService(SalesforceMetadata.SalesforceMetadataService.class).create().get(), new Intent());
            final View share = openMessage(activity).findViewById(R.id.share_container);
            TestBackend.waitFor(() -> "EVERYONE".equals(share.getTag()));

            // Don't share: the warning names Carol, whose name opens Contact IQ; Continue saves.
            share.performClick();
            idle();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            dialog.findViewById(R.id.sfdc_sharing_status_private_container).performClick();
            // With another owner sharing, the first positive tap shows a warning in the dialog
            // instead of saving, so the dialog stays open for the span click and the second tap.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            final TextView warning = dialog.findViewById(R.id.sfdc_sharing_settings_message);
            final Spanned text = (Spanned) warning.getText();
            // The warning's first clickable span is Carol's name.
            text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(warning);
            final Intent contact = shadowOf(activity).getNextStartedActivity();
            assertEquals(ContactIQActivity.class.getName(), contact.getComponent().getClassName());
            assertEquals("carol@example.test", contact.getStringExtra("email"));
            // The second positive tap, Continue, saves, and the tag then moves to ONLY_ME.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            TestBackend.waitFor(() -> "ONLY_ME".equals(share.getTag()));

            // The org stops capturing activity: sharing again is refused, with the org's reason.
            permissions.addProperty("activityIQEnabled", false);
            share.performClick();
            idle();
            dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            dialog.findViewById(R.id.sfdc_sharing_status_public_container).performClick();
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The refusal arrives as a toast carrying the org's reason, and the tag keeps the last
            // saved status.
            TestBackend.waitFor(() -> "Activity capture is turned off for this org"
                    .equals(ShadowToast.getTextOfLatestToast()));
            assertEquals("ONLY_ME", share.getTag());
        } finally {
            backend.stop();
        }
    }

    @Test
    public void openingAConversationShowsItsMessageAndMarksItRead() {
        final Context context = RuntimeEnvironment.getApplication();
        final MailTestData data = new MailTestData(context);
        data.addMessage("Quarterly plan", "Bob <bob@example.test>", "Numbers attached", 1000L);
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        final ConversationCursor cursor = activity.getConversationListCursor();
        cursor.moveToPosition(0);
        final Conversation conversation = cursor.getConversation();
        // A freshly added message starts unread.
        assertFalse(conversation.read);

        activity.onConversationSelected(conversation, false);
        final View pager = activity.findViewById(R.id.riq_conversation_pager);
        pager.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        pager.layout(0, 0, 480, 800);
        idle();

        // Selecting the conversation switches the view mode to CONVERSATION and shows the pager.
        assertEquals(ViewMode.CONVERSATION, activity.getViewMode().getMode());
        assertEquals(View.VISIBLE, pager.getVisibility());
        final RIQAbstractConversationViewFragment page = (RIQAbstractConversationViewFragment)
                activity.getFragmentManager().findFragmentByTag("conversation:" + conversation.id);
        assertNotNull(page);
        final ListView messages = page.getView().findViewById(R.id.conversation_view_list);
        // The header with the subject, then the one message: its header, expanded with its body.
        assertEquals(2, messages.getAdapter().getCount());
        assertEquals("Quarterly plan", ((TextView) messages.getAdapter().getView(0, null, messages)
                .findViewById(R.id.subject_and_folder_view)).getText().toString());
        final View message = messages.getAdapter().getView(1, null, messages);
        assertEquals("Bob", ((TextView) message.findViewById(R.id.sender_name)).getText().toString());
        assertEquals("Numbers attached",
                ((TextView) message.findViewById(R.id.message_body)).getText().toString());

        try (Cursor c = context.getContentResolver().query(conversation.uri,
                UIProvider.CONVERSATION_PROJECTION, null, null, null)) {
            assertTrue(c.moveToFirst());
            // Opening the conversation has written read as 1 in the provider.
            assertEquals(1, c.getInt(UIProvider.CONVERSATION_READ_COLUMN));
        }

        // Back leaves the conversation for the list.
        activity.onBackPressed();
        assertEquals(ViewMode.CONVERSATION_LIST, activity.getViewMode().getMode());
    }

    /**
     * A FlowLayout, as the participants view uses, of 60 px wide children of the given heights,
     * measured and laid out.
     */
    private FlowLayout layOutFlow(int widthSpec, int... heights) {
        // Each child is 60 px wide and takes the given heights in order.
        FlowLayout flow = new FlowLayout(RuntimeEnvironment.getApplication(), null);
        for (int height : heights) {
            flow.addView(new View(RuntimeEnvironment.getApplication()), new ViewGroup.LayoutParams(60, height));
        }
        // The width spec comes from the test, while the height is unspecified so the flow takes
        // every row it needs; layout then uses the measured size.
        flow.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        flow.layout(0, 0, flow.getMeasuredWidth(), flow.getMeasuredHeight());
        return flow;
    }

    @Test
    public void aTallerChildThatWrapsStartsRightBelowTheRowItLeaves() {
        // At 100 px, two 60 px children would need 120, so the second one wraps; it starts at 10,
        // the first row's height, and the total height is 10 + 30 = 40.
        FlowLayout flow = layOutFlow(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), 10, 30);
        assertEquals(10, flow.getChildAt(1).getTop());
        assertEquals(40, flow.getMeasuredHeight());
    }

    @Test
    public void aWrapContentFlowLayoutWrapsAtTheWidthItMayTake() {
        // AT_MOST 300 allows up to 300 px; three 60 px children need 180, so all stay on the first
        // row and the third has top 0.
        FlowLayout flow = layOutFlow(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST), 10, 10, 10);
        assertEquals(0, flow.getChildAt(2).getTop());
    }
}
