/*
 * Opens ShareSettingsActivity for a message URI that the mail provider holds no row for, and
 * checks that the screen shows a toast and finishes, and that its share switch carries the
 * expected title.
 */
package com.calvovik.android.crm.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.android.email.provider.EmailProvider;
import com.calvovik.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** J18: share settings for a conversation the mail provider no longer has tell the user and close. */
@RunWith(RobolectricTestRunner.class)
public class ShareSettingsTest {

    @Test
    public void aMissingConversationClosesTheScreen() throws Exception {
        // No message with id 4242 exists in the test's mail provider, so the lookup comes back
        // empty.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShareSettingsActivity.class)
                .setData(EmailProvider.uiUri("uimessages", 4242));
        ShareSettingsActivity activity = Robolectric.buildActivity(ShareSettingsActivity.class, intent).setup().get();
        // Each pass runs the main looper and then sleeps 20 ms of real time, so work finishing off
        // the main thread can post its result; there are at most 250 passes, about 5 s, and the
        // loop stops as soon as the activity is finishing.
        for (int i = 0; i < 250 && !activity.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.share_settings_no_conversation), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theShareThisEmailSwitchSaysSo() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShareSettingsActivity.class)
                .setData(EmailProvider.uiUri("uimessages", 4242));
        ShareSettingsActivity activity = Robolectric.buildActivity(ShareSettingsActivity.class, intent).setup().get();
        // The switch is a compound view, so its label is read from the inner
        // riq_checked_text_view_title view.
        assertEquals("Share this email", ((TextView) activity.findViewById(R.id.share_this_email_checkbox)
                .findViewById(R.id.riq_checked_text_view_title)).getText().toString());
    }
}
