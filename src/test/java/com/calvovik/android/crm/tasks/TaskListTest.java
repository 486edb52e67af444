/*
 * Starts a local backend with one user and three tasks, points the app at it through the
 * environment settings, and signs in with the token stored and the profile synced before any
 * fragment loads. The list test hosts TaskListFragment in a plain AppCompatActivity and polls
 * until the adapter fills, then checks that only the user's open task is shown. The editor test
 * saves a task from TaskEditorFragment and reads it back from the backend's stored records.
 */
package com.calvovik.android.crm.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.calvovik.android.R;
import com.calvovik.android.auth.RIQAccount;
import com.calvovik.android.auth.TestBackend;
import com.calvovik.android.crm.prefs.EnvironmentPreferenceFragment;
import com.calvovik.android.crm.taskeditor.TaskEditorFragment;
import com.calvovik.android.data.network.NetworkUtil;
import com.calvovik.backend.BackendStandIn;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J35: the task list shows the user's own open tasks from the backend. */
@RunWith(RobolectricTestRunner.class)
public class TaskListTest {

    /**
     * Used both to sign in and as the key under which the backend stores and returns the user's
     * tasks.
     */
    private static final String USER = "ann@example.test";

    private BackendStandIn mBackend;

    @Before
    public void setUp() throws Exception {
        mBackend = BackendStandIn.start(0);
        // createUser returns the user's profile id, which the first two tasks use as their
        // assignee.
        String me = mBackend.createUser(USER, "secret", "Ann", "Lee");
        // Of the three tasks, only the first is both open and assigned to this user, so it is the
        // only one the list should show.
        addTask("Call Bob", "OPEN", me);
        addTask("Done already", "COMPLETED", me);
        addTask("Someone else's", "OPEN", "other-profile");
        Context context = RuntimeEnvironment.getApplication();
        EnvironmentPreferenceFragment.updateCalvoVikEnvironmentsWithClusterURL(context, mBackend.getUrl());
        NetworkUtil.setEnvironment(EnvironmentPreferenceFragment.getEnvironmentUrl(context, "environment_riq"));
        String token = NetworkUtil.authenticatePassword(context, USER, "secret").getToken();
        RIQAccount.storeAuthToken(token);
        // The profile is synced before any fragment is created.
        RIQAccount.updateProfileSync(context, token);
    }

    private void addTask(String message, String status, String assignee) {
        JsonObject task = new JsonObject();
        task.addProperty("taskType", "todo");
        task.addProperty("status", status);
        task.addProperty("message", message);
        task.addProperty("assignedProfileId", assignee);
        // All three tasks share the same fixed due date, so the due date plays no part in which
        // tasks are shown.
        task.addProperty("dateDue", 1_800_000_000_000L);
        mBackend.add(USER, "tasks", task);
    }

    @After
    public void tearDown() {
        mBackend.stop();
    }

    @Test
    public void showsOnlyTheUsersOpenTasks() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // commit only queues the transaction; the polling loop's first idle runs it, which is why
        // the list can still be null in the first passes.
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new TaskListFragment()).commit();
        ListView list = null;
        // Up to 500 passes of idle plus a 20 ms real sleep, about 10 s, stopping once the adapter
        // holds at least one row.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            list = activity.findViewById(R.id.task_list);
            if (list != null && list.getAdapter().getCount() > 0) {
                break;
            }
            Thread.sleep(20);
        }
        // A count of exactly one shows that both the completed task and the other profile's task
        // were filtered out.
        assertEquals(1, list.getAdapter().getCount());
        // ListView creates no child views on its own under Robolectric; populateItems builds them
        // so getChildAt(0) exists.
        shadowOf(list).populateItems();
        assertEquals("Call Bob", ((TextView) list.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
        assertTrue(activity.findViewById(R.id.task_list_empty).getVisibility() != android.view.View.VISIBLE);
    }

    @Test
    public void aNewTaskSavedWithoutPickingADateKeepsItsDefaultDueDate() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new TaskEditorFragment()).commitNow();
        ((EditText) activity.findViewById(R.id.message_view)).setText("Send proposal");

        // The save is sent through the activity's menu handling; the backend then holds the three
        // tasks from setUp plus the new one, four in all.
        shadowOf(activity).clickMenuItem(R.id.action_save);
        TestBackend.waitFor(() -> mBackend.records(USER, "tasks").size() == 4);

        // Index 3 relies on the backend returning records in the order they were added.
        JsonObject saved = mBackend.records(USER, "tasks").get(3);
        assertEquals("Send proposal", saved.get("message").getAsString());
        // No date was picked, yet the saved task must still carry a due date.
        assertTrue(saved.has("dateDue"));
    }
}
