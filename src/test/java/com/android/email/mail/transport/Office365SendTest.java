package com.android.email.mail.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;

import com.android.email.mail.internet.AuthenticationCache;
import com.android.email.service.EmailServiceStub;
import com.android.email.service.GmailTestAccount;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Mailbox;
import com.calvovik.android.auth.TestBackend;
import com.calvovik.android.data.network.NetworkUtil;
import com.calvovik.backend.BackendStandIn;
import com.google.gson.JsonObject;
import com.microsoft.office365.standin.Office365StandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/** J9 send side, Office 365: the outbox is sent through me/sendmail. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class Office365SendTest {
    private Context mContext;
    private Office365StandIn mOffice;
    private Account mAccount;
    private Mailbox mOutbox;

    @Before
    public void setUp() throws Exception {
        mContext = GmailTestAccount.setUpProvider();
        mOffice = new Office365StandIn("token-365");
        mOffice.trustThisServer();
        // A static field, so it stays set across tests; each setUp sets it again, and the second
        // test changes it for itself.
        RIQOfficeSender.API_BASE_URL = mOffice.getApiBaseUrl();
        mAccount = GmailTestAccount.create(mContext, "office_api", "riqoffice",
                mOffice.getAddress(), "token-365");
        mOutbox = GmailTestAccount.mailbox(mContext, mAccount, Mailbox.TYPE_OUTBOX, "OUTBOX");
    }

    @After
    public void tearDown() {
        mOffice.stop();
        AuthenticationCache.getInstance().reset();
    }

    @Test
    public void outboxMessageIsSent() throws Exception {
        // A display-name address; the assertions expect only the bare address in ToRecipients.
        EmailContent.Message message = outboxMessage("Ann <ann@example.com>");
        message.mText = "Signed copy follows";
        message.save(mContext);

        EmailServiceStub.sendMailImpl(mContext, mAccount.mId);

        List<JsonObject> sent = mOffice.getSent();
        assertEquals(1, sent.size());
        assertEquals("Contract", sent.get(0).get("Subject").getAsString());
        assertEquals("ann@example.com", sent.get(0).getAsJsonArray("ToRecipients").get(0)
                .getAsJsonObject().getAsJsonObject("EmailAddress").get("Address").getAsString());
        // After a successful send, no message may be left in the outbox mailbox.
        try (Cursor c = mContext.getContentResolver().query(EmailContent.Message.CONTENT_URI,
                EmailContent.ID_PROJECTION, "mailboxKey=?",
                new String[] {Long.toString(mOutbox.mId)}, null)) {
            assertEquals(0, c.getCount());
        }
    }

    @Test
    public void trackedMessageThatIsNotSentIsNotRecordedAsSent() throws Exception {
        // Records what the app reports to the backend; the finally block stops it and clears
        // NetworkUtil's listener.
        BackendStandIn backend = TestBackend.start(mContext);
        try {
            TestBackend.useTokenOf(mContext, "ann@example.test");
            EmailContent.Message message = outboxMessage("ann@example.com");
            message.mHtml = "<p>Signed copy follows</p>";
            message.mFlags = 0x400000; // tracking on, as compose sets it
            message.save(mContext);
            RIQOfficeSender.API_BASE_URL = "https://127.0.0.1:1/api/beta"; // nothing answers: the send fails

            EmailServiceStub.sendMailImpl(mContext, mAccount.mId);

            // One tracking token is recorded although the send failed, but no track is.
            assertEquals(1, backend.records("ann@example.test", "trackingTokens").size());
            assertTrue(backend.records("ann@example.test", "tracks").isEmpty());
        } finally {
            NetworkUtil.setListener(null);
            backend.stop();
        }
    }

    /** A message "Contract" from me in the outbox, not saved yet. */
    private EmailContent.Message outboxMessage(String to) {
        // Body fields are left unset here; each test sets them before saving.
        EmailContent.Message message = new EmailContent.Message();
        message.mAccountKey = mAccount.mId;
        message.mMailboxKey = mOutbox.mId;
        message.mFrom = "me@example.com";
        message.mTo = to;
        message.mSubject = "Contract";
        return message;
    }
}
