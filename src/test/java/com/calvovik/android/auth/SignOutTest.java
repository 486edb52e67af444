/*
 * Robolectric tests that sign a user in against a BackendStandIn, seed one push registration and
 * one contact, then drive each sign-out path and check the backend and the device afterwards.
 * setUp clears process-wide statics through TestBackend before starting the backend, because each
 * test gets a new Application while statics survive; tearDown stops the backend and drops
 * RIQAccount's cached AccountManager. A full sign-out must remove the backend's push registration
 * (count 1 to 0), while a refused token clears only the device and leaves the count at 1.
 * assertSignedOutOnTheDevice is the device-side check all paths share.
 */
package com.calvovik.android.auth;

import static com.calvovik.android.auth.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Looper;
import android.preference.Preference;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.HostAuth;
import com.calvovik.android.R;
import com.calvovik.android.crm.LauncherActivity;
import com.calvovik.android.crm.MainActivity;
import com.calvovik.android.crm.prefs.RIQPreferenceActivity;
import com.calvovik.android.crm.prefs.RIQPreferenceFragment;
import com.calvovik.android.crm.prefs.RIQPreferences;
import com.calvovik.android.data.network.NetworkUtil;
import com.calvovik.android.data.providers.Contacts;
import com.calvovik.android.fcm.RegistrationIntentService;
import com.calvovik.android.start.DeviceJobsShadow;
import com.calvovik.android.start.DeviceSyncShadow;
import com.calvovik.backend.BackendStandIn;
import com.microsoft.exchange.ExchangeStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** J3: signing out from the settings or the licence dialog, and the forced sign-out that a token the backend refuses starts, back to sign-in. */
@RunWith(RobolectricTestRunner.class)
public class SignOutTest {

    static {
        // Runs in the static initializer so the property is set before the first Retrofit call in
        // this class; callbacks then land on the main looper that the tests idle.
        TestBackend.runRetrofitCallbacksOnMainLooper();
    }

    /**
     * Started fresh in every setUp and stopped in tearDown; its per-user records are what the
     * tests read to see what the app sent.
     */
    private BackendStandIn mBackend;
    private Context mContext;
    /**
     * Token from TestBackend.signIn, also held by the AccountManager account and RIQAccount; the
     * refused-token test matches it against the broadcast's old_token extra.
     */
    private String mToken;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        // The forget calls come before start, so nothing cached for an earlier test's Application
        // or databases reaches this one; start must precede signIn, which needs the app pointed at
        // the backend.
        TestBackend.forgetViewModelFactory();
        TestBackend.forgetMigrationHelpers();
        TestBackend.forgetWorkEnqueuers();
        mBackend = TestBackend.start(mContext);
        mToken = TestBackend.signIn(mContext);
        // The device's push registration, as RegistrationIntentService leaves it, and a synced contact.
        RIQPreferences.getDefaultUserPreferences(mContext).edit().putString("fcm_token", "fcm-1").commit();
        // Registers the push id so every test begins with exactly one backend registration for
        // pushRegistrations to count.
        assertTrue(NetworkUtil.postPushRegId(mToken, "fcm-1", mContext));
        ContentValues contact = new ContentValues();
        contact.put("riqid", "p1");
        contact.put("name", "Bob Stone");
        // One contact row, so the device check can show that sign-out empties the contacts table
        // (count 1 to 0).
        mContext.getContentResolver().insert(Contacts.CONTENT_URI, contact);
    }

    @After
    public void tearDown() throws Exception {
        mBackend.stop();
        // Without this the next test's RIQAccount would keep this test's AccountManager.
        TestBackend.forgetAccountManager();
    }

    /**
     * Checks three device traces: not logged in, the FCM token read back as an empty string, and
     * no contact rows; the cursor is closed by try-with-resources.
     */
    private void assertSignedOutOnTheDevice() {
        assertFalse(RIQAccount.isLoggedIn(mContext));
        assertEquals("", RegistrationIntentService.getFcmToken(mContext));
        try (Cursor contacts = mContext.getContentResolver().query(Contacts.CONTENT_URI, null, null, null, null)) {
            assertEquals(0, contacts.getCount());
        }
    }

    /**
     * Counts the backend's pushRegistrations records for the signed-in user; setUp leaves this at
     * 1.
     */
    private int pushRegistrations() {
        return mBackend.records("ann@example.test", "pushRegistrations").size();
    }

    @Test
    public void signOutInTheSettingsTellsTheBackendClearsTheDeviceAndOpensTheLauncher() throws Exception {
        RIQPreferenceActivity settings = Robolectric.buildActivity(RIQPreferenceActivity.class).setup().get();
        // Idles so the settings fragment is attached before it is looked up by id.
        shadowOf(Looper.getMainLooper()).idle();
        RIQPreferenceFragment fragment =
                (RIQPreferenceFragment) settings.getSupportFragmentManager().findFragmentById(R.id.fragment);
        Preference logout = fragment.findPreference("pref_logout");
        // Invokes the preference's click listener directly instead of simulating a tap on the
        // list.
        logout.getOnPreferenceClickListener().onPreferenceClick(logout);

        // Polled with waitFor because sign-out waits on a backend call whose callback runs on the
        // main looper.
        waitFor(settings::isFinishing);
        assertEquals(LauncherActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        // The backend had the sign-out with the device's registration id.
        assertEquals(0, pushRegistrations());
        assertSignedOutOnTheDevice();
    }

    @Test
    public void aRefusedTokenSignsOutOnTheDeviceOnlyAndAsksForSignIn() {
        // Collects every login_required broadcast; only the first is examined.
        List<Intent> loginRequired = new ArrayList<>();
        LocalBroadcastManager.getInstance(mContext).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loginRequired.add(intent);
            }
        }, new IntentFilter("com.calvovik.android.auth/login_required"));
        // An open MainActivity, so the test can show an open screen reacts to the login-required
        // event by finishing.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Signed out elsewhere: the backend drops the token and keeps the device's registration.
        NetworkUtil.signout(mContext, mToken, "");

        // With the token dropped by the backend this call returns null, and the test expects the
        // refusal to start the forced sign-out that the idle below lets run.
        assertNull(NetworkUtil.getUserInfo(mToken, mContext));
        // Delivers the local broadcast and the main screen's reaction, both queued on the main
        // looper.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(mToken, loginRequired.get(0).getStringExtra("old_token"));
        // The open main screen hands over to sign-in.
        assertTrue(main.isFinishing());
        assertEquals(LauncherActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Still 1: the signout call above passed an empty registration id, and the forced path
        // never removes it.
        assertEquals(1, pushRegistrations());
        assertSignedOutOnTheDevice();
    }

    @Test
    @Config(shadows = {DeviceJobsShadow.class, DeviceSyncShadow.class}) // the device runs the queued work and syncs
    public void licenceLogoutTappedAtOnceAfterAnExchangeConnectLeavesNoMailAccount() throws Exception {
        // false: Logout is tapped as soon as the dialog shows, possibly before the mail account
        // exists.
        licenceLogoutAfterAnExchangeConnect(false);
    }

    @Test
    @Config(shadows = {DeviceJobsShadow.class, DeviceSyncShadow.class})
    public void licenceLogoutOnceTheMailAccountExistsRemovesIt() throws Exception {
        // true: the test first waits for the account manager to hold one Exchange account.
        licenceLogoutAfterAnExchangeConnect(true);
    }

    /** A CRM org's user connects an Exchange mailbox, opens the main screen and taps the licence dialog's Logout. */
    private void licenceLogoutAfterAnExchangeConnect(boolean onceTheAccountExists) throws Exception {
        // Collects exceptions from any thread, since work the main screen started may fail after
        // it finishes; the previous handler is restored in finally.
        List<Throwable> uncaught = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        // The port it actually listens on is read back with getPort for the server field.
        ExchangeStandIn exchange = new ExchangeStandIn().start(0);
        ActivityController<MainActivity> main = null;
        try {
            exchange.addMailbox("ann@corp.test", "pw", "ann@corp.test");
            // Makes the user's org a CRM org, which the test expects to lead to the licence dialog
            // on the main screen.
            TestBackend.crmOrg(mContext, mBackend, "ann@example.test");
            AuthenticatorActivity auth = Robolectric.buildActivity(AuthenticatorActivity.class).setup().get();
            // Opens the Exchange connect form; the idle lets its fields exist before they are
            // filled.
            auth.onHandleExchangeConnectEmail();
            shadowOf(Looper.getMainLooper()).idle();
            ((EditText) auth.findViewById(R.id.email_address_edit_text)).setText("ann@corp.test");
            ((EditText) auth.findViewById(R.id.password_edit_text)).setText("pw");
            ((EditText) auth.findViewById(R.id.server_endpoint_edit_text)).setText("https://127.0.0.1:" + exchange.getPort());
            auth.findViewById(R.id.login_button).performClick();
            // Two data sources: the CRM one from crmOrg and the one the connect adds.
            waitFor(() -> mBackend.records("ann@example.test", "datasources").size() == 2);

            LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
            // MainActivity is built from the intent the launcher started, as a signed-in start
            // would reach it.
            main = Robolectric.buildActivity(MainActivity.class, shadowOf(launcher).getNextStartedActivity()).setup();
            MainActivity activity = main.get();
            if (onceTheAccountExists) {
                waitFor(() -> AccountManager.get(mContext).getAccountsByType("com.calvovik.android.exchange").length == 1);
            }
            // Waits for the licence dialog; its positive button is the Logout being tested.
            waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Sign-out counts as done once the screen is finishing and the backend registration is
            // gone.
            waitFor(() -> activity.isFinishing() && pushRegistrations() == 0);
            // Whatever the main screen had going has time to end.
            for (int i = 0; i < 50; i++) {
                // Fifty rounds of 100 ms looper time plus 20 ms real sleep, about 5 s of scheduled
                // time and 1 s of wall time for delayed and background work to end.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(20);
            }

            LauncherActivity signIn = Robolectric.buildActivity(LauncherActivity.class,
                    shadowOf(activity).getNextStartedActivity()).setup().get();
            // The launcher built from main's intent starts nothing, so it stays on sign-in instead
            // of forwarding to the main screen.
            assertNull(shadowOf(signIn).getNextStartedActivity());
            assertNull(NetworkUtil.getUserInfo(mToken, mContext));
            // Mail account, host auths and every system account must be gone; comparing with "[]"
            // prints any leftover in the failure message.
            assertNull(Account.restoreAccountWithAddress(mContext, "ann@corp.test"));
            try (Cursor hostAuths = mContext.getContentResolver().query(HostAuth.CONTENT_URI, null, null, null, null)) {
                assertEquals(0, hostAuths.getCount());
            }
            assertEquals("[]", Arrays.toString(AccountManager.get(mContext).getAccounts()));
            // No thread may have thrown during the run, including work still going when the screen
            // finished.
            assertEquals("[]", uncaught.toString());
        } finally {
            if (main != null) {
                // Ends the activity's lifecycle so its teardown runs before the Exchange server
                // stops and the next test starts.
                main.pause().stop().destroy(); // as the finished task goes on a device
            }
            exchange.stop();
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }
}
