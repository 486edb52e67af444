/*
 * Drives the app's first run through its real activities. The launcher's intro is skipped, sign-in
 * and onboarding run against a local backend, mail rows are written as a first sync would leave
 * them, and the main screen is checked. skipIntro and signIn must be called in that order, because
 * signIn consumes the sign-in intent that skipIntro captured. The launcher controller is paused
 * and stopped between them, then resumed to receive the result. The second test seeds version-1
 * mail databases so the launcher sends the user to migration before the intro.
 */
package com.calvovik.android.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.HostAuth;
import com.android.emailcommon.provider.Mailbox;
import com.calvovik.android.R;
import com.calvovik.android.auth.AuthenticatorActivity;
import com.calvovik.android.auth.RIQAccount;
import com.calvovik.android.auth.TestBackend;
import com.calvovik.android.crm.DatabaseMigrationActivity;
import com.calvovik.android.crm.LauncherActivity;
import com.calvovik.android.crm.MainActivity;
import com.calvovik.backend.BackendStandIn;
import com.facebook.react.ReactApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.function.BooleanSupplier;

/** The start as a new user: launcher, intro skipped, sign-in, then the main screen with the inbox. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = {DeviceRestrictionsManagerShadow.class, ApplicationStartShadow.class})
public class StartTest {

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls until the condition holds. It is used where work runs on background threads that
        // idling the main looper does not drive.
        TestBackend.waitFor(condition);
    }

    /** The intro skipped with a touch; gives the sign-in the launcher asks for. */
    static ShadowActivity.IntentForResult skipIntro(ActivityController<LauncherActivity> launcher) {
        // Lets the launcher finish its posted setup, so the intro view exists before it is
        // touched.
        shadowOf(Looper.getMainLooper()).idle();
        View video = launcher.get().findViewById(R.id.intro_video);
        long now = SystemClock.uptimeMillis();
        // A single ACTION_DOWN at (10, 10) is enough for the launcher to skip the intro and ask
        // for sign-in, as the assertion below confirms.
        video.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10f, 10f, 0));
        // The IntentForResult keeps the intent and its request code, so the result can be
        // delivered back to the launcher later.
        ShadowActivity.IntentForResult signIn = shadowOf(launcher.get()).getNextStartedActivityForResult();
        assertEquals(AuthenticatorActivity.class.getName(), signIn.intent.getComponent().getClassName());
        // Pausing and stopping the launcher matches it being covered by the sign-in screen. The
        // later start().resume() needs it in the stopped state.
        launcher.pause().stop();
        return signIn;
    }

    /** Ann signs in with her password and passes the onboarding; the sign-in then finishes. */
    static AuthenticatorActivity signIn(ShadowActivity.IntentForResult signIn) throws InterruptedException {
        // Building the activity from signIn.intent gives it the extras the launcher put there.
        AuthenticatorActivity auth = Robolectric.buildActivity(AuthenticatorActivity.class, signIn.intent).setup().get();
        // Picks the password path before the username and password fields are filled.
        auth.onHandleCrmPasswordLogin(); // the email sign-in screen's password choice
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) auth.findViewById(R.id.username_edit_text)).setText("ann@example.test");
        ((EditText) auth.findViewById(R.id.password_edit_text)).setText("secret");
        auth.findViewById(R.id.login_button).performClick();
        // Login talks to the backend off the main thread, so this waits until the account is
        // stored.
        waitFor(() -> RIQAccount.isLoggedIn(auth));
        waitFor(() -> auth.findViewById(R.id.onboarding_tutorial_footer_action_button) != null);
        // Clicks the footer button at most five times, idling after each click so the next page
        // can inflate. The loop stops as soon as the permissions "not now" button exists; with
        // three more pages, for example, it ends after three clicks.
        for (int i = 0; i < 5 && auth.findViewById(R.id.permissions_not_now_button) == null; i++) {
            auth.findViewById(R.id.onboarding_tutorial_footer_action_button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        auth.findViewById(R.id.permissions_not_now_button).performClick();
        // Declining permissions is the last onboarding step. The activity finishes with RESULT_OK,
        // the result the launcher waits for.
        assertTrue(auth.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
        return auth;
    }

    @Test
    public void newUserSkipsTheIntroSignsInAndSeesTheInbox() throws Exception {
        // Port 0 picks a free port; the user below is created on that backend before anything
        // signs in.
        BackendStandIn backend = BackendStandIn.start(0);
        try {
            backend.createUser("ann@example.test", "secret", "Ann", "Lee");
            // This has to happen before the launcher is built, so the lazily created Application
            // reads this backend's URL.
            StartProgram.pointEnvironmentAt(backend.getUrl());

            ActivityController<LauncherActivity> launcher = Robolectric.buildActivity(LauncherActivity.class).setup();
            ShadowActivity.IntentForResult signIn = skipIntro(launcher);
            AuthenticatorActivity auth = signIn(signIn);

            // What the account's first mail sync leaves in the mail provider.
            Account account = new Account();
            account.mDisplayName = "Ann";
            account.mEmailAddress = "ann@example.test";
            account.mHostAuthRecv = new HostAuth();
            account.mHostAuthRecv.mProtocol = "imap";
            account.mHostAuthRecv.mLogin = account.mEmailAddress;
            // Saving assigns account.mId, which the mailbox and message below use as their account
            // key.
            account.save(auth);
            Mailbox inbox = new Mailbox();
            inbox.mDisplayName = "Inbox";
            inbox.mServerId = "INBOX";
            inbox.mAccountKey = account.mId;
            inbox.mType = Mailbox.TYPE_INBOX;
            inbox.mFlags = Mailbox.FLAG_HOLDS_MAIL | Mailbox.FLAG_ACCEPTS_MOVED_MAIL;
            inbox.save(auth);
            EmailContent.Message message = new EmailContent.Message();
            message.mSubject = "Welcome aboard";
            message.mDisplayName = message.mFrom = "Bob <bob@example.test>";
            message.mTo = account.mEmailAddress;
            message.mTimeStamp = 1000L;
            message.mAccountKey = account.mId;
            // Marks the message as fully loaded, the state a completed first sync leaves.
            message.mFlagLoaded = EmailContent.Message.FLAG_LOADED_COMPLETE;
            message.mServerId = "srv-1";
            message.mText = message.mSnippet = "Glad you are here";
            // inbox.mId is only set after the save on the inbox above, so the message must be
            // saved after it.
            message.mMailboxes = Collections.singleton(inbox.mId);
            message.save(auth);

            // Back in the launcher: signed in now, so it opens the main screen.
            shadowOf(launcher.get()).receiveResult(signIn.intent, Activity.RESULT_OK, shadowOf(auth).getResultIntent());
            // The signed-in result has just been delivered through receiveResult. Restarting the
            // launcher makes it route again, now with an account, which starts MainActivity and
            // finishes the launcher.
            launcher.start().resume();
            Intent main = shadowOf(launcher.get()).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
            assertTrue(launcher.get().isFinishing());

            MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("ann@example.test", activity.getAccount().getEmailAddress());
            RecyclerView list = activity.findViewById(R.id.conversation_list_view);
            // RecyclerView only creates its row views during layout, so the list is measured and
            // laid out at exactly 480x800 before its text is read.
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 800);
            assertTrue(StartProgram.visibleText(list, new ArrayList<>()).contains("Welcome aboard"));

            // The next start of the signed-in app runs the signed-in half of onCreate.
            ReactApplication app = (ReactApplication) RuntimeEnvironment.getApplication();
            ((Application) app).onCreate();
            // Calls onCreate again on the same Application instance to act as the next start.
            // Idling then runs the work that onCreate posted.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(app.getReactNativeHost().getReactInstanceManager().hasStartedCreatingInitialContext());
        } finally {
            backend.stop();
        }
    }

    @Test
    public void anEarlierVersionsUnencryptedMailIsMigratedOnceAndKept() throws Exception {
        // Resets state that TestBackend keeps across tests in the sandbox, so this test starts
        // with no account and no earlier migration helpers.
        TestBackend.forgetMigrationHelpers();
        TestBackend.forgetAccountManager();
        Context app = RuntimeEnvironment.getApplication();
        // openOrCreateDatabase does not create missing folders, and the databases folder may not
        // exist before the app has opened any database.
        app.getDatabasePath("EmailProvider.db").getParentFile().mkdirs();
        // try-with-resources closes both files before the launcher opens them.
        try (SQLiteDatabase mail = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("EmailProvider.db"), null);
             SQLiteDatabase bodies = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("EmailProviderBody.db"), null)) {
            mail.execSQL("CREATE TABLE Message (_id integer primary key autoincrement, subject text)");
            mail.execSQL("INSERT INTO Message (subject) VALUES ('Welcome aboard')");
            // Version 1, with only a subject column, is the earlier schema that the launcher
            // detects and sends to DatabaseMigrationActivity.
            mail.setVersion(1);
            bodies.execSQL("CREATE TABLE Body (_id integer primary key autoincrement, messageKey integer, "
                    + "htmlContent text, textContent text)");
            // messageKey 1 points at the first Message row, which gets _id 1 from autoincrement.
            bodies.execSQL("INSERT INTO Body (messageKey, textContent) VALUES (1, 'Glad you are here')");
        }

        ActivityController<LauncherActivity> launcher = Robolectric.buildActivity(LauncherActivity.class).setup();
        Intent migration = shadowOf(launcher.get()).getNextStartedActivity();
        assertEquals(DatabaseMigrationActivity.class.getName(), migration.getComponent().getClassName());
        launcher.pause().stop();
        DatabaseMigrationActivity migrating = Robolectric.buildActivity(DatabaseMigrationActivity.class, migration).setup().get();
        // Migration runs in the background, so this waits until the activity finishes itself.
        waitFor(migrating::isFinishing);

        // Back in the launcher: migrated once, so it goes on to the intro and sign-in.
        launcher.start().resume();
        // No started activity on resume shows that the migration is asked for only once.
        assertNull(shadowOf(launcher.get()).getNextStartedActivity());
        // The returned sign-in is not used; the call only checks that the intro leads to sign-in
        // after migration.
        skipIntro(launcher);
        try (Cursor c = app.getContentResolver().query(EmailContent.Message.CONTENT_URI, new String[] {"subject"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Welcome aboard", c.getString(0));
        }
        // The body is looked up by message id 1, the row created above, so the migrated body is
        // still linked to its message.
        assertEquals("Glad you are here", EmailContent.Body.restoreBodyWithMessageId(app, 1).mTextContent);
    }
}
