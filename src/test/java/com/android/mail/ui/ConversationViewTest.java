package com.android.mail.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.mail.browse.ConversationCursor;
import com.android.mail.providers.Conversation;
import com.android.mail.providers.UIProvider;
import com.calvovik.android.R;
import com.calvovik.android.crm.MainActivity;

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
        // The header, then the one message, expanded with its body.
        assertEquals(2, messages.getAdapter().getCount());
        final View message = messages.getAdapter().getView(1, null, messages);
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
