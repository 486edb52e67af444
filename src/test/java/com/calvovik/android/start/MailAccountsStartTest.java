/*
 * Runs one end-to-end start against a local backend that has a user with two mail data sources,
 * one ACTIVE and one NEEDSATTENTION. StartTest's helpers drive the launcher through the intro and
 * sign-in, and MainActivity is opened from the intent the launcher starts. The listed shadows let
 * the work and syncs that sign-in triggers really run. The test waits for the main screen's
 * account, checks the credential's expiry, adds a message and clicks the banner. The backend is
 * stopped in finally whatever the outcome.
 */
package com.calvovik.android.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.android.mail.ui.MailTestData;
import com.calvovik.android.R;
import com.calvovik.android.auth.AuthenticatorActivity;
import com.calvovik.android.crm.LauncherActivity;
import com.calvovik.android.crm.MainActivity;
import com.calvovik.android.crm.prefs.RIQPreferenceActivity;
import com.calvovik.backend.BackendStandIn;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;

/** The start as a new user whose mail accounts the backend knows (a class of its own: one sign-in a JVM). */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = {DeviceRestrictionsManagerShadow.class, ApplicationStartShadow.class,
        DeviceJobsShadow.class, DeviceSyncShadow.class})
public class MailAccountsStartTest {

    /**
     * With the device's part run (queued work, requested syncs), the data sources the backend
     * holds become the main screen's mail accounts with no settings opened; one that needs attention
     * puts a banner over the list that opens the settings.
     */
    @Test
    public void newUsersMailAccountAppearsAfterSignIn() throws Exception {
        BackendStandIn backend = BackendStandIn.start(0);
        try {
            backend.createUser("ann@example.test", "secret", "Ann", "Lee");
            JsonObject gmail = new JsonObject();
            gmail.addProperty("id", "ds1");
            gmail.addProperty("uri", "com.calvovik.data.email.google");
            gmail.addProperty("status", "ACTIVE");
            gmail.addProperty("displayName", "Ann's Gmail");
            JsonObject email = new JsonObject();
            email.addProperty("key", "email");
            email.addProperty("value", "ann.lee@gmail.example");
            JsonArray properties = new JsonArray();
            properties.add(email);
            gmail.add("properties", properties);
            backend.add("ann@example.test", "datasources", gmail);
            // A second mailbox whose connection needs the user's attention.
            JsonObject work = gmail.deepCopy();
            work.addProperty("id", "ds2");
            work.addProperty("status", "NEEDSATTENTION");
            work.getAsJsonArray("properties").get(0).getAsJsonObject().addProperty("value", "ann@work.example");
            backend.add("ann@example.test", "datasources", work);
            // Set before any activity is built, so the launcher and sign-in talk to this backend.
            StartProgram.pointEnvironmentAt(backend.getUrl());

            ActivityController<LauncherActivity> launcher = Robolectric.buildActivity(LauncherActivity.class).setup();
            ShadowActivity.IntentForResult signIn = StartTest.skipIntro(launcher);
            AuthenticatorActivity auth = StartTest.signIn(signIn);
            // Robolectric does not pass results between activities, so the sign-in's result is
            // handed to the launcher by hand. Starting and resuming it then starts MainActivity,
            // whose intent is read back as the next started activity.
            shadowOf(launcher.get()).receiveResult(signIn.intent, Activity.RESULT_OK, shadowOf(auth).getResultIntent());
            launcher.start().resume();
            MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                    shadowOf(launcher.get()).getNextStartedActivity()).setup().get();

            // Polls until the background work and syncs have given the main screen an account with
            // the ACTIVE source's address.
            StartTest.waitFor(() -> activity.getAccount() != null
                    && "ann.lee@gmail.example".equals(activity.getAccount().getEmailAddress()));
            // The token the backend handed out comes with its expiry, so the mail sync uses it.
            com.android.emailcommon.provider.Account mail = com.android.emailcommon.provider.Account
                    .restoreAccountWithAddress(activity, "ann.lee@gmail.example");
            // The expiry must lie after the current time.
            assertTrue(mail.getOrCreateHostAuthRecv(activity).getCredential(activity).mExpiration
                    > System.currentTimeMillis());
            // The list's banner of the mailbox that needs attention (shown above mail) opens the settings.
            new MailTestData(activity, mail).addMessage("Lunch?", "Cy <cy@example.test>", "At noon", 1000L);
            activity.updateConversationList(activity.getFolder());
            RecyclerView list = activity.findViewById(R.id.conversation_list_view);
            // The list is measured and laid out at 480 by 800 on each poll, since without a layout
            // pass the RecyclerView binds no item views and the banner cannot be found.
            StartTest.waitFor(() -> {
                list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
                list.layout(0, 0, 480, 800);
                return list.findViewById(R.id.warning_container) != null;
            });
            list.findViewById(R.id.warning_container).performClick();
            // The click must start RIQPreferenceActivity, compared by the class name of the next
            // started activity's component.
            assertEquals(RIQPreferenceActivity.class.getName(),
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        } finally {
            backend.stop();
        }
    }
}
