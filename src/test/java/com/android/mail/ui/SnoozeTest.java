/*
 * Checks that snoozing a conversation from the list reaches the backend, and that the snooze
 * date-time picker keeps its instant across a time-zone change. setUp signs the test user in
 * against a backend started by TestBackend, registers a Gmail data source row, seeds one inbox
 * message plus a snooze label in a Gmail service started by GmailTestAccount, and syncs so the
 * conversation list holds exactly one row. The first test selects that row, opens
 * SnoozeSelectionDialog through the list fragment's snooze action, takes the one-day suggestion,
 * confirms, then compares the backend's single snooze record and the selection set's static snooze
 * map with the picked time. tearDown stops both services setUp started.
 */
package com.android.mail.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import com.android.email.service.GmailTestAccount;
import com.android.mail.providers.Conversation;
import com.android.timezonepicker.TimeZoneInfo;
import com.calvovik.android.R;
import com.calvovik.android.auth.TestBackend;
import com.calvovik.android.crm.MainActivity;
import com.calvovik.android.data.network.NetworkUtil;
import com.calvovik.android.data.providers.DataSources;
import com.calvovik.backend.BackendStandIn;
import com.google.gson.JsonObject;
import com.googleapis.standin.GmailStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.TimeZone;

/** J10 (list side): a conversation of the inbox is snoozed from the list; the backend holds it. */
@RunWith(RobolectricTestRunner.class)
public class SnoozeTest {
    static {
        // Placed in a static block so it takes effect once, before any setUp starts the backend.
        TestBackend.runRetrofitCallbacksOnMainLooper();
    }

    private BackendStandIn mBackend;
    private GmailStandIn mGmail;
    private GmailStandIn.Mail mMail;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        mBackend = TestBackend.start(context);
        TestBackend.useTokenOf(context, "ann@example.test");
        ContentValues source = new ContentValues();
        // The backend's snooze record is expected to carry this same id as its dsId, which is what
        // links the synced Gmail account to it.
        source.put("riq_id", "ds-gmail");
        source.put("email", GmailTestAccount.EMAIL);
        source.put("uri", "com.calvovik.data.email.google");
        source.put("status", "ACTIVE");
        context.getContentResolver().insert(DataSources.CONTENT_URI, source);

        mGmail = GmailTestAccount.startGmail();
        // The label name comes from the app's snooze mailbox string resource rather than a
        // literal.
        mGmail.addLabel("Label_9", context.getString(R.string.mailbox_name_server_snooze));
        // The returned message's id is what the snooze record's itemId and the snooze map key are
        // compared with.
        mMail = mGmail.addMessage(null, "Bob <bob@example.com>", GmailTestAccount.EMAIL,
                "Quarterly plan", "Numbers attached", System.currentTimeMillis(), "INBOX");
        GmailTestAccount.create(context, mGmail, "token-1");
        // Syncing before the activity is built is what lets the list reach its expected single
        // row.
        GmailTestAccount.sync(context);
    }

    @After
    public void tearDown() {
        NetworkUtil.setListener(null);
        mBackend.stop();
        mGmail.stop();
    }

    /**
     * Depth-first, pre-order search: a view matching the type is returned before its children are
     * visited, and null comes back when nothing in the tree matches; the loop condition tests
     * instanceof first, so leaf views skip the loop.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void snoozedConversationIsHeldByTheBackend() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The cursor is filled asynchronously, so the test polls until it exists and holds the one
        // synced conversation.
        TestBackend.waitFor(() -> activity.getConversationListCursor() != null
                && activity.getConversationListCursor().getCount() == 1);
        activity.getConversationListCursor().moveToPosition(0);
        Conversation conversation = activity.getConversationListCursor().getConversation();
        // Putting the conversation in the selected set is what makes the list's snooze action
        // apply to it.
        activity.getSelectedSet().toggle(conversation);
        RIQConversationListFragment list = (RIQConversationListFragment)
                activity.getSupportFragmentManager().findFragmentByTag("tag-conversation-list");

        list.performMessageAction(R.id.snooze);
        // The dialog is added as a fragment after the action returns, so it is polled for before
        // it is fetched.
        TestBackend.waitFor(() -> activity.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof SnoozeSelectionDialog));
        SnoozeSelectionDialog dialog = (SnoozeSelectionDialog) activity.getSupportFragmentManager()
                .getFragments().stream().filter(f -> f instanceof SnoozeSelectionDialog).findFirst().get();
        AlertDialog alert = (AlertDialog) dialog.getDialog();
        alert.findViewById(R.id.suggested_date_time_icon_after_1_day).performClick();
        // The exact millisecond value the picker now holds is read back so the backend record can
        // be compared with it exactly.
        long chosen = find(alert.getWindow().getDecorView(), EmailDateTimePickerLayout.class)
                .getSelectedCalendar().getTimeInMillis();
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The assertions below do not poll, so they rely on the snooze record being present once
        // the dialog has been removed.
        TestBackend.waitFor(() -> !dialog.isAdded());

        List<JsonObject> snoozed = mBackend.records("ann@example.test", "snooze");
        assertEquals(1, snoozed.size());
        JsonObject snooze = snoozed.get(0);
        assertEquals(mMail.id, snooze.get("itemId").getAsString());
        assertEquals(chosen, snooze.get("targetTime").getAsLong());
        assertEquals("ds-gmail", snooze.get("dsId").getAsString());
        // The bound is 23 hours (82,800,000 ms), not 24, so a one-day suggestion that lands
        // somewhat short of exactly 24 hours from now still passes.
        assertTrue(chosen > System.currentTimeMillis() + 23 * 3600 * 1000L);
        // the list learns the snooze time of the message it shows
        assertEquals(Long.valueOf(chosen), ConversationSelectionSet.sIdToSnoozeTimeHashMap.get(mMail.id));
    }

    @Test
    public void changingTheZoneKeepsAnAllowedPastTime() {
        EmailDateTimePickerLayout picker =
                new EmailDateTimePickerLayout(RuntimeEnvironment.getApplication());
        // One day before now, which is only accepted because past times are enabled on the next
        // line.
        long past = System.currentTimeMillis() - 24 * 3600 * 1000L;
        picker.setSetPastTimeEnabled(true);
        picker.setInitialDate(past);
        // Switching to a zone far from the default must leave the epoch milliseconds unchanged:
        // the instant set earlier is what the assertion expects back.
        picker.onTimeZoneSet(new TimeZoneInfo(TimeZone.getTimeZone("Asia/Tokyo")));
        assertEquals(past, picker.getSelectedCalendar().getTimeInMillis());
    }
}
