/*
 * Drives MainActivity against a mail provider that MailTestData seeds with two messages. The tests
 * check that the opened list shows both subjects and that tapping a drawer folder switches to it.
 * They also check that deleting the shown folder sends the screen back to the inbox. Finally, a
 * delete of a selected conversation must first hide it only in the ConversationCursor, must be
 * undoable, and must reach the provider only when commitPending runs. Each step that posts work is
 * followed by idling the main looper, so the assertions see its effect.
 */
package com.android.mail.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Mailbox;
import com.android.mail.adapter.RIQDrawerItem;
import com.android.mail.browse.ConversationCursor;
import com.android.mail.providers.Conversation;
import com.calvovik.android.R;
import com.calvovik.android.crm.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** J6: the main screen lists the inbox the mail provider holds; multi-select delete with undo. */
@RunWith(RobolectricTestRunner.class)
public class InboxTest {
    private Context mContext;
    private MailTestData mData;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        // The two messages have distinct subjects, so the tests can tell the list's two rows apart
        // by subject.
        mData = new MailTestData(mContext);
        mData.addMessage("Quarterly plan", "Bob <bob@example.test>", "Numbers attached", 1000L);
        mData.addMessage("Lunch?", "Cy <cy@example.test>", "At noon", 2000L);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MainActivity open() {
        // setup() takes the activity through create, start and resume. The idle then lets work
        // posted during those steps run before the caller reads the activity.
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    private static void collectSubjects(View view, List<String> out) {
        // Walks the view tree depth first and collects the text of every subject view, whatever
        // row layout the list uses.
        if (view.getId() == R.id.subject && view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectSubjects(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private int messagesInProvider() {
        // Counts message rows straight from the provider, bypassing the list's cursor, so it shows
        // what has really been deleted rather than only hidden.
        try (Cursor c = mContext.getContentResolver().query(EmailContent.Message.CONTENT_URI,
                null, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void opensTheInboxOfTheProvisionedAccount() {
        final MainActivity activity = open();

        assertEquals(ViewMode.CONVERSATION_LIST, activity.getViewMode().getMode());
        assertTrue(activity.getFolder().isInbox());
        assertEquals("ann@example.test", activity.getAccount().getEmailAddress());
        final RecyclerView list = activity.findViewById(R.id.conversation_list_view);
        // The RecyclerView creates its row views only once it is laid out, so it is measured and
        // laid out at a fixed 480 by 800 size before its subject views are collected.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        final List<String> subjects = new ArrayList<>();
        collectSubjects(list, subjects);
        // The collected subjects go into the failure message to show what was actually on screen.
        assertTrue(subjects.toString(), subjects.contains("Quarterly plan"));
        assertTrue(subjects.toString(), subjects.contains("Lunch?"));
    }

    /** Taps the folder of that name in the drawer. */
    private static void tapInDrawer(MainActivity activity, String name) {
        // The drawer fragment is found by its tag. Rows that are not RIQDrawerItem, or that have
        // no mFolder, are skipped.
        final ListView folders = ((RIQFolderListFragment) activity.getFragmentManager()
                .findFragmentByTag("tag-drawer")).getListView();
        for (int i = 0; i < folders.getAdapter().getCount(); i++) {
            final Object item = folders.getAdapter().getItem(i);
            if (item instanceof RIQDrawerItem && ((RIQDrawerItem) item).mFolder != null
                    && name.equals(((RIQDrawerItem) item).mFolder.name)) {
                // Every row whose folder has that name is clicked, not just the first. A name with
                // no match clicks nothing, and the caller's asserts then fail.
                folders.performItemClick(null, i, 0);
            }
        }
        idle();
    }

    /** A folder tapped in the drawer opens its conversations. */
    @Test
    public void aFolderTappedInTheDrawerOpens() {
        // The new Sent mailbox holds one message, so its list must hold exactly one conversation.
        mData.addMailboxWithMessage("Sent", Mailbox.TYPE_SENT, "Minutes");
        final MainActivity activity = open();

        tapInDrawer(activity, "Sent");

        assertEquals("Sent", activity.getFolder().name);
        assertEquals(1, activity.getConversationListCursor().getCount());
    }

    /** When the folder shown goes from the server, the drawer goes back to the inbox, once. */
    @Test
    public void aShownFolderThatGoesLeavesForTheInbox() throws Exception {
        final Mailbox sent = mData.addMailboxWithMessage("Sent", Mailbox.TYPE_SENT, "Minutes");
        final MainActivity activity = open();
        tapInDrawer(activity, "Sent");

        // Deletes the mailbox row of the folder being shown, as happens when that folder goes from
        // the server.
        mContext.getContentResolver().delete(
                ContentUris.withAppendedId(Mailbox.CONTENT_URI, sent.mId), null, null);
        // as a device tells the account's folder lists (Robolectric tells only the exact uri)
        mContext.getContentResolver().notifyChange(Uri.parse(EmailContent.CONTENT_URI
                + "/uiallfolders/" + mData.mAccount.mId), null);
        // The switch back to the inbox happens asynchronously. The loop polls up to 50 times with
        // a 100 ms sleep and an idle each round, about 5 seconds in all, before the final assert.
        for (int i = 0; i < 50 && !activity.getFolder().isInbox(); i++) {
            Thread.sleep(100);
            idle();
        }

        assertTrue(activity.getFolder().isInbox());
    }

    @Test
    public void deletingTheSelectionWaitsForTheUndoBar() {
        final MainActivity activity = open();
        final ConversationCursor cursor = activity.getConversationListCursor();
        assertEquals(2, cursor.getCount());
        // Row 0 is taken as the conversation to delete. Which message it is does not matter, only
        // that one of the two is selected.
        cursor.moveToPosition(0);
        final Conversation first = cursor.getConversation();
        activity.getSelectedSet().toggle(first);
        final RIQConversationListFragment list = (RIQConversationListFragment)
                activity.getSupportFragmentManager().findFragmentByTag("tag-conversation-list");
        assertNotNull(list);

        list.performMessageAction(R.id.delete);
        idle();

        // Out of the list at once, still in the provider until the undo bar goes.
        assertEquals(1, activity.getConversationListCursor().getCount());
        assertTrue(activity.getSelectedSet().isEmpty());
        assertEquals(2, messagesInProvider());

        // undo() restores the hidden row in the cursor. The provider was never touched, so only
        // the cursor's count is checked.
        activity.getConversationListCursor().undo();
        assertEquals(2, activity.getConversationListCursor().getCount());

        // Second round: the same selection and delete, but commitPending forces the pending delete
        // through at once instead of waiting for the undo bar. The provider then drops to one
        // message, and the list stays at one.
        activity.getSelectedSet().toggle(first);
        list.performMessageAction(R.id.delete);
        activity.getConversationListCursor().commitPending();
        idle();
        assertEquals(1, messagesInProvider());
        assertEquals(1, activity.getConversationListCursor().getCount());
    }
}
