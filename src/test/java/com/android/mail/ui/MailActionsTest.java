/*
 * Checks that actions taken from the conversation list reach the mail server on the next sync.
 * Each test seeds a GmailStandIn or Office365StandIn server with messages and creates an account
 * for it through GmailTestAccount. It then syncs, opens MainActivity, runs one action per message
 * through act(), syncs again and reads the server's state for each message. AuthenticationCache is
 * reset before and after every test, so nothing it holds from one test is seen by the next.
 */
package com.android.mail.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Context;
import android.content.SyncResult;
import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.android.email.mail.internet.AuthenticationCache;
import com.android.email.service.GmailTestAccount;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.Mailbox;
import com.android.mail.browse.ConversationCursor;
import com.calvovik.android.R;
import com.calvovik.android.crm.MainActivity;
import com.googleapis.standin.GmailStandIn;
import com.microsoft.office365.standin.Office365StandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * J6: the list's mail actions reach the server at the next sync: Gmail's labels (archive, star,
 * read, move, spam, mute, trash), Office 365's read and flag (PATCH) and folders (move, trash).
 */
@RunWith(RobolectricTestRunner.class)
public class MailActionsTest {
    private Context mContext;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        AuthenticationCache.getInstance().reset();
    }

    @After
    public void tearDown() {
        AuthenticationCache.getInstance().reset();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The mail sync of the account (Gmail or Office 365 alike: it is found by its address). */
    private void sync() {
        // Fails the test on any I/O or authentication error the sync counted. Other error counts
        // in the stats are not checked.
        SyncResult result = GmailTestAccount.sync(mContext);
        assertEquals(0, result.stats.numIoExceptions + result.stats.numAuthExceptions);
    }

    /**
     * Selects the conversation in the list and runs the action of its menu; a move goes to the
     * folder of that name in the dialog the action shows.
     */
    private static void act(MainActivity activity, String subject, int action, String folder) {
        ConversationCursor cursor = activity.getConversationListCursor();
        // The selection is cleared first so that an earlier call's selection cannot add a second
        // conversation. The assert then requires exactly one subject match, so a duplicate or
        // missing subject fails here.
        activity.getSelectedSet().clear();
        for (boolean more = cursor.moveToFirst(); more; more = cursor.moveToNext()) {
            if (subject.equals(cursor.getConversation().subject)) {
                activity.getSelectedSet().toggle(cursor.getConversation());
            }
        }
        assertEquals(subject, 1, activity.getSelectedSet().size());
        ((RIQConversationListFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("tag-conversation-list")).performMessageAction(action);
        // Idling lets the action's effect appear before the next step; for a move, that effect is
        // the folder dialog.
        idle();
        if (folder != null) {
            DialogFragment dialog = null;
            // The last FolderSelectionDialog among the activity's fragments is used. If there is
            // none, dialog stays null and the next line throws.
            for (android.app.Fragment f : activity.getFragmentManager().getFragments()) {
                dialog = f instanceof FolderSelectionDialog ? (DialogFragment) f : dialog;
            }
            ListView folders = ((AlertDialog) dialog.getDialog()).getListView();
            int position = -1;
            // Only FolderRow items count. If several rows have the name, the last one is used; if
            // none does, position stays -1.
            for (int i = 0; i < folders.getAdapter().getCount(); i++) {
                Object row = folders.getAdapter().getItem(i);
                if (row instanceof FolderSelectorAdapter.FolderRow
                        && folder.equals(((FolderSelectorAdapter.FolderRow) row).getFolder().name)) {
                    position = i;
                }
            }
            folders.performItemClick(null, position, position);
            idle();
        }
        // Pushes the pending action through now rather than waiting for the undo bar, so the next
        // sync sends it to the server.
        activity.getConversationListCursor().commitPending();
        idle();
    }

    @Test
    public void gmailActionsChangeTheMessagesLabels() throws Exception {
        GmailStandIn gmail = GmailTestAccount.startGmail();
        try {
            // Adds the system labels the actions rely on, each with its id equal to its name.
            for (String label : new String[] {"TRASH", "SPAM", "STARRED"}) {
                gmail.addLabel(label, label);
            }
            // This user label's id differs from its name: the move picks Customers by name in the
            // dialog, while the final check looks for Label_7 on the message.
            gmail.addLabel("Label_7", "Customers");
            String[] subjects = {"Archive me", "Star me", "Read me", "Move me", "Spam me", "Mute me", "Trash me"};
            GmailStandIn.Mail[] mails = new GmailStandIn.Mail[subjects.length];
            for (int i = 0; i < subjects.length; i++) {
                // Every message starts with the INBOX and UNREAD labels, so each action has a
                // label to add or remove.
                mails[i] = gmail.addMessage(null, "Bob <bob@example.com>", GmailTestAccount.EMAIL,
                        subjects[i], "Hi", 1_700_000_000_000L + i, "INBOX", "UNREAD");
            }
            GmailTestAccount.create(mContext, gmail, "token-1");
            sync();
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            idle();
            assertEquals(subjects.length, activity.getConversationListCursor().getCount());

            act(activity, "Archive me", R.id.archive, null);
            act(activity, "Star me", R.id.star, null);
            act(activity, "Read me", R.id.read, null);
            act(activity, "Move me", R.id.move_to, "Customers");
            act(activity, "Spam me", R.id.report_spam, null);
            act(activity, "Mute me", R.id.mute, null);
            act(activity, "Trash me", R.id.delete, null);
            sync();

            // Archive, move, spam and mute are all checked by the INBOX label going away. Move and
            // spam must also add their target label.
            assertFalse(gmail.getMessage(mails[0].id).labelIds.contains("INBOX"));
            assertTrue(gmail.getMessage(mails[1].id).labelIds.contains("STARRED"));
            assertFalse(gmail.getMessage(mails[2].id).labelIds.contains("UNREAD"));
            assertTrue(gmail.getMessage(mails[3].id).labelIds.contains("Label_7"));
            assertFalse(gmail.getMessage(mails[3].id).labelIds.contains("INBOX"));
            assertTrue(gmail.getMessage(mails[4].id).labelIds.contains("SPAM"));
            assertFalse(gmail.getMessage(mails[4].id).labelIds.contains("INBOX"));
            assertFalse(gmail.getMessage(mails[5].id).labelIds.contains("INBOX"));
            // Into the trash, not deleted for good.
            assertNotNull(gmail.getMessage(mails[6].id));
            assertTrue(gmail.getMessage(mails[6].id).labelIds.contains("TRASH"));
        } finally {
            // stop() runs in finally, so the server is stopped even when an assert or the sync
            // fails.
            gmail.stop();
        }
    }

    @Test
    public void office365ActionsPatchAndMoveTheMessages() throws Exception {
        Office365StandIn office = new Office365StandIn("token-365");
        try {
            office.trustThisServer();
            // The third argument is inbox and deleteditems for the two system folders and null for
            // the user folder Customers. The final asserts expect a trash to land in fld-deleted
            // and a move in fld-customers.
            office.addFolder("fld-inbox", "Inbox", "inbox");
            office.addFolder("fld-deleted", "Deleted Items", "deleteditems");
            office.addFolder("fld-customers", "Customers", null);
            Office365StandIn.Mail read = office.addMessage("fld-inbox", null, "bob@example.com",
                    GmailTestAccount.EMAIL, "Read me", "<p>Hi</p>", 1_700_000_000_000L);
            Office365StandIn.Mail star = office.addMessage("fld-inbox", null, "bob@example.com",
                    GmailTestAccount.EMAIL, "Flag me", "<p>Hi</p>", 1_700_000_001_000L);
            Office365StandIn.Mail move = office.addMessage("fld-inbox", null, "bob@example.com",
                    GmailTestAccount.EMAIL, "Move me", "<p>Hi</p>", 1_700_000_002_000L);
            Office365StandIn.Mail trash = office.addMessage("fld-inbox", null, "bob@example.com",
                    GmailTestAccount.EMAIL, "Trash me", "<p>Hi</p>", 1_700_000_003_000L);
            // Unlike the Gmail test, the account and its INBOX mailbox are created in two separate
            // steps. The account points at this server's address and uses the same token the
            // server was built with.
            Account account = GmailTestAccount.create(mContext, "office_api", null,
                    office.getAddress(), "token-365");
            GmailTestAccount.mailbox(mContext, account, Mailbox.TYPE_INBOX, "INBOX");
            sync();
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            idle();
            // All four messages were added to fld-inbox, so the first sync must list all four.
            assertEquals(4, activity.getConversationListCursor().getCount());

            act(activity, "Read me", R.id.read, null);
            act(activity, "Flag me", R.id.star, null);
            act(activity, "Move me", R.id.move_to, "Customers");
            act(activity, "Trash me", R.id.delete, null);
            sync();

            // The Mail objects returned when the messages were added are read after the sync, so
            // these asserts see the server's own state. The star action must show up as flagged,
            // and a trash must show up as a move to the deleted folder.
            assertTrue(read.isRead);
            assertTrue(star.flagged);
            assertEquals("fld-customers", move.folderId);
            assertEquals("fld-deleted", trash.folderId);
        } finally {
            office.stop();
        }
    }
}
