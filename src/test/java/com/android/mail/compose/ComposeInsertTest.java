package com.android.mail.compose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.Editable;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.android.email.provider.EmailProvider;
import com.android.email.service.GmailTestAccount;
import com.android.emailcommon.provider.EmailContent;
import com.calvovik.android.R;
import com.calvovik.android.data.providers.EmailTemplates;
import com.calvovik.android.data.providers.RIQContentProvider;
import com.google.android.libraries.places.api.Places;
import com.googleapis.standin.GmailStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** J12 (";" shortcuts) and J14 (insert a location) in the compose screen. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ComposeInsertTest {
    private GmailStandIn mGmail;
    private RIQComposeActivity mActivity;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(EmailProvider.class, EmailContent.AUTHORITY);
        Robolectric.buildContentProvider(RIQContentProvider.class)
                .create("com.calvovik.android.contactprovider");
        mGmail = new GmailStandIn("token-1");
        GmailTestAccount.create(context, mGmail, "token-1");
        context.getContentResolver().insert(EmailTemplates.CONTENT_URI,
                EmailTemplates.dtoToContentValues(
                        EmailTemplates.newInstance("t1", ";ty", "Thank you!")));
        Places.initialize(context, "test-key");
        mActivity = Robolectric.buildActivity(RIQComposeActivity.class,
                new Intent("com.calvovik.mail.intent.action.LAUNCH_COMPOSE")).setup().get();
    }

    @After
    public void tearDown() {
        mGmail.stop();
    }

    private void idle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void shortcutInSubjectExpandsToTemplate() throws Exception {
        idle(); // the templates load in the background
        EditText subject = mActivity.findViewById(R.id.subject);
        for (char ch : "Thanks ;ty ".toCharArray()) {
            Editable text = subject.getText();
            text.insert(subject.getSelectionEnd(), String.valueOf(ch));
        }
        assertTrue(subject.getText().toString(),
                subject.getText().toString().startsWith("Thanks Thank you! "));
    }

    @Test
    public void pickedPlaceGoesIntoBody() throws Exception {
        mActivity.onInsertLocation();
        idle();
        InsertLocationFragment fragment = (InsertLocationFragment) mActivity
                .getSupportFragmentManager()
                .findFragmentByTag("compose_activity.insert_location_fragment");
        assertNotNull(fragment);
        fragment.onQueryTextChange("Cafe Luna");
        idle();
        RecyclerView list = mActivity.findViewById(R.id.insert_location_recycler_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        assertEquals(1, list.getAdapter().getItemCount());
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();

        String url = shadowOf((WebView) mActivity.findViewById(R.id.compose_body_web_view))
                .getLastLoadedUrl();
        assertEquals("javascript:insertLocation(\"Cafe Luna\");", url);
        assertTrue(mActivity.getViewMode().isComposeMode());
    }
}
