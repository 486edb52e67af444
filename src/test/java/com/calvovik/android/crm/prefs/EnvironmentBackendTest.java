/*
 * Starts a local backend holding one user, writes its URL into the environment settings, and
 * points NetworkUtil at the environment URL read back from those settings, so each test's network
 * calls reach that backend. The tests sign in with a password, store a signature and read it back,
 * and listen for the local broadcast sent when a token is refused. A third test drives the
 * environment preference screen, hosted in HostActivity, to repoint the app. setUp must run its
 * two environment steps in this order, because setEnvironment takes the URL that getEnvironmentUrl
 * reads back from the settings just written.
 */
package com.calvovik.android.crm.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calvovik.android.data.network.NetworkUtil;
import com.calvovik.backend.BackendStandIn;
import com.calvovik.dto.client.ApiTokenDTO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The app's network code signs in against the backend stand-in that the environment setting names. */
@RunWith(RobolectricTestRunner.class)
public class EnvironmentBackendTest {

    /**
     * A new backend is started before each test and stopped after it, so no user or stored value
     * carries over between tests.
     */
    private BackendStandIn mBackend;
    private Context mContext;

    /** Hosts the environment screen, as the sign-in and settings activities do. */
    public static class HostActivity extends FragmentActivity implements EnvironmentPreferenceFragment.Listener {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The container gets its own id, android.R.id.content + 1, and the environment test
            // commits its fragment into that same id, so the two values must stay equal.
            FrameLayout container = new FrameLayout(this);
            container.setId(android.R.id.content + 1);
            setContentView(container);
        }

        /**
         * Left empty because none of these tests picks a custom domain, so there is nothing to
         * record.
         */
        @Override
        public void onSalesforceCustomDomainSelected(String customDomain) {
        }
    }

    @Before
    public void setUp() throws Exception {
        // The tests never fix a port; every URL comes from getUrl after the backend has started.
        mBackend = BackendStandIn.start(0);
        mBackend.createUser("ann@example.test", "secret", "Ann", "Lee");
        mContext = RuntimeEnvironment.getApplication();
        // The setting, then the app's own way of applying it.
        EnvironmentPreferenceFragment.updateCalvoVikEnvironmentsWithClusterURL(mContext, mBackend.getUrl());
        NetworkUtil.setEnvironment(EnvironmentPreferenceFragment.getEnvironmentUrl(mContext, "environment_riq"));
    }

    @After
    public void tearDown() {
        mBackend.stop();
    }

    @Test
    public void signsInAndReadsBackWhatAnEarlierCallStored() {
        // authenticatePassword returns null on a wrong password, as the next test shows, so a
        // failed sign-in here fails on getToken.
        ApiTokenDTO token = NetworkUtil.authenticatePassword(mContext, "ann@example.test", "secret");

        assertTrue(NetworkUtil.postEmailSignature(token.getToken(), "Best, Ann", mContext));
        // The value comes back through a second request, getUserInfo, made with the same token,
        // not from the return value of the post.
        assertEquals("Best, Ann", NetworkUtil.getUserInfo(token.getToken(), mContext).getEmailSig());
    }

    @Test
    public void aRefusedTokenTurnsIntoLoginRequiredButAWrongPasswordDoesNot() {
        // Collects every login_required intent delivered, so the test can count them after each
        // call.
        List<Intent> received = new ArrayList<>();
        LocalBroadcastManager.getInstance(mContext).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter("com.calvovik.android.auth/login_required"));

        // Running the main looper lets any queued local broadcast arrive before the list is
        // checked; without idle the list would be empty whether or not a broadcast was sent.
        assertNull(NetworkUtil.authenticatePassword(mContext, "ann@example.test", "wrong"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(received.isEmpty());

        // A token the backend refuses must produce exactly one login_required broadcast, unlike
        // the wrong password above, which produces none.
        assertNull(NetworkUtil.getUserInfo("not-a-token", mContext));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received.size());
    }

    @Test
    public void theEnvironmentScreenPointsTheAppAtTheUrlEntered() {
        // The stored environment is cleared and reapplied, so NetworkUtil no longer points at the
        // backend until the screen's change listener sets it.
        EnvironmentPreferenceFragment.clearEnvironmentPreferences(mContext);
        NetworkUtil.setEnvironment(EnvironmentPreferenceFragment.getEnvironmentUrl(mContext, "environment_riq"));
        HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        EnvironmentPreferenceFragment fragment = EnvironmentPreferenceFragment.newInstance("environment_riq", null);
        host.getSupportFragmentManager().beginTransaction().replace(android.R.id.content + 1, fragment).commitNow();
        EditTextPreference url = (EditTextPreference) fragment.findPreference("environment_riq");

        // The change listener is called directly with the backend URL, skipping the text dialog;
        // this listener is the step under test that applies the new URL.
        url.getOnPreferenceChangeListener().onPreferenceChange(url, mBackend.getUrl());

        // The sign-in can only succeed if the listener has pointed NetworkUtil back at the
        // backend.
        assertNotNull(NetworkUtil.authenticatePassword(mContext, "ann@example.test", "secret"));
    }
}
