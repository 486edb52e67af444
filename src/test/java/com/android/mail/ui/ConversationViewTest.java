package com.android.mail.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.emailcommon.provider.EmailContent;
import com.android.mail.browse.ConversationCursor;
import com.android.mail.providers.Conversation;
import com.android.mail.providers.UIProvider;
import com.calvovik.android.R;
import com.calvovik.android.crm.MainActivity;
import com.calvovik.android.crm.prefs.RIQPreferences;
import com.calvovik.android.crm.share.ShareSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J7: a conversation opens in the pager with its messages, and is marked read. */
@RunWith(RobolectricTestRunner.class)
public class ConversationViewTest {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the only conversation of the inbox and gives the view of its message. */
    private static View openMessage(MainActivity activity) {
        final ConversationCursor cursor = activity.getConversationListCursor();
        cursor.moveToPosition(0);
        activity.onConversationSelected(cursor.getConversation(), false);
        final View pager = activity.findViewById(R.id.riq_conversation_pager);
        pager.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        pager.layout(0, 0, 480, 800);
        idle();
        final ListView messages = pager.findViewById(R.id.conversation_view_list);
        return messages.getAdapter().getView(1, null, messages);
    }

    /** J16 and J17: a message shows its insights and its attachments. */
    @Test
    public void messageShowsItsInsightsAndAttachments() {
        final Context context = RuntimeEnvironment.getApplication();
        final MailTestData data = new MailTestData(context);
        final EmailContent.Message m = data.addMessageWithAttachment("Contract", "Bob <bob@example.test>",
                "Please sign", "contract.pdf");
        final EmailContent.Insight insight = new EmailContent.Insight();
        insight.mInsightKey = "i1";
        insight.mMessageServerId = m.mServerId;
        insight.mInsightTypeName = "Follow up";
        insight.mInsightTypeDescription = "Bob asked for a signature";
        insight.save(context);
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();

        final View message = openMessage(activity);

        final TextView title = message.findViewById(R.id.insight_title);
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

    /** J18: in a CalvoVik organization that shares activity, the share button opens the settings. */
    @Test
    public void shareButtonOpensTheMessagesShareSettings() {
        final Context context = RuntimeEnvironment.getApplication();
        RIQPreferences.getDefaultUserPreferences(context).edit()
                .putInt("pref_organization_type", 0)
                .putBoolean("pref_activity_sharing", true).commit();
        final MailTestData data = new MailTestData(context);
        data.addMessage("Quarterly plan", "Bob <bob@example.test>", "Numbers attached", 1000L);
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();

        final View share = openMessage(activity).findViewById(R.id.share_container);
        assertEquals(View.VISIBLE, share.getVisibility());
        share.performClick();

        final Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareSettingsActivity.class.getName(), started.getComponent().getClassName());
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
        assertFalse(conversation.read);

        activity.onConversationSelected(conversation, false);
        final View pager = activity.findViewById(R.id.riq_conversation_pager);
        pager.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        pager.layout(0, 0, 480, 800);
        idle();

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
            assertEquals(1, c.getInt(UIProvider.CONVERSATION_READ_COLUMN));
        }

        activity.onBackPressed();
        assertEquals(ViewMode.CONVERSATION_LIST, activity.getViewMode().getMode());
    }
}
