/*
 * Signs a user in against a local backend through TestBackend, stores a local signature, and opens
 * RIQPreferenceActivity, whose current screen is always the fragment in R.id.fragment. Each test
 * moves between screens with the activity's show methods, then runs the main looper so the
 * fragment transaction lands before it inspects current(). Services that JobScheduler would
 * normally run are invoked directly through reflection on onHandleWork. Saves that go through the
 * network are awaited with TestBackend.waitFor, which polls until the given condition holds.
 * tearDown stops the backend and resets the account manager state that TestBackend set up.
 */
package com.calvovik.android.crm.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static com.calvovik.android.auth.TestBackend.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.os.Looper;
import android.preference.Preference;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.calvovik.android.R;
import com.calvovik.android.auth.RIQAccount;
import com.calvovik.android.auth.TestBackend;
import com.calvovik.android.data.network.NetworkUtil;
import com.calvovik.android.utils.DebugLogIntentService;
import com.calvovik.backend.BackendStandIn;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.android.mail.CreateNotificationChannelsService;
import com.calvovik.android.data.model.DataSource;
import com.calvovik.android.data.sync.SyncAdapter;
import com.calvovik.android.data.util.NotificationChannelUtil;
import com.calvovik.android.salesforce.SalesforceObjectTypesPickerFragment;
import com.calvovik.android.salesforce.SalesforcePreferenceFragment;
import com.calvovik.android.salesforce.SalesforceRecordQueryFilterFragment;
import com.calvovik.android.salesforce.SalesforceSharingSettingsFragment;
import org.robolectric.shadows.ShadowDialog;
import com.google.gson.JsonObject;
import org.robolectric.fakes.RoboMenuItem;
import java.lang.reflect.Method;
import java.time.Duration;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** J40: the settings screens open on their preferences; the signature editor saves through the backend. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private BackendStandIn mBackend;
    private Context mContext;
    /**
     * The token from signIn, used to read the user's record straight from the backend.
     */
    private String mToken;
    private RIQPreferenceActivity mActivity;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        mBackend = TestBackend.start(mContext);
        mToken = TestBackend.signIn(mContext);
        // The signature is stored before the activity is built, so every screen reads it from the
        // start; it uses the server's <br /> form.
        RIQAccount.updateSignature(mContext, "Cheers<br />Ann");
        mActivity = Robolectric.buildActivity(RIQPreferenceActivity.class).setup().get();
        // Runs the fragment transactions posted while the activity was set up, so current() finds
        // the main settings fragment.
        idle();
    }

    @After
    public void tearDown() throws Exception {
        mBackend.stop();
        TestBackend.forgetAccountManager();
    }

    /**
     * Runs everything queued on the main looper, which is where fragment commits and UI callbacks
     * wait.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each show method replaces the fragment in R.id.fragment, so this always returns the screen
     * shown last.
     */
    private Fragment current() {
        return mActivity.getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    @Test
    public void theSettingsScreensShowTheirPreferences() {
        RIQPreferenceFragment settings = (RIQPreferenceFragment) current();
        assertNotNull(settings.findPreference("pref_email_settings"));
        assertNotNull(settings.findPreference("pref_logout"));

        // The show methods only queue their transaction, so idle must run before current() is cast
        // to the new type.
        mActivity.showEmailSettings();
        idle();
        RIQPreferenceEmailSettingFragment email = (RIQPreferenceEmailSettingFragment) current();
        // Plain-text signatures are shown with line breaks.
        assertEquals("Cheers\nAnn", email.findPreference("pref_email_signature").getSummary().toString());

        mActivity.showAbout();
        idle();
        RIQPreferenceAboutFragment about = (RIQPreferenceAboutFragment) current();
        // The expected value comes from the same static helper the screen uses, so the test does
        // not depend on the build's version text.
        assertEquals(RIQPreferenceAboutFragment.getVersionString(mActivity),
                about.findPreference("pref_version").getSummary());
    }

    @Test
    public void sendLogForDiagnosisStartsTheLogService() {
        RIQPreferenceFragment settings = (RIQPreferenceFragment) current();
        Preference sendLog = settings.findPreference("pref_send_log_for_diagnosis");
        // The click listener is called directly instead of tapping the row.
        sendLog.getOnPreferenceClickListener().onPreferenceClick(sendLog);

        // Scheduling is the only effect checked. get(0) relies on this being the only pending job
        // in the test's new application.
        JobInfo job = mContext.getSystemService(JobScheduler.class).getAllPendingJobs().get(0);
        assertEquals(DebugLogIntentService.class.getName(), job.getService().getClassName());
    }

    /** A log the service could not write (Robolectric has no logcat) is reported on the Settings screen. */
    @Test
    public void aFailedSendLogShowsItsMessage() throws Exception {
        RIQPreferenceFragment settings = (RIQPreferenceFragment) current();
        Preference sendLog = settings.findPreference("pref_send_log_for_diagnosis");
        sendLog.getOnPreferenceClickListener().onPreferenceClick(sendLog);

        // onHandleWork is not public, so it is made accessible and run on the test thread;
        // JobScheduler under Robolectric does not run the job itself.
        Method work = DebugLogIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        work.setAccessible(true);
        work.invoke(Robolectric.setupService(DebugLogIntentService.class), new Intent());
        // The result waits for the "Logging started" message to go, then shows for a few seconds.
        String error = mActivity.getString(R.string.pref_send_log_for_diagnosis_finish_logging_error);
        TextView message = null;
        // Advances the clock up to 30 times by 100 ms, about 3 s of simulated time, re-reading the
        // snackbar text each step and stopping as soon as it shows the error string.
        for (int step = 0; step < 30 && (message == null || !error.contentEquals(message.getText())); step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            message = mActivity.findViewById(R.id.snackbar_text);
        }
        assertEquals(error, message.getText().toString());
        // The text must also be visible, not just present in the view tree.
        assertTrue(message.isShown());
    }

    @Test
    public void theSignatureIsSavedOnTheServerThenKeptLocally() throws Exception {
        mActivity.showEditEmailSignature();
        idle();
        EditText text = mActivity.findViewById(R.id.email_signature_text);
        // The editor shows the stored <br /> form as a newline.
        assertEquals("Cheers\nAnn", text.getText().toString());

        text.setText("Best,\nAnn Lee");
        // Saving runs off the main thread, so the outcome is polled instead of checked right after
        // the click.
        mActivity.findViewById(R.id.email_signature_save).performClick();

        // The local copy changes only after the server accepts it, and it is stored back in <br />
        // form: "Best,\nAnn Lee" becomes "Best,<br />Ann Lee".
        waitFor(() -> "Best,<br />Ann Lee".equals(RIQAccount.getEMailSignature(mContext)));
        // The backend's own record must hold the same converted text.
        assertEquals("Best,<br />Ann Lee", NetworkUtil.getUserInfo(mToken, mContext).getEmailSig());
        assertEquals(mActivity.getString(R.string.pref_email_signature_save_success),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSignatureTheServerDidNotTakeIsNotKept() throws Exception {
        mActivity.showEditEmailSignature();
        idle();
        // Stopping the backend after the editor opens makes the save request fail.
        mBackend.stop();
        ((EditText) mActivity.findViewById(R.id.email_signature_text)).setText("Lost");
        mActivity.findViewById(R.id.email_signature_save).performClick();

        String failure = mActivity.getString(R.string.pref_email_signature_save_failure);
        waitFor(() -> failure.equals(ShadowToast.getTextOfLatestToast()));
        // After the failure the local signature is still the one from setUp, and the editor stays
        // open.
        assertEquals("Cheers<br />Ann", RIQAccount.getEMailSignature(mContext));
        assertFalse(mActivity.isFinishing());
    }
    /** The CRM org's settings open on their views: favourite objects, the object picker, the suggested-record filter. */
    @Test
    public void theCrmSettingsScreensShowTheirViews() {
        // Stores a data source with this uri as the organization, so showOrganizationSettings
        // opens SalesforcePreferenceFragment.
        DataSource salesforce = new DataSource();
        salesforce.setId("sf1");
        salesforce.setUri("com.calvovik.data.salesforce");
        salesforce.setDisplayName("Acme org");
        RIQDefaultSharedPreferences.getInstance(mContext).updateOrganization(salesforce);
        mActivity.showOrganizationSettings();
        idle();
        SalesforcePreferenceFragment crm = (SalesforcePreferenceFragment) current();
        assertNotNull(crm.findPreference("pref_send_log_mail"));

        // The click handler is called on the fragment itself with the favourite-objects
        // preference.
        crm.onPreferenceClick(crm.findPreference("pref_favorite_objects"));
        idle();
        RecyclerView favorites = mActivity.findViewById(R.id.favorite_object_type_list);
        // RecyclerView only creates and binds its rows during measure and layout, which nothing
        // triggers here, so a fixed 480 by 800 pass is forced to get at least one child.
        favorites.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        favorites.layout(0, 0, 480, 800);
        TextView first = favorites.getChildAt(0).findViewById(R.id.sfdc_object_name);
        assertFalse(first.getText().toString().isEmpty());
        assertNotNull(favorites.getChildAt(0).findViewById(R.id.sfdc_object_handle));

        ((Fragment) current()).onOptionsItemSelected(new RoboMenuItem(R.id.action_add_objects));
        idle();
        assertTrue(current() instanceof SalesforceObjectTypesPickerFragment);
        assertNotNull(mActivity.findViewById(R.id.salesforce_object_list));

        mActivity.showSalesforceSuggestedRecordSettings();
        idle();
        Spinner pastMonths = mActivity.findViewById(R.id.salesforce_record_query_filter_lower_bound_spinner);
        // The lower-bound spinner must start on the label that getPastFilterString builds for 6.
        assertEquals(SalesforceRecordQueryFilterFragment.getPastFilterString(mContext, 6), pastMonths.getSelectedItem());
        assertNotNull(mActivity.findViewById(R.id.salesforce_record_query_filter_hide_internal_switch));

        // Shown through the activity's framework FragmentManager, not the support one, and the
        // result is read from the latest dialog that Robolectric records.
        SalesforceSharingSettingsFragment.newInstance("sf1", null, null, null, null, null)
                .show(mActivity.getFragmentManager(), "sharing");
        idle();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.sfdc_sharing_status_groups_radio_button));
    }

    /** Each mailbox the backend holds gets its notification channel when the channels are made. */
    @Test
    public void theMailboxesGetTheirNotificationChannels() throws Exception {
        // Adds a mailbox data source to the backend and syncs data sources into the app, so the
        // channel service has a mailbox to create a channel for.
        JsonObject gmail = new JsonObject();
        gmail.addProperty("uri", "com.calvovik.data.email.google");
        gmail.addProperty("status", "ACTIVE");
        gmail.addProperty("email", "Ann.Work@example.test");
        gmail.addProperty("displayName", "Work mail");
        mBackend.add("ann@example.test", "datasources", gmail);
        SyncAdapter.syncDataSources(mToken, mContext);

        // Run directly through reflection, as with the log service, so the channels exist before
        // the assertion.
        Method work = CreateNotificationChannelsService.class.getDeclaredMethod("onHandleWork", Intent.class);
        work.setAccessible(true);
        work.invoke(Robolectric.setupService(CreateNotificationChannelsService.class), new Intent());

        NotificationManager notifications = mContext.getSystemService(NotificationManager.class);
        // The channel id is derived from the mailbox address by NotificationChannelUtil, the same
        // helper the service is expected to use.
        assertNotNull(notifications.getNotificationChannel(
                NotificationChannelUtil.getEmailNotificationChannelId("Ann.Work@example.test")));
    }
}
