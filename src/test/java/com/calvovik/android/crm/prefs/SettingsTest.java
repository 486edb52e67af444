package com.calvovik.android.crm.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static com.calvovik.android.auth.TestBackend.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.calvovik.android.R;
import com.calvovik.android.auth.RIQAccount;
import com.calvovik.android.auth.TestBackend;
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

/** J40: the settings screens open on their preferences; the signature editor saves through the backend. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private BackendStandIn mBackend;
    private Context mContext;
    private String mToken;
    private RIQPreferenceActivity mActivity;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        mBackend = TestBackend.start(mContext);
        mToken = TestBackend.signIn(mContext);
        RIQAccount.updateSignature(mContext, "Cheers<br />Ann");
        mActivity = Robolectric.buildActivity(RIQPreferenceActivity.class).setup().get();
        idle();
    }

    @After
    public void tearDown() throws Exception {
        mBackend.stop();
        TestBackend.forgetAccountManager();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment current() {
        return mActivity.getSupportFragmentManager().findFragmentById(R.id.fragment);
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
