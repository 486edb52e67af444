/*
 * Feeds FcmListenerService.onMessageReceived hand-built data maps and checks, through
 * Robolectric's notification shadow, how many notifications it posts and which intent each opens,
 * dismisses or mutes. setUp starts a backend with TestBackend, adds a device account of the app's
 * type and clears feed notifications before setting up the service. Without that account pushes
 * are dropped, as the last test shows. Dismiss and mute intents are taken from the posted
 * notification and handed to NotificationBroadcastReceiver directly, as the system would. Mail and
 * calendar pushes are checked by the sync requests recorded in ShadowContentResolver against the
 * mail account tied to a data source.
 */
package com.calvovik.android.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.CalendarContract;
import android.content.Intent;
import android.os.Looper;

import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.HostAuth;
import com.android.emailcommon.provider.Mailbox;
import com.android.mail.providers.MailAppProvider;
import com.android.mail.providers.UIProvider;
import com.calvovik.android.auth.TestBackend;
import com.calvovik.android.data.providers.DataSources;
import com.calvovik.backend.BackendStandIn;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** J37: each push type the listener handles, and where its notification leads. */
@RunWith(RobolectricTestRunner.class)
public class FcmListenerServiceTest {

    private BackendStandIn mBackend;
    private Context mContext;
    private NotificationManager mNotificationManager;
    private FcmListenerService mService;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        mBackend = TestBackend.start(mContext);
        // pushesWhileSignedOutOrWithoutATypeAreDropped removes this same account to show that
        // pushes are ignored once it is gone.
        shadowOf(AccountManager.get(mContext)).addAccount(new Account("ann@example.test", "com.calvovik.android"));
        mNotificationManager = mContext.getSystemService(NotificationManager.class);
        // Clears any feed notification set before the service is set up, since the first tests
        // rely on a single member push producing a notification of its own.
        FcmListenerService.deleteFeedNotifications(mContext);
        mService = Robolectric.setupService(FcmListenerService.class);
    }

    @After
    public void tearDown() throws Exception {
        mBackend.stop();
        TestBackend.forgetAccountManager();
    }

    private void push(String... keysAndValues) {
        Map<String, String> data = new HashMap<>();
        // Arguments are read in pairs as key then value; an odd count makes the last key read past
        // the array end and throws.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        mService.onMessageReceived(new RemoteMessage.Builder("sender@fcm.test").setData(data).build());
        // Idling runs whatever the service posted to the main looper, so the notifications exist
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Notification> notifications() {
        return shadowOf(mNotificationManager).getAllNotifications();
    }

    private static Intent contentIntent(Notification notification) {
        // The shadow's saved intent is the Intent the PendingIntent would fire when the
        // notification is tapped.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void listMemberPushOpensTheMemberAndASecondOneTheFeed() {
        push("dst_type", "memberstream", "dst_notif_id", "n1", "dst_listid", "L1", "dst_memberid", "M1",
                "dst_author_name", "Bob Stone", "subject", "Deal", "msg", "Signed");

        assertEquals(1, notifications().size());
        Intent open = contentIntent(notifications().get(0));
        assertEquals("extra_fragment_entity_list_member", open.getStringExtra("extra_fragment"));
        assertEquals("M1", open.getBundleExtra("extra_fragment_arguments").getString("member_id"));

        push("dst_type", "memberstream", "dst_notif_id", "n2", "dst_listid", "L1", "dst_memberid", "M2",
                "event_key", "E2", "dst_author_name", "Cy Moss", "msg", "Called");

        // The second member push does not add a notification: the one shown now opens the feed
        // with arg_show_newest set instead of a single member.
        assertEquals(1, notifications().size());
        open = contentIntent(notifications().get(0));
        assertEquals("extra_fragment_feed", open.getStringExtra("extra_fragment"));
        assertTrue(open.getBundleExtra("extra_fragment_arguments").getBoolean("arg_show_newest"));
    }

    @Test
    public void dismissingTheFeedNotificationStartsANewSet() {
        push("dst_type", "memberstream", "dst_notif_id", "n1", "dst_memberid", "M1", "msg", "one");
        Intent dismiss = shadowOf(notifications().get(0).deleteIntent).getSavedIntent();
        // Dismissing goes through the receiver with the notification's own delete intent, which
        // ends the current set, so the next push below is again treated as a first one.
        new NotificationBroadcastReceiver().onReceive(mContext, dismiss);

        push("dst_type", "memberstream", "dst_notif_id", "n2", "dst_memberid", "M2", "event_key", "E2", "msg", "two");

        Intent open = contentIntent(notifications().get(0));
        // As the first push of a new set, and carrying an event_key, it opens that member event
        // rather than the feed; in the first test a push with event_key still led to the feed
        // because it was the second of its set.
        assertEquals("extra_fragment_entity_list_member_event", open.getStringExtra("extra_fragment"));
        assertEquals("E2", open.getBundleExtra("extra_fragment_arguments").getString("event_key"));
    }

    @Test
    public void readReceiptOpensTheInboxAndMuteRemovesIt() {
        push("dst_type", "email_tracking", "dst_pixelid", "px9", "subject", "Proposal", "msg", "opened");

        Notification receipt = notifications().get(0);
        assertEquals("extra_fragment_email_inbox", contentIntent(receipt).getStringExtra("extra_fragment"));
        // The first action of the read receipt carries the mute intent, which is delivered to the
        // receiver directly.
        Intent mute = shadowOf(receipt.actions[0].actionIntent).getSavedIntent();
        new NotificationBroadcastReceiver().onReceive(mContext, mute);
        // idleFor also moves the looper clock 300 ms ahead, so tasks posted with a delay of up to
        // that long run as well, which a plain idle would not do.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        assertEquals(0, notifications().size());
    }

    @Test
    public void phoneCallPushDialsTheNumber() {
        push("dst_type", "phonecall", "dst_phonenumber", "+15550100");

        Intent dial = contentIntent(notifications().get(0));
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel", dial.getData().getScheme());
        // The number reaches the tel URI unchanged, leading plus sign included.
        assertEquals("+15550100", dial.getData().getSchemeSpecificPart());
    }

    @Test
    public void mailAndCalendarPushesSyncTheMailAccountOfTheirDataSource() throws Exception {
        ContentValues source = new ContentValues();
        source.put("riq_id", "ds1");
        source.put("display_name", "Ann's mail");
        source.put("email", "ann@example.test");
        source.put("status", "ACTIVE");
        // The data source ds1 links the pushes below to the mail account through the email address
        // both share.
        mContext.getContentResolver().insert(DataSources.CONTENT_URI, source);
        com.android.emailcommon.provider.Account mail = new com.android.emailcommon.provider.Account();
        mail.mDisplayName = "Ann";
        mail.mEmailAddress = "ann@example.test";
        mail.getOrCreateHostAuthRecv(mContext).setConnection("imap", "localhost", 993, HostAuth.FLAG_SSL, null);
        mail.save(mContext);
        Mailbox inbox = new Mailbox(); // a synced account has its folders
        inbox.mDisplayName = "Inbox";
        inbox.mServerId = "INBOX";
        inbox.mAccountKey = mail.mId;
        inbox.mType = Mailbox.TYPE_INBOX;
        inbox.save(mContext);
        android.accounts.Account device;
        // The first UI account is read back to get the android.accounts.Account that sync requests
        // are recorded against.
        try (Cursor c = mContext.getContentResolver().query(MailAppProvider.getAccountsUri(),
                UIProvider.ACCOUNTS_PROJECTION, null, null, null)) {
            c.moveToFirst();
            device = com.android.mail.providers.Account.FACTORY.createFromCursor(c).getAccountManagerAccount();
        }

        push("dst_type", "email", "dst_dsId", "ds1");
        push("dst_type", "calevent", "dst_dsId", "ds1");

        // Sync requests may be recorded after the pushes return, so the test polls until both
        // authorities have a status for the account.
        TestBackend.waitFor(() -> ShadowContentResolver.getStatus(device, EmailContent.AUTHORITY) != null
                && ShadowContentResolver.getStatus(device, CalendarContract.AUTHORITY) != null);
        // Only the calendar sync is asserted to have been requested as manual.
        assertTrue(ShadowContentResolver.getStatus(device, CalendarContract.AUTHORITY).syncExtras
                .getBoolean(ContentResolver.SYNC_EXTRAS_MANUAL));
    }

    @Test
    public void pushesWhileSignedOutOrWithoutATypeAreDropped() {
        // The first push has no dst_type, and the second arrives after the device account is
        // removed; neither may post a notification.
        push("subject", "no type");
        AccountManager.get(mContext).removeAccountExplicitly(new Account("ann@example.test", "com.calvovik.android"));
        push("dst_type", "phonecall", "dst_phonenumber", "+15550100");

        assertEquals(0, notifications().size());
    }
}
