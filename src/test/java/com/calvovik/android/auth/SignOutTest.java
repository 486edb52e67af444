package com.calvovik.android.auth;

import static com.calvovik.android.auth.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Looper;
import android.preference.Preference;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calvovik.android.R;
import com.calvovik.android.crm.LauncherActivity;
import com.calvovik.android.crm.MainActivity;
import com.calvovik.android.crm.prefs.RIQPreferenceActivity;
import com.calvovik.android.crm.prefs.RIQPreferenceFragment;
import com.calvovik.android.crm.prefs.RIQPreferences;
import com.calvovik.android.data.network.NetworkUtil;
import com.calvovik.android.data.providers.Contacts;
import com.calvovik.android.fcm.RegistrationIntentService;
import com.calvovik.backend.BackendStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** J3: signing out from the settings, and the forced sign-out that a token the backend refuses starts, back to sign-in. */
@RunWith(RobolectricTestRunner.class)
public class SignOutTest {

    private BackendStandIn mBackend;
    private Context mContext;
    private String mToken;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        mBackend = TestBackend.start(mContext);
        mToken = TestBackend.signIn(mContext);
        // The device's push registration, as RegistrationIntentService leaves it, and a synced contact.
        RIQPreferences.getDefaultUserPreferences(mContext).edit().putString("fcm_token", "fcm-1").commit();
        assertTrue(NetworkUtil.postPushRegId(mToken, "fcm-1", mContext));
        ContentValues contact = new ContentValues();
        contact.put("riqid", "p1");
        contact.put("name", "Bob Stone");
        mContext.getContentResolver().insert(Contacts.CONTENT_URI, contact);
    }

    @After
    public void tearDown() throws Exception {
        mBackend.stop();
        TestBackend.forgetAccountManager();
    }

    private void assertSignedOutOnTheDevice() {
        assertFalse(RIQAccount.isLoggedIn(mContext));
        assertEquals("", RegistrationIntentService.getFcmToken(mContext));
        try (Cursor contacts = mContext.getContentResolver().query(Contacts.CONTENT_URI, null, null, null, null)) {
            assertEquals(0, contacts.getCount());
        }
    }

    private int pushRegistrations() {
        return mBackend.records("ann@example.test", "pushRegistrations").size();
    }

    @Test
    public void signOutInTheSettingsTellsTheBackendClearsTheDeviceAndOpensTheLauncher() throws Exception {
        RIQPreferenceActivity settings = Robolectric.buildActivity(RIQPreferenceActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RIQPreferenceFragment fragment =
                (RIQPreferenceFragment) settings.getSupportFragmentManager().findFragmentById(R.id.fragment);
        Preference logout = fragment.findPreference("pref_logout");
        logout.getOnPreferenceClickListener().onPreferenceClick(logout);

        waitFor(settings::isFinishing);
        assertEquals(LauncherActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        // The backend had the sign-out with the device's registration id.
        assertEquals(0, pushRegistrations());
        assertSignedOutOnTheDevice();
    }

    @Test
    public void aRefusedTokenSignsOutOnTheDeviceOnlyAndAsksForSignIn() {
        List<Intent> loginRequired = new ArrayList<>();
        LocalBroadcastManager.getInstance(mContext).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loginRequired.add(intent);
            }
        }, new IntentFilter("com.calvovik.android.auth/login_required"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Signed out elsewhere: the backend drops the token and keeps the device's registration.
        NetworkUtil.signout(mContext, mToken, "");

        assertNull(NetworkUtil.getUserInfo(mToken, mContext));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(mToken, loginRequired.get(0).getStringExtra("old_token"));
        // The open main screen hands over to sign-in.
        assertTrue(main.isFinishing());
        assertEquals(LauncherActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, pushRegistrations());
        assertSignedOutOnTheDevice();
    }
}
