package com.calvovik.android.crm.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.calvovik.android.R;
import com.calvovik.android.auth.RIQAccount;
import com.calvovik.android.data.network.NetworkUtil;
import com.calvovik.backend.BackendStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

/** J40: the settings screens open on their preferences; the signature editor saves through the backend. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private BackendStandIn mBackend;
    private Context mContext;
    private String mToken;
    private RIQPreferenceActivity mActivity;

    @Before
    public void setUp() throws Exception {
        mBackend = BackendStandIn.start(0);
        mBackend.createUser("ann@example.test", "secret", "Ann", "Lee");
        mContext = RuntimeEnvironment.getApplication();
        EnvironmentPreferenceFragment.updateCalvoVikEnvironmentsWithClusterURL(mContext, mBackend.getUrl());
        NetworkUtil.setEnvironment(EnvironmentPreferenceFragment.getEnvironmentUrl(mContext, "environment_riq"));
        mToken = NetworkUtil.authenticatePassword(mContext, "ann@example.test", "secret").getToken();
        RIQAccount.storeAuthToken(mToken);
        RIQAccount.updateSignature(mContext, "Cheers<br />Ann");
        mActivity = Robolectric.buildActivity(RIQPreferenceActivity.class).setup().get();
        idle();
    }

    @After
    public void tearDown() {
        mBackend.stop();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment current() {
        return mActivity.getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void theSettingsScreensShowTheirPreferences() {
        RIQPreferenceFragment settings = (RIQPreferenceFragment) current();
        assertNotNull(settings.findPreference("pref_email_settings"));
        assertNotNull(settings.findPreference("pref_logout"));

        mActivity.showEmailSettings();
        idle();
        RIQPreferenceEmailSettingFragment email = (RIQPreferenceEmailSettingFragment) current();
        // Plain-text signatures are shown with line breaks.
        assertEquals("Cheers\nAnn", email.findPreference("pref_email_signature").getSummary().toString());

        mActivity.showAbout();
        idle();
        RIQPreferenceAboutFragment about = (RIQPreferenceAboutFragment) current();
        assertEquals(RIQPreferenceAboutFragment.getVersionString(mActivity),
                about.findPreference("pref_version").getSummary());
    }

    @Test
    public void theSignatureIsSavedOnTheServerThenKeptLocally() throws Exception {
        mActivity.showEditEmailSignature();
        idle();
        EditText text = mActivity.findViewById(R.id.email_signature_text);
        assertEquals("Cheers\nAnn", text.getText().toString());

        text.setText("Best,\nAnn Lee");
        mActivity.findViewById(R.id.email_signature_save).performClick();

        waitFor(() -> "Best,<br />Ann Lee".equals(RIQAccount.getEMailSignature(mContext)));
        assertEquals("Best,<br />Ann Lee", NetworkUtil.getUserInfo(mToken, mContext).getEmailSig());
        assertEquals(mActivity.getString(R.string.pref_email_signature_save_success),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSignatureTheServerDidNotTakeIsNotKept() throws Exception {
        mActivity.showEditEmailSignature();
        idle();
        mBackend.stop();
        ((EditText) mActivity.findViewById(R.id.email_signature_text)).setText("Lost");
        mActivity.findViewById(R.id.email_signature_save).performClick();

        String failure = mActivity.getString(R.string.pref_email_signature_save_failure);
        waitFor(() -> failure.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Cheers<br />Ann", RIQAccount.getEMailSignature(mContext));
        assertFalse(mActivity.isFinishing());
    }
}
