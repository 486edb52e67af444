/*
 * Robolectric tests of Exchange operations against an ExchangeStandIn server on a local port. They
 * cover drafts created and sent through EWS, free/busy through EasAvailability and
 * ExchangeCalendarBusyRequest, a folder search, and invite conflicts and responses through
 * ExchangeCalendarConflictRequest. setUp registers EmailProvider, starts the server with mailboxes
 * for ann and bob, and saves ann's account pointing at it. Tests that need other credentials call
 * saveAccount again and replace mAccount. Calendar times are built from DAY_START plus whole
 * hours.
 */
package com.android.exchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentUris;
import android.content.Context;

import com.android.email.provider.EmailProvider;
import com.android.emailcommon.dto.CalendarBusyResponse;
import com.android.emailcommon.dto.EventConflictDTO;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.HostAuth;
import com.android.emailcommon.provider.Mailbox;
import com.android.exchange.eas.EasAvailability;
import com.android.exchange.ews.EwsCreateItem;
import com.android.exchange.ews.EwsFolderSearch;
import com.android.exchange.ews.EwsSendItem;
import com.android.exchange.ews.ExchangeEvent;
import com.android.exchange.provider.ExchangeCalendarBusyRequest;
import com.android.exchange.provider.ExchangeCalendarConflictRequest;
import com.android.exchange.service.ExchangeOperation;
import com.microsoft.exchange.ExchangeStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** J9 (EWS create and send), J21 (free/busy through EasAvailability), J15 (invite conflicts). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ExchangeOperationsTest {
    /**
     * One hour in milliseconds.
     */
    private static final long HOUR = 3600_000L;
    /**
     * Rounds 1_797_000_000_000 down to a whole day of 86_400_000 ms: the remainder is 52_800_000,
     * so DAY_START is 1_796_947_200_000, a midnight UTC.
     */
    private static final long DAY_START = 1_797_000_000_000L - 1_797_000_000_000L % (24 * HOUR);

    private Context mContext;
    private EmailProvider mProvider;
    private ExchangeStandIn mServer;
    private Account mAccount;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        // Registers the provider under EmailContent.AUTHORITY, so the account, mailbox and message
        // saves below reach it.
        mProvider = Robolectric.setupContentProvider(EmailProvider.class, EmailContent.AUTHORITY);
        // Started on port 0; saveAccount reads the port in use with getPort().
        mServer = new ExchangeStandIn().start(0);
        // Login, password and address for each server mailbox.
        mServer.addMailbox("ann", "secret", "ann@corp.test");
        mServer.addMailbox("bob", "pw2", "bob@corp.test");
        mAccount = saveAccount("ann", "secret");
    }

    @After
    public void tearDown() {
        mServer.stop();
        mProvider.shutdown();
    }

    /**
     * Each call saves a new account row; earlier rows stay, and the tests simply stop using them.
     */
    private Account saveAccount(String login, String password) {
        Account account = new Account();
        account.setEmailAddress(login + "@corp.test");
        HostAuth recv = account.getOrCreateHostAuthRecv(mContext);
        recv.setConnection("eas", "127.0.0.1", mServer.getPort(), HostAuth.FLAG_NONE, null);
        recv.setLogin(login, password);
        account.save(mContext);
        return account;
    }

    /**
     * Makes a fresh OUTBOX mailbox for mAccount on each call and saves one message from ann to bob
     * in it, stamped DAY_START.
     */
    private EmailContent.Message saveOutgoing() {
        Mailbox outbox = new Mailbox();
        outbox.mAccountKey = mAccount.mId;
        outbox.mType = Mailbox.TYPE_OUTBOX;
        outbox.mServerId = outbox.mDisplayName = "OUTBOX";
        outbox.save(mContext);
        EmailContent.Message m = new EmailContent.Message();
        m.mAccountKey = mAccount.mId;
        m.mMailboxKey = outbox.mId;
        m.mSubject = "Proposal";
        m.mFrom = "ann@corp.test";
        m.mTo = "bob@corp.test";
        m.mTimeStamp = DAY_START;
        m.mText = "See the attached figures";
        m.save(mContext);
        return m;
    }

    @Test
    public void createsDraftOnServerThenSendsItAndDropsLocalCopy() {
        EmailContent.Message message = saveOutgoing();
        EwsCreateItem create = new EwsCreateItem(mContext, mAccount, message);
        // 1 is the result performOperation gives on success here.
        assertEquals(1, create.performOperation());
        List<ExchangeStandIn.Item> drafts = mServer.getItems("ann@corp.test", "drafts");
        assertEquals(1, drafts.size());
        assertEquals(drafts.get(0).id, create.getDraftItemId());
        // The draft's stored MIME is decoded as UTF-8 so its headers can be checked.
        String mime = new String(drafts.get(0).mime, StandardCharsets.UTF_8);
        assertTrue(mime, mime.contains("Subject: Proposal") && mime.contains("To: bob@corp.test"));

        // Sends the draft by the item id and change key the create step returned.
        assertEquals(1, new EwsSendItem(mContext, mAccount, create.getDraftItemId(),
                create.getChangeKey(), message).performOperation());
        assertEquals(1, mServer.getItems("ann@corp.test", "sentitems").size());
        assertTrue(mServer.getItems("ann@corp.test", "drafts").isEmpty());
        // After the send succeeds, the local message row is gone.
        assertNull(EmailContent.Message.restoreMessageWithId(mContext, message.mId));
    }

    @Test
    public void sendRejectedByServerKeepsLocalDraft() {
        EmailContent.Message message = saveOutgoing();
        EwsCreateItem create = new EwsCreateItem(mContext, mAccount, message);
        // Only the draft id from this step is needed, so its result is not checked.
        create.performOperation();
        // A stale change key: the server answers 200 with an error class, the draft stays.
        assertEquals(ExchangeOperation.RESULT_OTHER_FAILURE, new EwsSendItem(mContext, mAccount,
                create.getDraftItemId(), "old", message).performOperation());
        // The rejected send leaves the local message in place and nothing in sent items.
        assertNotNull(EmailContent.Message.restoreMessageWithId(mContext, message.mId));
        assertTrue(mServer.getItems("ann@corp.test", "sentitems").isEmpty());
    }

    @Test
    public void freeBusyOfAttendeesComesThroughAvailability() {
        // 09:00 UTC on DAY_START; the query window below runs to 13:00.
        long start = DAY_START + 9 * HOUR;
        // Review, 10:00 to 11:00, is the one busy slot the assertions expect.
        mServer.addCalendarItem("bob@corp.test", "Review", start + HOUR, start + 2 * HOUR, "u1",
                "Busy", "Organizer", false);
        // Dropped, 09:00 to 10:00, has true as its last argument and is missing from the busy
        // times.
        mServer.addCalendarItem("bob@corp.test", "Dropped", start, start + HOUR, "u2",
                "Busy", "Accept", true);
        CalendarBusyResponse busy = new ExchangeCalendarBusyRequest(mContext, mAccount)
                .getBusyTimesFromNetwork(start, start + 4 * HOUR,
                        Arrays.asList("bob@corp.test", "nobody@corp.test"));
        // An address with no mailbox on the server is reported as excluded instead of getting busy
        // times.
        assertEquals(Collections.singletonList("nobody@corp.test"), busy.excludedEmails);
        List<CalendarBusyResponse.CalendarBusyTime> times =
                busy.busyTimeByCalendarId.get("bob@corp.test");
        assertEquals(1, times.size());
        assertEquals(start + HOUR, times.get(0).startMillis);
        assertEquals(start + 2 * HOUR, times.get(0).endMillis);
    }

    @Test
    public void availabilityFailuresGiveNoResult() {
        // Same login with a wrong password, saved as a new account row.
        mAccount = saveAccount("ann", "wrong");
        EasAvailability wrongPassword = new EasAvailability(mContext, mAccount.mId,
                Collections.singletonList("bob@corp.test"), DAY_START, DAY_START + HOUR);
        assertEquals(ExchangeOperation.RESULT_AUTHENTICATION_ERROR, wrongPassword.performOperation());
        // A failed operation leaves getResult null.
        assertNull(wrongPassword.getResult());

        mAccount = saveAccount("ann", "secret");
        // The server now demands provisioning, so even the correct password fails.
        mServer.setRequireProvisioning(true);
        assertEquals(ExchangeOperation.RESULT_PROVISIONING_ERROR, new EasAvailability(mContext,
                mAccount.mId, Collections.singletonList("bob@corp.test"), DAY_START,
                DAY_START + HOUR).performOperation());
        // ExchangeCalendarBusyRequest turns that failure into null, not an empty response.
        assertNull(new ExchangeCalendarBusyRequest(mContext, mAccount).getBusyTimesFromNetwork(
                DAY_START, DAY_START + HOUR, Collections.singletonList("bob@corp.test")));

        // 9999 is an account id with no row in this test's provider.
        assertEquals(ExchangeOperation.RESULT_ACCOUNT_ID_INVALID, new EasAvailability(mContext,
                9999, Collections.singletonList("bob@corp.test"), DAY_START, DAY_START + HOUR)
                .performOperation());
    }

    @Test
    public void folderSearchForDeletedAccountEndsAsInvalidAccount() {
        // Deleting the row makes the account id stale before the search starts.
        mContext.getContentResolver().delete(ContentUris.withAppendedId(Account.CONTENT_URI, mAccount.mId), null, null);
        assertEquals(ExchangeOperation.RESULT_ACCOUNT_ID_INVALID,
                new EwsFolderSearch(mContext, mAccount.mId, "calendar").performOperation());
    }

    @Test
    public void inviteConflictsAndOwnResponseComeFromCalendarSearch() {
        // 14:00 UTC on DAY_START; the invite fills 14:00 to 15:00.
        long start = DAY_START + 14 * HOUR;
        mServer.addCalendarItem("ann@corp.test", "Invite", start, start + HOUR, "invite-uid",
                "Tentative", "Tentative", false);
        // Standup is busy and overlaps the invite's second half, making it the one expected
        // conflict.
        mServer.addCalendarItem("ann@corp.test", "Standup", start + HOUR / 2, start + HOUR,
                "other", "Busy", "Accept", false);
        // Focus overlaps the whole invite but is Free, so it is not a conflict.
        mServer.addCalendarItem("ann@corp.test", "Focus", start, start + HOUR, "free", "Free",
                "Organizer", false);
        // Earlier ends an hour before the invite, so it does not overlap.
        mServer.addCalendarItem("ann@corp.test", "Earlier", start - 2 * HOUR, start - HOUR,
                "earlier", "Busy", "Accept", false);
        ExchangeCalendarConflictRequest request =
                new ExchangeCalendarConflictRequest(mAccount, mContext);

        List<EventConflictDTO> conflicts =
                request.getCalendarConflictFromNetwork(start, start + HOUR, "invite-uid");
        // The invite's own uid is not listed; only Standup comes back, with its uid and subject.
        assertEquals(Collections.singletonList(new EventConflictDTO("other", "Standup")), conflicts);

        // The own response is read from the item with the invite's uid.
        ExchangeEvent event = request.getExchangeEventFromNetwork(start, start + HOUR, "invite-uid");
        assertEquals("Tentative", event.mResponse);
        assertFalse(event.mCancelled);
    }

    @Test
    public void calendarSearchWithBadCredentialsFindsNothing() {
        mAccount = saveAccount("ann", "wrong");
        // With wrong credentials an event still comes back, with a null response.
        ExchangeEvent event = new ExchangeCalendarConflictRequest(mAccount, mContext)
                .getExchangeEventFromNetwork(DAY_START, DAY_START + HOUR, "x");
        assertNull(event.mResponse);
        // Conflicts come back as an empty list, not null.
        assertTrue(new ExchangeCalendarConflictRequest(mAccount, mContext)
                .getCalendarConflictFromNetwork(DAY_START, DAY_START + HOUR, "x").isEmpty());
    }
}
