/*
 * Tests answering a meeting invite from the conversation list and from the conversation view,
 * against local Gmail and Google Calendar servers, or against a local Exchange server in one test.
 * openWithInvite starts the servers and points the calendar API host at the local calendar. It
 * then stores an account and one or two invites, each linked to a calendar event by its iCalUID,
 * and opens MainActivity. Each test lays out the list or the conversation pager, clicks the
 * invite's RSVP control, and checks the dialog, the card or the status the calendar then holds.
 * Posted work runs only when a test idles the main looper, and views get children only when laid
 * out by hand.
 */
package com.android.mail.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.email.mail.internet.AuthenticationCache;
import com.android.email.mail.store.gmailapi.calendar.GoogleCalendarApi;
import com.android.email.service.GmailApiService;
import com.android.email.service.GmailTestAccount;
import com.android.emailcommon.mail.PackedString;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.HostAuth;
import com.android.emailcommon.provider.Mailbox;
import com.android.mail.browse.ConversationCursor;
import com.calvovik.android.R;
import com.calvovik.android.crm.MainActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.googleapis.standin.GmailStandIn;
import com.googleapis.standin.GoogleCalendarStandIn;
import com.microsoft.exchange.ExchangeStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Instant;
import java.util.Collections;

/** J15: an invite in the list is answered from the list, on the account's calendar. */
@RunWith(RobolectricTestRunner.class)
public class QuickRsvpTest {
    /**
     * Set by openWithInvite along with mCalendar; both stay null in the Exchange test.
     */
    private GmailStandIn mGmail;
    private GoogleCalendarStandIn mCalendar;
    /**
     * Set only by the Exchange test; tearDown uses it to tell which servers to stop.
     */
    private ExchangeStandIn mExchange;

    @After
    public void tearDown() {
        if (mExchange != null) {
            mExchange.stop();
        } else {
            mGmail.stop();
            mCalendar.stop();
        }
        // The authentication cache is a singleton that outlives the test, so it is reset to keep
        // one test's tokens from reaching the next.
        AuthenticationCache.getInstance().reset();
    }

    private static void idle() {
        // Runs the tasks queued on the main looper up to the current time. Loaders, fragment
        // transactions and dialogs advance only through calls like this.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles up to 5 s until the view shows the text, then checks it. */
    private static void waitForText(String text, TextView view) throws Exception {
        // 50 tries of 100 ms give the 5 s bound. Sleeping lets background work finish before
        // idling delivers its results to the main thread.
        for (int i = 0; i < 50 && !text.equals(view.getText().toString()); i++) {
            Thread.sleep(100);
            idle();
        }
        // If the text never matches, the assertion fails and shows the last text seen.
        assertEquals(text, view.getText().toString());
    }

    /** The main screen over an inbox holding an invite to an event of the account's calendar. */
    private MainActivity openWithInvite() throws Exception {
        return openWithInvite(false);
    }

    /** The same; with cancelledToo, an older invite to a cancelled event is in its conversation. */
    private MainActivity openWithInvite(boolean cancelledToo) throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // The same token is given to the Gmail server, the calendar account and the test account,
        // so requests made with the account's token are accepted by both servers.
        mGmail = new GmailStandIn("token-1");
        mCalendar = GoogleCalendarStandIn.start(0);
        // This host is static, so every calendar call from the app now goes to the local server,
        // and it stays set after the test.
        GoogleCalendarApi.sApiHost = mCalendar.getUrl();
        mCalendar.addAccount(GmailTestAccount.EMAIL, "token-1", false);
        // addEvent returns the stored event, whose iCalUID saveInvite copies into the invite. The
        // only attendee is the account itself with no answer yet, which the tests later see turn
        // to accepted.
        final JsonObject event = mCalendar.addEvent(GmailTestAccount.EMAIL, JsonParser.parseString(
                "{\"summary\":\"Demo\",\"start\":{\"dateTime\":\"2030-03-04T10:00:00Z\"},"
                + "\"end\":{\"dateTime\":\"2030-03-04T11:00:00Z\"},\"attendees\":[{\"email\":\""
                + GmailTestAccount.EMAIL + "\",\"self\":true,\"responseStatus\":\"needsAction\"}]}")
                .getAsJsonObject());
        final Account account = GmailTestAccount.create(app, mGmail, "token-1");
        if (cancelledToo) {
            final JsonObject cancelled = mCalendar.addEvent(GmailTestAccount.EMAIL, JsonParser
                    .parseString("{\"summary\":\"Review\",\"status\":\"cancelled\","
                    + "\"start\":{\"dateTime\":\"2030-03-04T10:00:00Z\"},"
                    + "\"end\":{\"dateTime\":\"2030-03-04T11:00:00Z\"}}").getAsJsonObject());
            // The cancelled invite gets the smaller timestamp, so it is the older message of the
            // thread. The card tests expect it at adapter position 1 and the confirmed invite at
            // position 2.
            saveInvite(app, account, cancelled, "Review", 1_699_000_000_000L);
        }
        saveInvite(app, account, event, "Demo", 1_700_000_000_000L);
        // A bind to GmailApiService from the app is answered with the binder of a service instance
        // that Robolectric creates.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GmailApiService.class),
                Robolectric.setupService(GmailApiService.class).onBind(null));
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets the activity's startup loads and bindings deliver before a test looks at its views.
        idle();
        return activity;
    }

    /** An invite from Bob to the event, 10:00 to 11:00 on 2030-03-04, in the inbox's "invites" thread. */
    private static void saveInvite(Application app, Account account, JsonObject event, String title,
            long time) {
        final PackedString.Builder info = new PackedString.Builder();
        // The event's iCalUID is what links this message to that calendar event.
        info.put("UID", event.get("iCalUID").getAsString());
        info.put("ORGMAIL", "bob@example.com");
        info.put("TITLE", title);
        info.put("DTSTART", "2030-03-04T10:00:00.000Z");
        info.put("DTEND", "2030-03-04T11:00:00.000Z");
        final EmailContent.Message invite = new EmailContent.Message();
        invite.mSubject = "Invitation: " + title;
        invite.mFrom = "Bob <bob@example.com>";
        invite.mTimeStamp = time;
        invite.mAccountKey = account.mId;
        // Every invite gets this thread id, so with cancelledToo both invites land in one
        // conversation.
        invite.mThreadId = "invites";
        invite.mMeetingInfo = info.toString();
        invite.mMailboxes = Collections.singleton(
                Mailbox.restoreMailboxOfType(app, account.mId, Mailbox.TYPE_INBOX).mId);
        invite.save(app);
    }

    /** Chooses "going" in the RSVP dialog; gives the attendee's status the calendar then holds. */
    private String acceptInTheDialog(MainActivity activity) throws Exception {
        // The RSVP dialog is the DialogFragment shown under the tag "dialog". The cast fails if
        // the click has not yet shown it.
        final AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("dialog")).getDialog();
        // The negative button is the one this helper takes as "going". The loop below confirms it
        // by reading accepted back from the calendar.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();

        // Reads the first attendee of the first event, the account's own entry, and polls for up
        // to 5 s because the answer is sent off the main thread. The last status read is returned,
        // so a failing assertion shows what the calendar held instead.
        String status = null;
        for (int i = 0; i < 50 && !"accepted".equals(status); i++) {
            Thread.sleep(100);
            idle();
            status = mCalendar.events(GmailTestAccount.EMAIL).get(0).getAsJsonArray("attendees")
                    .get(0).getAsJsonObject().get("responseStatus").getAsString();
        }
        return status;
    }

    @Test
    public void goingFromTheListAcceptsTheEvent() throws Exception {
        final MainActivity activity = openWithInvite();
        final RecyclerView list = activity.findViewById(R.id.conversation_list_view);
        // RecyclerView binds no rows until it is measured and laid out, and nothing lays it out
        // under the test, so the rsvp control could not be found without these calls. 480 by 800
        // px is enough room for the invite's row.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);

        final View rsvp = list.findViewById(R.id.rsvp);
        assertEquals(View.VISIBLE, rsvp.getVisibility());
        rsvp.performClick();
        // Idling lets the click's fragment transaction show the dialog that acceptInTheDialog
        // looks up.
        idle();

        assertEquals("accepted", acceptInTheDialog(activity));
    }

    /** An invite whose description ends in a backslash opens its dialog with that description. */
    @Test
    public void aDescriptionEndingInABackslashIsShownInTheDialog() throws Exception {
        final MainActivity activity = openWithInvite();
        final ContentResolver resolver = activity.getContentResolver();
        final String[] demo = {"Invitation: Demo"};
        final PackedString.Builder info;
        // Reads the invite's packed meeting info through the provider, selected by subject, the
        // same selection the update below uses.
        try (Cursor c = resolver.query(EmailContent.Message.CONTENT_URI, new String[]{"meetingInfo"},
                "subject=?", demo, null)) {
            c.moveToFirst();
            // Rebuilds a builder from the stored string, so DESCRIPTION is added alongside the
            // existing keys.
            info = new PackedString.Builder(c.getString(0));
        }
        // The Java literal is text ending in one backslash. Packing and unpacking must keep that
        // backslash for the dialog to show the same text.
        info.put("DESCRIPTION", "Slides are on S:\\");
        final ContentValues values = new ContentValues();
        values.put("meetingInfo", info.toString());
        // The change comes after the activity opened, so the row bound by the layout below must
        // carry the new value.
        resolver.update(EmailContent.Message.CONTENT_URI, values, "subject=?", demo);
        final RecyclerView list = activity.findViewById(R.id.conversation_list_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);

        list.findViewById(R.id.rsvp).performClick();
        idle();

        final AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("dialog")).getDialog();
        assertEquals("Slides are on S:\\", ((TextView) dialog.findViewById(
                R.id.quick_msg_invite_description)).getText().toString());
    }

    /** Opens the invite's conversation and gives its list of messages. */
    private static ListView openConversation(MainActivity activity) {
        final ConversationCursor cursor = activity.getConversationListCursor();
        cursor.moveToPosition(0);
        // Opens the first row, which is the only conversation in these tests; with cancelledToo it
        // holds both invites.
        activity.onConversationSelected(cursor.getConversation(), false);
        final View pager = activity.findViewById(R.id.riq_conversation_pager);
        pager.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        // Like the list, the pager and its message list have no children until laid out. The idle
        // lets the conversation's messages load.
        pager.layout(0, 0, 480, 800);
        idle();
        return pager.findViewById(R.id.conversation_view_list);
    }

    /** J15: the invite's card in the conversation view answers it the same way. */
    @Test
    public void goingFromTheConversationViewAcceptsTheEvent() throws Exception {
        final MainActivity activity = openWithInvite();
        final ListView messages = openConversation(activity);

        // getView binds a fresh card for position 1, the invite, and its RSVP control is clicked
        // without the card being attached.
        messages.getAdapter().getView(1, null, messages).findViewById(R.id.msg_invite_rsvp)
                .performClick();
        idle();

        assertEquals("accepted", acceptInTheDialog(activity));
    }

    /** The invite's card shows its event as the calendar holds it: moved since, it is updated. */
    @Test
    public void theInviteCardShowsItsEventMoved() throws Exception {
        final MainActivity activity = openWithInvite();
        // Edits the event after the activity opened, moving both start and end two hours later,
        // and stores it again with addEvent.
        final JsonObject moved = mCalendar.events(GmailTestAccount.EMAIL).get(0);
        moved.getAsJsonObject("start").addProperty("dateTime", "2030-03-04T12:00:00Z");
        moved.getAsJsonObject("end").addProperty("dateTime", "2030-03-04T13:00:00Z");
        mCalendar.addEvent(GmailTestAccount.EMAIL, moved);

        // getChildAt(1) is the card attached by layout, whose text changes once its event has
        // loaded.
        final View card = openConversation(activity).getChildAt(1);
        final TextView info = card.findViewById(R.id.msg_invite_conflict_info);
        final String updated = activity.getString(R.string.updated_event_invite);
        waitForText(updated, info);
        // A card that shows the updated text hides its RSVP control.
        assertEquals(View.GONE, card.findViewById(R.id.msg_invite_rsvp).getVisibility());
    }

    /** Two invites in one conversation: each card shows its own event, cancelled or confirmed. */
    @Test
    public void twoInvitesInAConversationShowTheirOwnEvents() throws Exception {
        final MainActivity activity = openWithInvite(true);
        final String canceled = activity.getString(R.string.canceled_event_invite);
        final ListView messages = openConversation(activity);
        // The attached card at position 1 is the older, cancelled invite. Waiting for its text
        // ensures the event loads have finished before fresh cards are bound.
        final TextView info = messages.getChildAt(1).findViewById(R.id.msg_invite_conflict_info);
        waitForText(canceled, info);
        // Cards bound after the loads show their own events too.
        final View cancelled = messages.getAdapter().getView(1, null, messages);
        assertEquals(canceled, ((TextView) cancelled
                .findViewById(R.id.msg_invite_conflict_info)).getText().toString());
        // Position 2 is the newer invite, to the confirmed event, and it stays answerable.
        final View confirmed = messages.getAdapter().getView(2, null, messages);
        assertEquals("Demo", ((TextView) confirmed.findViewById(R.id.msg_invite_title)).getText()
                .toString());
        assertEquals(View.VISIBLE, confirmed.findViewById(R.id.msg_invite_rsvp).getVisibility());
    }

    /**
     * An Exchange invite's card, and the RSVP dialog it opens, name the event its time overlaps;
     * the dialog draws the answer given before in the primary colour.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void anExchangeInviteShowsItsConflict() throws Exception {
        // Only mExchange is started here, so tearDown stops it and skips the Gmail and calendar
        // servers.
        final Application app = RuntimeEnvironment.getApplication();
        mExchange = new ExchangeStandIn().start(0);
        // The login and password must match the setLogin call below.
        mExchange.addMailbox("me", "secret", GmailTestAccount.EMAIL);
        final long start = Instant.parse("2030-03-04T10:30:00Z").toEpochMilli();
        // Standup runs from start to start plus 30 minutes (1800_000 ms) and is already accepted.
        mExchange.addCalendarItem(GmailTestAccount.EMAIL, "Standup", start, start + 1800_000L,
                "standup", "Busy", "Accept", false);
        // The invite itself, answered Maybe: the dialog marks that answer.
        mExchange.addCalendarItem(GmailTestAccount.EMAIL, "Demo", start - 1800_000L,
                start + 1800_000L, "demo", "Busy", "Tentative", false);
        final Account account = new Account();
        account.setEmailAddress(GmailTestAccount.EMAIL);
        // The "eas" protocol with FLAG_NONE gives a plain connection to the local server's port.
        account.getOrCreateHostAuthRecv(app).setConnection("eas", "127.0.0.1", mExchange.getPort(),
                HostAuth.FLAG_NONE, null);
        account.getOrCreateHostAuthRecv(app).setLogin("me", "secret");
        account.save(app);
        GmailTestAccount.mailbox(app, account, Mailbox.TYPE_INBOX, "INBOX");
        // The invite carries only an iCalUID of "demo", the uid given to the Demo calendar item,
        // so its card refers to that item.
        saveInvite(app, account, JsonParser.parseString("{\"iCalUID\":\"demo\"}").getAsJsonObject(),
                "Demo", 1_700_000_000_000L);
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // Worked example: Demo runs from start minus 30 minutes to start plus 30 minutes, and
        // Standup from start to start plus 30 minutes. Exactly one event overlaps, so the plural
        // takes the count 1, followed by the overlapping title and the calendar label.
        final String conflict = activity.getResources().getQuantityString(
                R.plurals.msg_invite_conflict_status, 1, 1) + " Standup - "
                + activity.getString(R.string.msg_invite_view_calendar_label);

        final ListView messages = openConversation(activity);
        final TextView info = messages.getChildAt(1).findViewById(R.id.msg_invite_conflict_info);
        waitForText(conflict, info);

        messages.getAdapter().getView(1, null, messages).findViewById(R.id.msg_invite_rsvp)
                .performClick();
        idle();
        final AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("dialog")).getDialog();
        // The dialog fills in its own conflict line, which must match the card's.
        waitForText(conflict, dialog.findViewById(R.id.quick_msg_invite_conflict_info));
        final Button maybe = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        // NATIVE graphics mode makes this draw real pixels. Pixel (1,1) of the neutral button is
        // expected in the primary colour, because the earlier answer, Tentative, is the one that
        // button gives.
        final Bitmap drawn = Bitmap.createBitmap(maybe.getWidth(), maybe.getHeight(), Bitmap.Config.ARGB_8888);
        maybe.draw(new Canvas(drawn));
        assertEquals(activity.getColor(R.color.color_primary), drawn.getPixel(1, 1));
    }
}
