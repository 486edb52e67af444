/*
 * Drives the mail list's search and a folder refresh against a GmailStandIn server, checking that
 * the right sync is requested and that its results reach the provider and the screen. setUp gives
 * every test an account holding an INBOX and a Label_7 label, with one inbox message, and tearDown
 * stops the server. The list and the provider only request a sync, which Robolectric's
 * ShadowContentResolver records. requestedSync reads the extras of that request and runs
 * PopImapSyncAdapterService.performSync with them, so the test runs exactly the sync the app asked
 * for. idle drains the main looper so loaders and posted UI work finish before the assertions.
 */
package com.android.email.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.android.email.mail.internet.AuthenticationCache;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Mailbox;
import com.android.mail.browse.ConversationCursor;
import com.calvovik.android.R;
import com.calvovik.android.auth.TestBackend;
import com.calvovik.android.crm.MainActivity;
import com.calvovik.android.start.DeviceSearchManagerShadow;
import com.googleapis.standin.GmailStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;

import java.time.Duration;

/** J8: a search from the list finds mail the server holds; the sync honours the mailbox it names. */
@RunWith(RobolectricTestRunner.class)
public class MailSearchTest {
    /**
     * requestedSync looks up the recorded sync request under this account, so its address and type
     * have to be the ones the provider requests syncs for.
     */
    private static final android.accounts.Account AM_ACCOUNT =
            new android.accounts.Account(GmailTestAccount.EMAIL, "com.calvovik.android.gmail");
    private Context mContext;
    private GmailStandIn mGmail;
    private com.android.emailcommon.provider.Account mAccount;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        AuthenticationCache.getInstance().reset();
        // The server accepts token-1, the same token the account is created with below.
        mGmail = new GmailStandIn("token-1");
        mGmail.trustThisServer();
        mGmail.addLabel("INBOX", "INBOX");
        // Label_7 is the server id the tests use for the folder shown as Customers.
        mGmail.addLabel("Label_7", "Customers");
        mAccount = GmailTestAccount.create(mContext, mGmail, "token-1");
        // This inbox message exists in every test; in the suggestion test it is the only mail, so
        // its sender is the only suggestion.
        mGmail.addMessage(null, "Ann <ann@example.com>", GmailTestAccount.EMAIL, "Lunch", "At noon",
                1_700_000_000_000L, "INBOX");
    }

    @After
    public void tearDown() {
        mGmail.stop();
        AuthenticationCache.getInstance().reset();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the sync that the mail provider last asked for. */
    private SyncResult requestedSync() {
        // ShadowContentResolver keeps the last sync request per account and authority; its
        // syncExtras carry what the provider asked for, a server search or a single folder in the
        // tests below.
        Bundle extras = ShadowContentResolver.getStatus(AM_ACCOUNT, EmailContent.AUTHORITY).syncExtras;
        SyncResult result = new SyncResult();
        // performSync runs on the test thread and fills result, so the sync has finished when this
        // returns.
        PopImapSyncAdapterService.performSync(mContext, AM_ACCOUNT, extras, result);
        return result;
    }

    @Test
    public void searchFromTheListShowsTheServersHits() {
        // The match is filed only under Label_7 and has an older time stamp than the inbox
        // message.
        mGmail.addMessage(null, "Bob <bob@example.com>", GmailTestAccount.EMAIL, "Invoice 42",
                "Due in May", 1_600_000_000_000L, "Label_7");
        GmailTestAccount.sync(mContext);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();

        activity.onSearchPressed();
        SearchView search = activity.findViewById(R.id.toolbar_search_view);
        search.setQuery("invoice", true);
        idle();
        // Right after the query is submitted the list is empty; the server's hits arrive only once
        // the requested sync below runs.
        assertEquals(0, activity.getConversationListCursor().getCount());

        SyncResult result = requestedSync();
        // Robolectric does not pass the provider's change of the parent uri on to the list's
        // uri, so the list is loaded again the way the same search would load it.
        search.setQuery("invoice", true);
        idle();

        // The search sync must end with no I/O or authentication error.
        assertEquals(0, result.stats.numIoExceptions + result.stats.numAuthExceptions);
        ConversationCursor list = activity.getConversationListCursor();
        // Exactly one hit, because the inbox message does not contain the query.
        assertEquals(1, list.getCount());
        list.moveToFirst();
        assertEquals("Invoice 42", list.getConversation().subject);
    }

    /** Searches from the list, runs the server search it asks for, and loads the list again. */
    private void searchOnTheServer(MainActivity activity, String query) {
        // Same submit, sync, submit-again order as the first test; the sync result is not checked
        // here.
        SearchView search = activity.findViewById(R.id.toolbar_search_view);
        search.setQuery(query, true);
        idle();
        requestedSync();
        search.setQuery(query, true);
        idle();
    }

    /** J8: the list's search header counts the hits, in words right for one hit and for several. */
    @Test
    public void searchHeaderCountsTheHits() {
        mGmail.addMessage(null, "Bob <bob@example.com>", GmailTestAccount.EMAIL, "Invoice 42",
                "Due in May", 1_600_000_000_000L, "Label_7");
        // Three quotes with time stamps one millisecond apart, so the query quote has three hits.
        for (int i = 1; i <= 3; i++) {
            mGmail.addMessage(null, "Cy <cy@example.com>", GmailTestAccount.EMAIL, "Quote " + i,
                    "Prices", 1_600_000_000_000L + i, "Label_7");
        }
        GmailTestAccount.sync(mContext);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        activity.onSearchPressed();

        searchOnTheServer(activity, "invoice");
        // The header text for a single hit.
        assertEquals("Results: 1", ((TextView) activity.findViewById(R.id.search_result_count_view)).getText().toString());
        searchOnTheServer(activity, "quote");
        // Three hits, not four: the second search's count replaces the first one's instead of
        // adding to it.
        assertEquals("Results: 3", ((TextView) activity.findViewById(R.id.search_result_count_view)).getText().toString());
    }

    /**
     * DeviceSearchManagerShadow replaces the platform's search manager for this test only.
     */
    @Test
    @Config(shadows = DeviceSearchManagerShadow.class)
    public void typingInTheSearchBoxListsTheSendersAsSuggestions() throws Exception {
        GmailTestAccount.sync(mContext);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The window manager tells the window it is shown, as on a device (the suggestions wait for it).
        activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        // Advances the main looper by one second of virtual time so that tasks posted with a delay
        // also run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        activity.onSearchPressed();
        SearchView search = activity.findViewById(R.id.toolbar_search_view);
        // With false the text is typed without being submitted, so only suggestions are asked for,
        // not a search.
        search.setQuery("ann", false);
        // Suggestions load asynchronously; waitFor polls until the adapter exists and holds
        // exactly one row, the sender of the inbox message.
        TestBackend.waitFor(() -> search.getSuggestionsAdapter() != null
                && search.getSuggestionsAdapter().getCount() == 1);
        Cursor suggestion = search.getSuggestionsAdapter().getCursor();
        suggestion.moveToFirst();
        // The first suggestion line holds the sender's display name, not the address.
        assertEquals("Ann", suggestion.getString(suggestion.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
    }

    @Test
    public void refreshOfAFolderSyncsThatFolder() {
        GmailTestAccount.sync(mContext);
        // Looked up by its server path, after the first sync has created it.
        Mailbox customers = Mailbox.getMailboxForPath(mContext, mAccount.mId, "Label_7");
        // Added after the first sync, so only a later sync of this folder can bring it down.
        mGmail.addMessage(null, "Bob <bob@example.com>", GmailTestAccount.EMAIL, "Renewal", "Hi",
                1_700_000_100_000L, "Label_7");

        // Querying the uirefresh path with the mailbox id makes the provider request a sync for
        // that mailbox, which requestedSync then runs; the returned cursor is not used.
        mContext.getContentResolver().query(EmailContent.CONTENT_URI.buildUpon()
                .appendPath("uirefresh").appendPath(String.valueOf(customers.mId)).build(),
                null, null, null, null);
        requestedSync();

        // The subquery through MessageMailbox checks that the message is filed in that mailbox,
        // not merely that it exists.
        try (Cursor c = mContext.getContentResolver().query(EmailContent.Message.CONTENT_URI,
                EmailContent.ID_PROJECTION, "subject=? AND _id IN (SELECT messageKey FROM "
                        + "MessageMailbox WHERE mailboxKey=?)",
                new String[]{"Renewal", String.valueOf(customers.mId)}, null)) {
            assertEquals(1, c.getCount());
        }
    }
}
