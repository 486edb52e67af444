/*
 * Walks the launcher's create-shortcut flow under Robolectric. With one account set up by
 * MailTestData, the shortcut activity started with ACTION_CREATE_SHORTCUT forwards straight to
 * FolderSelectionActivity. Clicking its first folder must finish with RESULT_OK and an
 * EXTRA_SHORTCUT_INTENT aimed at MainActivity. That intent is then used to launch MainActivity,
 * which must show the folder whose uri the intent carries as data, in conversation list mode.
 * waitFor covers the folder list's asynchronous loading by pumping the main looper.
 */
package com.android.mail.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.android.email2.ui.CreateShortcutActivityEmail;
import com.calvovik.android.crm.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** J42: the launcher's shortcut picker makes a shortcut that opens the main screen on a folder. */
@RunWith(RobolectricTestRunner.class)
public class FolderShortcutTest {

    /**
     * Polls up to 500 times, idling the main looper and then sleeping 10 ms each round, so it
     * gives up after about 5 seconds of sleep. The final assert fails the test if the condition
     * never held.
     */
    private static void waitFor(java.util.function.BooleanSupplier done) throws Exception {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void shortcutOfTheOnlyAccountsInboxOpensIt() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        final MailTestData data = new MailTestData(context);
        data.addMessage("Quarterly plan", "Bob <bob@example.test>", "Numbers attached", 1000L);

        final CreateShortcutActivityEmail picker = Robolectric.buildActivity(
                CreateShortcutActivityEmail.class, new Intent(Intent.ACTION_CREATE_SHORTCUT))
                .setup().get();
        final Intent next = shadowOf(picker).getNextStartedActivity();
        // One syncing account: straight to its folders.
        assertEquals(FolderSelectionActivity.class.getName(), next.getComponent().getClassName());

        final FolderSelectionActivity folders =
                Robolectric.buildActivity(FolderSelectionActivity.class, next).setup().get();
        // The adapter can be missing or empty until the folders load, so the click waits for at
        // least one row. Row 0 is the folder the test expects to be the inbox.
        waitFor(() -> folders.getListAdapter() != null && folders.getListAdapter().getCount() > 0);
        shadowOf(folders.getListView()).performItemClick(0);

        final ShadowActivity shadow = shadowOf(folders);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // The shortcut's launch intent travels inside the result as a parcelable extra, and its
        // data uri names the folder to open.
        final Intent open = shadow.getResultIntent().getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertNotNull(open);
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());

        final MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        // Idling lets the work MainActivity posted during setup run before its folder is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(open.getData(), main.getFolder().folderUri.fullUri);
        assertEquals(ViewMode.CONVERSATION_LIST, main.getViewMode().getMode());
    }
}
