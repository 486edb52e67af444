package com.android.mail.compose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;

import com.android.email.provider.EmailProvider;
import com.android.email.service.GmailTestAccount;
import com.android.emailcommon.provider.EmailContent;
import com.calvovik.android.R;
import com.calvovik.android.auth.RIQAccount;
import com.calvovik.android.crm.prefs.EnvironmentPreferenceFragment;
import com.calvovik.android.data.network.NetworkUtil;
import com.calvovik.backend.BackendStandIn;
import com.googleapis.standin.GmailStandIn;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.List;

/** J10: a message set to be sent later goes to the backend's send-later queue, not the outbox. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ComposeSendLaterTest {
    private static final String USER = "me@example.com";

    private BackendStandIn mBackend;
    private GmailStandIn mGmail;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(EmailProvider.class, EmailContent.AUTHORITY);
        mGmail = new GmailStandIn("token-1");
        GmailTestAccount.create(context, mGmail, "token-1");
        mBackend = BackendStandIn.start(0);
        mBackend.createUser(USER, "secret", "Me", "Myself");
        EnvironmentPreferenceFragment.updateCalvoVikEnvironmentsWithClusterURL(context,
                mBackend.getUrl());
        NetworkUtil.setEnvironment(
                EnvironmentPreferenceFragment.getEnvironmentUrl(context, "environment_riq"));
        final String token = NetworkUtil.authenticatePassword(context, USER, "secret").getToken();
        RIQAccount.storeAuthToken(token);
        NetworkUtil.setListener(new NetworkUtil.NetworkUtilListener() {
            @Override public void onLoginTurnedInvalid(String authToken) { }
            @Override public String authTokenRequested() { return token; }
            @Override public boolean isNetworkAvailable() { return true; }
            @Override public boolean shouldUploadCallLog() { return false; }
        });
    }

    @After
    public void tearDown() {
        NetworkUtil.setListener(null);
        mBackend.stop();
        mGmail.stop();
    }

    @Test
    public void sendLaterGoesToBackend() throws Exception {
        Intent intent = new Intent("com.calvovik.mail.intent.action.LAUNCH_COMPOSE");
        RIQComposeActivity activity =
                Robolectric.buildActivity(RIQComposeActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.to)).setText("ann@example.com");
        ((EditText) activity.findViewById(R.id.subject)).setText("Tomorrow");
        Calendar when = Calendar.getInstance();
        when.add(Calendar.DAY_OF_MONTH, 1);
        activity.onSendLater(true, when);

        activity.send();
        Object bridge = shadowOf((android.webkit.WebView) activity.findViewById(
                R.id.compose_body_web_view)).getJavascriptInterface("composeBody");
        Method ready = bridge.getClass().getMethod("onBodyHtmlForSendingReady", String.class,
                String.class, boolean.class);
        ready.setAccessible(true);
        ready.invoke(bridge, "<div>Later</div>", "Later", false);
        for (int i = 0; i < 500 && !activity.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        assertTrue("toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast()
                + " queued: " + mBackend.records(USER, "sendLater"), activity.isFinishing());
        List<JsonObject> queued = mBackend.records(USER, "sendLater");
        assertEquals(1, queued.size());
        assertEquals(when.getTimeInMillis(), queued.get(0).get("targetTime").getAsLong());
        assertEquals("Tomorrow",
                queued.get(0).getAsJsonObject("emailMessage").get("subject").getAsString());
        try (Cursor c = context().getContentResolver().query(EmailContent.Message.CONTENT_URI,
                EmailContent.ID_PROJECTION, null, null, null)) {
            assertEquals(0, c.getCount());
        }
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }
}
