/*
 * Checks that a message scheduled from the compose screen is stored in the backend's sendLater
 * records and not in the local message table, and that a scheduled send can be reopened, edited,
 * sent now or cancelled. setUp builds a fresh EmailProvider, a Gmail test account and a running
 * mBackend, and points the app at mBackend with USER's token; tearDown stops both. Each send goes
 * through send(), which calls activity.send() and then hands the body to the web view's JavaScript
 * bridge by reflection, in place of the page script. sendAndWait then pumps the main looper until
 * the activity finishes. scheduleTomorrowAndLoad adds a data source on both sides before reading
 * the queue back through SendLaterDataLoader.
 */
package com.android.mail.compose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;

import android.content.ContentValues;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.email.provider.EmailProvider;
import com.android.mail.SendLaterDataProvider;
import com.android.mail.providers.Attachment;
import com.android.mail.ui.ConversationListRecyclerAdapter;
import com.android.mail.ui.RIQAttachmentTileGrid;
import com.android.mail.ui.SendLaterDataLoader;
import com.calvovik.android.auth.TestBackend;
import com.calvovik.android.data.providers.DataSources;
import com.calvovik.android.data.providers.RIQContentProvider;
import com.calvovik.dto.client.ActionSendLaterDTO;
import com.calvovik.dto.client.DelayedActionIdentifierDTO;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import com.android.email.service.GmailTestAccount;
import com.android.emailcommon.provider.EmailContent;
import com.calvovik.android.R;
import com.calvovik.android.data.network.NetworkUtil;
import com.calvovik.backend.BackendStandIn;
import com.googleapis.standin.GmailStandIn;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Calendar;
import java.util.List;

/** J10: a message set to be sent later goes to the backend's send-later queue, not the outbox. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ComposeSendLaterTest {
    static {
        // Runs once when the class loads, before any test builds an activity, so Retrofit
        // callbacks land on the main looper that the waits below idle.
        TestBackend.runRetrofitCallbacksOnMainLooper();
    }

    /**
     * Every backend lookup and the app's token are keyed on this user, so records(USER, ...) sees
     * exactly what the app sent.
     */
    private static final String USER = "me@example.com";

    /**
     * Started fresh in setUp and stopped in tearDown, so no sendLater record carries over from one
     * test to the next.
     */
    private BackendStandIn mBackend;
    private GmailStandIn mGmail;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // EmailProvider is registered before the account is created, so the account's rows have a
        // provider to go into.
        Robolectric.setupContentProvider(EmailProvider.class, EmailContent.AUTHORITY);
        mGmail = new GmailStandIn("token-1");
        GmailTestAccount.create(context, mGmail, "token-1");
        mBackend = BackendStandIn.start(0);
        // The user must exist on mBackend before useTokenOf below hands the app that user's token.
        mBackend.createUser(USER, "secret", "Me", "Myself");
        TestBackend.pointAppAt(context, mBackend);
        TestBackend.useTokenOf(context, USER);
    }

    @After
    public void tearDown() {
        // Clears any listener a test installed on NetworkUtil, so it cannot reach into the next
        // test.
        NetworkUtil.setListener(null);
        mBackend.stop();
        mGmail.stop();
    }

    /** Sends the compose screen's message with its body as the page script hands it over. */
    private static void send(RIQComposeActivity activity) throws Exception {
        // send() alone does not finish the send; it waits for the body, which arrives through the
        // bridge callback invoked below.
        activity.send();
        // The bridge is whatever object the activity registered under "composeBody" on its body
        // web view.
        Object bridge = shadowOf((android.webkit.WebView) activity.findViewById(
                R.id.compose_body_web_view)).getJavascriptInterface("composeBody");
        // The test holds the bridge only as Object, so the callback is found by name and signature
        // through reflection.
        Method ready = bridge.getClass().getMethod("onBodyHtmlForSendingReady", String.class,
                String.class, boolean.class);
        // Lets the call go through even when the bridge's class is not public.
        ready.setAccessible(true);
        ready.invoke(bridge, "<div>Later</div>", "Later", false);
    }

    private static void sendAndWait(RIQComposeActivity activity) throws Exception {
        send(activity);
        // Allows up to 500 rounds of 20 ms, about 10 seconds, and stops as soon as the activity
        // finishes. A timeout is not reported here; callers assert isFinishing themselves.
        for (int i = 0; i < 500 && !activity.isFinishing(); i++) {
            // Runs the work queued on the main looper, such as backend callbacks.
            shadowOf(Looper.getMainLooper()).idle();
            // Gives background threads time to post their results between idles.
            Thread.sleep(20);
        }
    }

    private static RIQComposeActivity scheduleFromCompose(String to, String subject,
            Calendar when) throws Exception {
        Intent intent = new Intent("com.calvovik.mail.intent.action.LAUNCH_COMPOSE");
        RIQComposeActivity activity =
                Robolectric.buildActivity(RIQComposeActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.to)).setText(to);
        ((EditText) activity.findViewById(R.id.subject)).setText(subject);
        // Marks the message as scheduled for when before the send, so it goes to the backend queue
        // and not the outbox.
        activity.onSendLater(true, when);
        sendAndWait(activity);
        return activity;
    }

    @Test
    public void sendLaterGoesToBackend() throws Exception {
        Calendar when = Calendar.getInstance();
        // One day ahead, so the target time is in the future.
        when.add(Calendar.DAY_OF_MONTH, 1);
        RIQComposeActivity activity = scheduleFromCompose("ann@example.com", "Tomorrow", when);

        // The message includes the latest toast and the queue, so a failure shows why the activity
        // stayed open.
        assertTrue("toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast()
                + " queued: " + mBackend.records(USER, "sendLater"), activity.isFinishing());
        List<JsonObject> queued = mBackend.records(USER, "sendLater");
        assertEquals(1, queued.size());
        // The backend keeps the exact millisecond time that was chosen, not a rounded one.
        assertEquals(when.getTimeInMillis(), queued.get(0).get("targetTime").getAsLong());
        assertEquals("Tomorrow",
                queued.get(0).getAsJsonObject("emailMessage").get("subject").getAsString());
        // A scheduled message must leave no row in the local message table at all.
        try (Cursor c = context().getContentResolver().query(EmailContent.Message.CONTENT_URI,
                EmailContent.ID_PROJECTION, null, null, null)) {
            assertEquals(0, c.getCount());
        }
    }

    /** J10: an attached file that cannot be read stops the schedule and says so. */
    @Test
    public void unreadableAttachmentIsNotLeftOutSilently() throws Exception {
        Calendar when = Calendar.getInstance();
        when.add(Calendar.DAY_OF_MONTH, 1);
        Intent intent = new Intent("com.calvovik.mail.intent.action.LAUNCH_COMPOSE");
        RIQComposeActivity activity =
                Robolectric.buildActivity(RIQComposeActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.to)).setText("ann@example.com");
        ((EditText) activity.findViewById(R.id.subject)).setText("Report");
        // a file picked from an app that is gone by the time the message is sent
        activity.onAttachFile();
        // Answers the picker with a content URI whose authority has no provider, so reading the
        // file fails at send time.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.example.gone/report.pdf")));
        activity.onSendLater(true, when);
        // Uses send() and not sendAndWait, because the activity is expected to stay open.
        send(activity);

        String failed = activity.getString(R.string.send_later_failed);
        // Waits for either outcome, so a wrong finish is caught by the assert instead of hanging
        // the test.
        TestBackend.waitFor(() -> activity.isFinishing()
                || failed.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
        // The failed schedule must reach the backend with nothing, rather than without its
        // attachment.
        assertTrue(mBackend.records(USER, "sendLater").isEmpty());
    }

    /** J10: a picture taken with the camera is attached from the file the camera wrote. */
    @Test
    public void takenPictureIsAttached() throws Exception {
        RIQComposeActivity activity = Robolectric.buildActivity(RIQComposeActivity.class,
                new Intent("com.calvovik.mail.intent.action.LAUNCH_COMPOSE")).setup().get();
        activity.onTakePicture();
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The capture intent names the file the camera must write through EXTRA_OUTPUT.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
            // Writes 1234 zero bytes in place of the camera, so the attachment's size can be
            // traced back to this file.
            out.write(new byte[1234]);
        }
        // a camera that wrote the picture returns no data
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);

        RIQAttachmentTileGrid grid = activity.findViewById(R.id.attachment_tile_grid);
        assertEquals(1, grid.getChildCount());
        Attachment attachment = ((RIQComposeAttachmentTile) grid.getChildAt(0)).getAttachment();
        // 1234 here matches the bytes written above, so the size is read from the file.
        assertEquals(1234, attachment.size);
        assertTrue(attachment.getName().endsWith(".jpg"));
        assertEquals("image/jpeg", attachment.getContentType());
    }

    /** J10: a scheduled send reopens with its recipients, is changed, and is cancelled. */
    @Test
    public void scheduledSendIsEditedAndCancelled() throws Exception {
        Map<String, ActionSendLaterDTO> loaded =
                scheduleTomorrowAndLoad("Ann <ann@example.com>, bob@example.com");
        // Only one send was scheduled, so the first key is its id.
        String id = loaded.keySet().iterator().next();

        // opened from the list of the send-later folder
        AppCompatActivity list = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        SendLaterDataProvider.getInstance().editSendLater(list, null, id);
        // editSendLater starts the editor; its intent is taken from the list's started activities.
        Intent edit = shadowOf(list).getNextStartedActivity();
        RIQComposeActivity editor =
                Robolectric.buildActivity(RIQComposeActivity.class, edit).setup().get();
        // The display name is dropped on reload and only the addresses come back, comma separated.
        assertEquals("ann@example.com, bob@example.com",
                ((EditText) editor.findViewById(R.id.to)).getText().toString());
        ((EditText) editor.findViewById(R.id.subject)).setText("Tomorrow, revised");
        sendAndWait(editor);
        // The edit replaces the record rather than adding one, so index 0 holds the revised
        // message with both To addresses.
        JsonObject edited = mBackend.records(USER, "sendLater").get(0);
        assertEquals("Tomorrow, revised",
                edited.getAsJsonObject("emailMessage").get("subject").getAsString());
        assertEquals(2, edited.getAsJsonObject("emailMessage").getAsJsonArray("to").size());

        // cancelled as the list's swipe does: confirm, then the view model's cancel call
        ComposeSendLaterViewModel viewModel =
                new ComposeSendLaterViewModel((Application) context());
        SendLaterDataProvider.getInstance().cancelSendLater(list, null, id,
                new SendLaterDataProvider.OnCancelledListener() {
                    // Only the single-message cancel is wired to the view model; the other
                    // callbacks are not used by this flow.
                    @Override public void performCancel(List<DelayedActionIdentifierDTO> ids,
                            String messageId) {
                        viewModel.performCancel(ids, messageId);
                    }
                    @Override public void onMessageCancelled(
                            ConversationListRecyclerAdapter.ConversationItemViewHolder holder,
                            boolean status, String messageId) { }
                    @Override public void performBatchCancel(
                            List<DelayedActionIdentifierDTO> ids, List<String> messageIds) { }
                    @Override public void onBatchMessagesCancelled(boolean status,
                            List<String> messageIds) { }
                });
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE)
                .performClick();
        // Passes once the backend has no sendLater record left for USER.
        TestBackend.waitFor(() -> mBackend.records(USER, "sendLater").isEmpty());
    }

    /** A scheduled send switched to send now is cancelled at the backend and goes to the outbox. */
    @Test
    public void scheduledSendSentNowIsCancelled() throws Exception {
        String id = scheduleTomorrowAndLoad("ann@example.com").keySet().iterator().next();
        AppCompatActivity list = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        SendLaterDataProvider.getInstance().editSendLater(list, null, id);
        RIQComposeActivity editor = Robolectric.buildActivity(RIQComposeActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        // false with no time turns the scheduled send into an immediate send.
        editor.onSendLater(false, null);
        sendAndWait(editor);

        // Sending now removes the backend record and leaves exactly one local message row, the one
        // waiting to be sent.
        assertTrue(mBackend.records(USER, "sendLater").isEmpty());
        try (Cursor c = context().getContentResolver().query(EmailContent.Message.CONTENT_URI,
                EmailContent.ID_PROJECTION, null, null, null)) {
            assertEquals(1, c.getCount());
        }
    }

    /** A scheduled send whose data source is gone from the device is reported as not cancelled. */
    @Test
    public void cancelWithoutADataSourceIsReportedAsFailed() throws Exception {
        Map<String, ActionSendLaterDTO> loaded = scheduleTomorrowAndLoad("ann@example.com");
        // Deletes every data source row on the device, so the cancel has none to look up.
        context().getContentResolver().delete(DataSources.CONTENT_URI, null, null);

        // A one-slot array lets the listener set the result. Null means onMessageCancelled was
        // never called.
        final Boolean[] cancelled = {null};
        AppCompatActivity list = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        SendLaterDataProvider.getInstance().cancelSendLater(list, null,
                loaded.keySet().iterator().next(), new SendLaterDataProvider.OnCancelledListener() {
                    @Override public void performCancel(List<DelayedActionIdentifierDTO> ids,
                            String messageId) { }
                    @Override public void onMessageCancelled(
                            ConversationListRecyclerAdapter.ConversationItemViewHolder holder,
                            boolean status, String messageId) {
                        cancelled[0] = status;
                    }
                    @Override public void performBatchCancel(
                            List<DelayedActionIdentifierDTO> ids, List<String> messageIds) { }
                    @Override public void onBatchMessagesCancelled(boolean status,
                            List<String> messageIds) { }
                });
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE)
                .performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // FALSE and not null: the callback did run and reported the cancel as failed.
        assertEquals(Boolean.FALSE, cancelled[0]);
        // The backend record is untouched.
        assertEquals(1, mBackend.records(USER, "sendLater").size());
    }

    /**
     * Schedules a send for tomorrow from a Gmail data source, then loads it through the send-later
     * folder's loader, as the conversation list starts it.
     */
    private Map<String, ActionSendLaterDTO> scheduleTomorrowAndLoad(String to) throws Exception {
        // Registers RIQContentProvider under this authority, so the DataSources insert below has a
        // provider.
        Robolectric.buildContentProvider(RIQContentProvider.class)
                .create("com.calvovik.android.contactprovider");
        JsonObject gmailSource = new JsonObject();
        gmailSource.addProperty("uri", "com.calvovik.data.email.google");
        gmailSource.addProperty("email", USER);
        gmailSource.addProperty("displayName", USER);
        // The backend returns the new data source's id, which the local row stores as riq_id.
        String dsId = mBackend.add(USER, "datasources", gmailSource).get("id").getAsString();
        ContentValues source = new ContentValues();
        source.put("riq_id", dsId);
        source.put("email", USER);
        source.put("uri", "com.calvovik.data.email.google");
        // The local row pairs USER's email and uri with the backend id and an ACTIVE status.
        source.put("status", "ACTIVE");
        context().getContentResolver().insert(DataSources.CONTENT_URI, source);
        Calendar when = Calendar.getInstance();
        when.add(Calendar.DAY_OF_MONTH, 1);
        scheduleFromCompose(to, "Tomorrow", when);
        // Filled by the loader's listener from a callback, so the map is final and shared with the
        // lambda.
        final Map<String, ActionSendLaterDTO> loaded = new java.util.HashMap<>();
        SendLaterDataLoader loader = new SendLaterDataLoader(context(), USER);
        loader.registerListener(1, (l, data) -> loaded.putAll(data));
        loader.startLoading();
        // Returns once the loader has delivered at least one scheduled send.
        TestBackend.waitFor(() -> !loaded.isEmpty());
        return loaded;
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }
}
