/*
 * Drives MainActivity the way the launcher starts it for a signed-in user, against a
 * BackendStandIn started fresh for each test, and checks the bottom tabs, the drawer, CRM tasks,
 * the licence dialog, settings and the rating prompt. setUp clears statics that TestBackend kept
 * from the previous test's application, then starts the backend, signs in and seeds the inbox.
 * Every main screen goes through mainFromLauncher, which records its controller in sOpened so that
 * tearDown can destroy it before the backend stops. The helpers read and click the view tree
 * directly and idle the main looper after each action, because Robolectric runs posted work only
 * when the test idles it.
 */
package com.calvovik.android.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.android.mail.ui.MailTestData;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.calvovik.android.R;
import com.calvovik.android.auth.RIQAccount;
import com.calvovik.android.auth.TestBackend;
import com.calvovik.android.crm.prefs.RIQDefaultSharedPreferences;
import com.calvovik.android.crm.prefs.RIQPreferenceActivity;
import com.calvovik.android.crm.prefs.RIQPreferences;
import com.calvovik.android.crm.taskeditor.TaskEditorFragment;
import com.calvovik.android.crm.tasks.TaskListFragment;
import com.calvovik.android.data.network.NetworkUtil;
import com.calvovik.backend.BackendStandIn;
import com.calvovik.tracking.TrackingClient;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The main screen as the launcher opens it for a signed-in user: its tabs, the drawer, CRM tasks, the licence check, the rating prompt. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * The key under which every backend record in this class is added and read back.
     */
    private static final String USER = "ann@example.test";

    static {
        // Runs once when the class loads, before any setUp, so that network callbacks are
        // delivered on the main looper that these tests idle and that waitFor polls.
        TestBackend.runRetrofitCallbacksOnMainLooper();
    }

    private Context mContext;
    private BackendStandIn mBackend;
    private MailTestData mMail;
    /**
     * Static so the static helper mainFromLauncher can add to it, and shared by all tests in the
     * class; tearDown empties it after each test, so it only ever holds the current test's
     * screens.
     */
    private static final List<ActivityController<MainActivity>> sOpened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Robolectric gives each test a new application, which is why the statics below must be
        // dropped.
        mContext = RuntimeEnvironment.getApplication();
        // Process-lifetime statics of the last test's application: the migration state of its
        // databases and its account manager.
        TestBackend.forgetMigrationHelpers();
        TestBackend.forgetAccountManager();
        TestBackend.forgetViewModelFactory();
        // The forget calls must come before start, so that start and signIn build their helpers on
        // this test's application and not on statics tied to the last one.
        mBackend = TestBackend.start(mContext);
        // signIn needs the running backend, so it must follow start.
        TestBackend.signIn(mContext);
        // What the first mail sync leaves: an account with its inbox.
        mMail = new MailTestData(mContext);
    }

    @After
    public void tearDown() {
        // The test's screens end, as on a device, so none still listens when the next test broadcasts.
        for (ActivityController<MainActivity> main : sOpened) {
            // Skips screens the test already destroyed, as the licence test does, so destroy is
            // never run twice on one controller.
            if (!main.get().isDestroyed()) {
                main.pause().stop().destroy();
            }
        }
        sOpened.clear();
        // Stopped only after every screen is gone.
        mBackend.stop();
    }

    /** The user's org is a CRM org (data source sf1) with these open tasks in it. */
    private void crmOrgWithTasks(String... subjects) {
        // Makes the org a CRM org first; each subject then becomes one open task stamped with the
        // current time. With no subjects it only sets up the org, as
        // crmTaskRelatedToARecordWithoutATypeOpens uses it.
        TestBackend.crmOrg(mContext, mBackend, USER);
        for (String subject : subjects) {
            JsonObject task = new JsonObject();
            task.addProperty("subject", subject);
            task.addProperty("status", "Open");
            task.addProperty("lastModifiedDate", System.currentTimeMillis());
            // The tests later read these records by index, so index 0 is the first subject passed,
            // index 1 the second.
            mBackend.add(USER, "crm:sf1:Task", task);
        }
    }

    /**
     * Use mainFromLauncher instead when the test needs the controller to pause or destroy the
     * screen.
     */
    private static MainActivity openFromLauncher() {
        return mainFromLauncher().get();
    }

    private static ActivityController<MainActivity> mainFromLauncher() {
        // setup takes the launcher through create, start and resume; the activity it starts is
        // only recorded by Robolectric, not launched, so the test reads and launches it by hand.
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Intent main = shadowOf(launcher).getNextStartedActivity();
        // Fails here if the launcher went anywhere but the main screen, for example to sign-in.
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // Built from the launcher's own intent, so the main screen sees the same extras it would
        // on a device.
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class, main).setup();
        sOpened.add(activity);
        // One second of simulated time lets delayed startup work run before the test looks at the
        // screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return activity;
    }

    /**
     * Depth-first walk that appends the text of every shown, non-empty TextView in tree order and
     * returns the same list it was given. Hidden or empty views add nothing, so a tab badge counts
     * only once it is shown; with four labelled tabs the result is their four labels in order.
     */
    private static List<String> text(View view, List<String> out) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        // The instanceof test in the loop condition makes a leaf view end the loop at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    /**
     * Finds the tab by its visible label rather than by position, so the test does not depend on
     * tab order; it idles after the click so the tab's fragment transaction runs before the caller
     * looks for its views.
     */
    private static void tapTab(MainActivity activity, int label) {
        AHBottomNavigation navigation = activity.findViewById(R.id.bottom_navigation);
        for (int i = 0; i < navigation.getItemsCount(); i++) {
            if (text(navigation.getViewAtPosition(i), new ArrayList<>()).contains(activity.getString(label))) {
                navigation.getViewAtPosition(i).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached only when no tab shows the label; the message names the label that was missing.
        throw new AssertionError("no tab " + activity.getString(label));
    }

    @Test
    public void showsNowEmailFeedAndTasksTabs() throws Exception {
        // Fetches the profile first, so that getProfileId below returns the id the task is
        // assigned to.
        RIQAccount.updateProfileSync(mContext, RIQAccount.getAuthToken(mContext));
        JsonObject task = new JsonObject();
        task.addProperty("taskType", "todo");
        task.addProperty("status", "OPEN");
        task.addProperty("message", "Call Bob");
        task.addProperty("assignedProfileId", RIQAccount.getProfileId(mContext));
        task.addProperty("dateDue", 1_800_000_000_000L);
        mBackend.add(USER, "tasks", task);
        MainActivity activity = openFromLauncher();

        List<String> tabs = text(activity.findViewById(R.id.bottom_navigation), new ArrayList<>());
        assertEquals(List.of("Now", "Email", "Feed", "Tasks"), tabs);
        // The app's own org keeps its tasks in its own list, which opens a task in the editor.
        tapTab(activity, R.string.tasks);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.conversation_list_frame)
                instanceof TaskListFragment);
        ListView list = activity.findViewById(R.id.task_list);
        // The list fills after a network load, so the test polls instead of idling once.
        TestBackend.waitFor(() -> list.getAdapter().getCount() == 1);
        // Tapping the only row swaps the task list for the editor in the same frame, which the
        // next assertion checks.
        shadowOf(list).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.conversation_list_frame)
                instanceof TaskEditorFragment);
    }

    @Test
    public void drawerButtonOpensTheDrawer() {
        MainActivity activity = openFromLauncher();

        // The home button is reached through the tutorial manager, which holds a reference to it.
        activity.getTutorialManager().findHomeButton().performClick();
        // The drawer slides in as frames are drawn, which Robolectric leaves to the test.
        Bitmap frame = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        // Draws at most 30 frames with 20 ms between them, so at most 600 ms of simulated time,
        // and stops as soon as the drawer reports open.
        for (int i = 0; i < 30 && !activity.isDrawerOpen(); i++) {
            activity.getWindow().getDecorView().draw(new Canvas(frame));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }

        assertTrue(activity.isDrawerOpen());
    }

    @Test
    public void crmTasksTabCountsListsAndCompletesTheOrgsTasks() throws Exception {
        crmOrgWithTasks("Call Bob", "Send proposal");
        MainActivity activity = openFromLauncher();
        // The Tasks tab shows a badge of 2 once both tasks are loaded; waiting for it checks the
        // count before the tab is opened.
        TestBackend.waitFor(() -> text(activity.findViewById(R.id.bottom_navigation), new ArrayList<>()).contains("2"));

        tapTab(activity, R.string.tasks);
        RecyclerView list = activity.findViewById(R.id.sfdc_task_list);
        TestBackend.waitFor(() -> list.getAdapter().getItemCount() == 4); // header, two tasks, the link to the org
        // An explicit measure and layout at 480 by 1600 pixels make the RecyclerView bind views
        // for all four items; without a layout it has no children for text or getChildAt to find.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        List<String> shown = text(list, new ArrayList<>());
        assertTrue(shown.toString(), shown.contains("Call Bob") && shown.contains("Send proposal"));

        // One ticked, then the other opened: leaving the list sends the ticked one as completed.
        CheckBox done = list.getChildAt(1).findViewById(R.id.salesforce_task_mark_complete_check_box);
        done.performClick();
        list.getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Send proposal", ((TextView) activity.findViewById(R.id.sfdc_task_subject)).getText().toString());
        // Record 0 is the first subject added, which was ticked; record 1, the one only opened,
        // must stay open.
        TestBackend.waitFor(() -> "Completed".equals(mBackend.records(USER, "crm:sf1:Task").get(0).get("status").getAsString()));
        assertEquals("Open", mBackend.records(USER, "crm:sf1:Task").get(1).get("status").getAsString());
    }

    @Test
    public void crmTaskRelatedToARecordWithoutATypeOpens() throws Exception {
        // Sets up the CRM org with no tasks, so the only task is the one built below, whose
        // related record carries an id and a name but no type.
        crmOrgWithTasks();
        JsonObject task = new JsonObject();
        task.addProperty("subject", "Call Bob");
        task.addProperty("status", "Open");
        task.addProperty("lastModifiedDate", System.currentTimeMillis());
        JsonObject what = new JsonObject();
        what.addProperty("id", "006000000000001");
        what.addProperty("name", "Acme renewal");
        task.add("what", what);
        mBackend.add(USER, "crm:sf1:Task", task);
        MainActivity activity = openFromLauncher();

        tapTab(activity, R.string.tasks);
        RecyclerView list = activity.findViewById(R.id.sfdc_task_list);
        // Three items here: the header, the single task and the link to the org.
        TestBackend.waitFor(() -> list.getAdapter().getItemCount() == 3); // header, the task, the link to the org
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        list.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Call Bob", ((TextView) activity.findViewById(R.id.sfdc_task_subject)).getText().toString());
        assertEquals("Acme renewal", ((TextView) activity.findViewById(R.id.sfdc_task_what_card)
                .findViewById(R.id.salesforce_task_who_what_title_label)).getText().toString());
    }

    @Test
    public void licenceDialogShowsOnResumeForACrmOrgAndItsLogoutSignsOut() throws Exception {
        // Logout tapped as soon as the dialog shows, three times over: each signs out on the backend too.
        List<String> tokens = new ArrayList<>();
        for (int run = 0; run < 3; run++) {
            // Every run after the first repeats the sign-in that setUp did, because the previous
            // run's logout signed the user out.
            if (run > 0) { // signed in again, with the licence checked again (at most every ten minutes)
                TestBackend.pointAppAt(mContext, mBackend);
                TestBackend.signIn(mContext);
                // Recreates the inbox the previous sign-out left behind.
                new MailTestData(mContext);
                // Dropping the stored check time forces the licence check to run on this run's
                // resume.
                RIQPreferences.getUserPreferences(mContext, "salesforce_permissions_sf1").edit()
                        .remove("license_last_checked").commit();
            }
            crmOrgWithTasks();
            // Each run's token is kept so the end of the test can check that all three were ended
            // on the backend.
            tokens.add(RIQAccount.getAuthToken(mContext));
            // The token a signed-in start hands the tracking client; no batch of an earlier run's token is left.
            TrackingClient.setAPIToken(tokens.get(run));
            TestBackend.forgetTrackingEvents();
            RIQPreferences.getDefaultUserPreferences(mContext).edit().putString("fcm_token", "fcm-1").commit();
            // A push registration is made before the screen opens, so the later count of zero
            // shows that logout removed it.
            assertTrue(NetworkUtil.postPushRegId(tokens.get(run), "fcm-1", mContext));
            ActivityController<MainActivity> main = mainFromLauncher();
            MainActivity activity = main.get();

            TestBackend.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            // The dialog cannot be cancelled, so its buttons are the only way past it.
            assertFalse(shadowOf(ShadowDialog.getLatestDialog()).isCancelable());
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Logout goes through the network before the activity finishes, hence the wait.
            TestBackend.waitFor(activity::isFinishing);
            // The launcher it hands over to stays on sign-in instead of opening the main screen again.
            LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class,
                    shadowOf(activity).getNextStartedActivity()).setup().get();
            assertNull(shadowOf(launcher).getNextStartedActivity());
            // The registration made above is gone after logout.
            assertEquals(0, mBackend.records(USER, "pushRegistrations").size());
            // Destroyed here so the next run starts with no listening screen; tearDown then skips
            // it through isDestroyed.
            main.pause().stop().destroy(); // as the finished task goes on a device
        }
        for (String token : tokens) {
            // getUserInfo returning null shows the backend no longer accepts any of the three
            // tokens.
            assertNull(NetworkUtil.getUserInfo(token, mContext));
        }
    }

    @Test
    public void settingsOpenFromTheToolbarWithAnEmptyInboxAndWithMail() {
        // Two passes: the first with the inbox setUp left, the second after a message is added at
        // the end of the first; each pass opens a fresh main screen through the launcher.
        for (int messages = 0; messages < 2; messages++) {
            MainActivity activity = openFromLauncher();
            Toolbar toolbar = activity.findViewById(R.id.toolbar);
            assertEquals(activity.getString(R.string.settings),
                    toolbar.getMenu().findItem(R.id.settings).getTitle().toString());
            toolbar.getMenu().performIdentifierAction(R.id.settings, 0);
            assertEquals(RIQPreferenceActivity.class.getName(),
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            // Added after the checks, so only the second pass runs with mail.
            mMail.addMessage("Quarterly plan", "Bob <bob@example.test>", "Numbers attached", 1000L);
        }
    }

    @Test
    public void ratingPromptShowsAfterTenLaunchesAndTenDays() {
        RIQDefaultSharedPreferences prefs = RIQDefaultSharedPreferences.getInstance(mContext);
        // The first launch is set eleven days back, past the ten-day mark, and the count to 8;
        // each launch adds one, so the first open makes 9, still short, and the second makes 10,
        // meeting both.
        prefs.updateRateAppLaunchDate(System.currentTimeMillis() - Duration.ofDays(11).toMillis());
        prefs.updateRateAppLaunchCount(8);

        openFromLauncher(); // the ninth launch
        // A null latest dialog shows that no dialog was created at all, not only that one is
        // hidden.
        assertEquals(null, ShadowDialog.getLatestDialog());
        openFromLauncher();

        Dialog prompt = ShadowDialog.getLatestDialog();
        assertNotNull(prompt);
        assertTrue(prompt.isShowing());
        // The title view belongs to the appcompat alert layout, hence the androidx resource id.
        TextView title = prompt.findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals("Enjoying CalvoVik?", title.getText().toString());

        // Yes: the rate prompt, with its three choices in words.
        ((AlertDialog) prompt).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The rate prompt replaces the first dialog as the latest one.
        Dialog rate = ShadowDialog.getLatestDialog();
        assertEquals("Rate CalvoVik", ((TextView) rate.findViewById(R.id.rate_button)).getText().toString());
        assertEquals("Remind me later", ((TextView) rate.findViewById(R.id.remind_later_button)).getText().toString());
        assertEquals("No, thanks", ((TextView) rate.findViewById(R.id.no_thanks_button)).getText().toString());
    }
}
