package com.salesforce.chatter.reactnative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.android.calendar.CalendarController;
import com.android.calendar.EventInfoActivity;
import com.android.calendar.event.model.SalesforceRecordInfo;
import com.android.emailcommon.provider.EmailContent;
import com.calvovik.android.auth.TestBackend;
import com.calvovik.android.crm.LauncherActivity;
import com.calvovik.android.data.providers.DataSources;
import com.calvovik.orgapi.OrgApiStandIn;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.salesforce.androidsdk.app.SalesforceSDKManager;
import com.salesforce.androidsdk.rest.RestClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** J31: the bridges as InboxReactPackage creates them, called as the JavaScript bundle would. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class InboxReactPackageTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final ReactApplicationContext mContext = new ReactApplicationContext(mApp);

    private <T extends NativeModule> T module(Class<T> type) {
        for (NativeModule module : new InboxReactPackage().createNativeModules(mContext)) {
            if (type.isInstance(module)) {
                return type.cast(module);
            }
        }
        throw new AssertionError(type.getName());
    }

    @Test
    public void navigationOpensTheEventWithItsTimesInMillisAndItsRecord() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        mContext.onHostResume(activity);

        module(InboxNavigationReactBridge.class).openCalendarEventInfo("42", "3", 1_700_000_000, 1_700_003_600,
                false, JavaOnlyMap.of("recordId", "001A", "recordType", "Account", "recordName", "Acme"));

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(EventInfoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("content://com.android.calendar/events/42", intent.getData().toString());
        assertEquals(1_700_000_000_000L, intent.getLongExtra(CalendarController.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals(1_700_003_600_000L, intent.getLongExtra(CalendarController.EXTRA_EVENT_END_TIME, 0));
        SalesforceRecordInfo record = intent.getParcelableExtra("primary_record");
        assertEquals("001A", record.mId);
    }

    @Test
    public void dismissingAnEmailInsightDismissesAllWithItsKeyAndQueuesThemForTheServer() throws Exception {
        long first = insertInsight("key1", "m1");
        insertInsight("key1", "m2");
        long other = insertInsight("key2", "m1");
        List<Boolean> succeeded = new ArrayList<>();

        module(InboxInsightReactBridge.class).dismissEmailInsight(String.valueOf(first),
                args -> succeeded.add(false), args -> succeeded.add(true));

        TestBackend.waitFor(() -> statuses("status = 'DISMISSED'") == 2);
        assertEquals(List.of(true), succeeded);
        assertEquals(1, statuses("_id = " + other + " AND status = 'NEW'"));
        try (Cursor queued = mApp.getContentResolver().query(EmailContent.Insight.UPDATED_CONTENT_URI,
                EmailContent.Insight.UPDATED_CONTENT_PROJECTION, null, null, null)) {
            assertEquals(2, queued.getCount());
        }
    }

    @Test
    public void netBridgeCreatesAndQueriesRecordsInTheOrg() throws Exception {
        OrgApiStandIn org = OrgApiStandIn.start("sf-token", "005U1", 0);
        try {
            org.addType("Account", "Account", "001", null, null);
            ContentValues salesforce = new ContentValues();
            salesforce.put("riq_id", "sf1");
            salesforce.put("uri", "com.calvovik.data.salesforce");
            salesforce.put("username", "ann@acme.test");
            salesforce.put("status", "ACTIVE");
            salesforce.put("access_token", "sf-token");
            salesforce.put("instance_url", org.getInstanceUrl());
            salesforce.put("user_id", "005U1");
            mApp.getContentResolver().insert(DataSources.CONTENT_URI, salesforce);
            SalesforceSDKManager.initNative(mApp, LauncherActivity.class);
            SalesforceNetReactBridge bridge = module(SalesforceNetReactBridge.class);
            List<Object> answers = new ArrayList<>();

            bridge.sendRequest(JavaOnlyMap.of("method", "POST", "path", "/v44.0/sobjects/Account",
                    "queryParams", JavaOnlyMap.of("Name", "Acme & Sons")), args -> answers.add(args[0]),
                    args -> answers.add("error " + args[0]));
            TestBackend.waitFor(() -> answers.size() == 1);
            bridge.sendRequest(JavaOnlyMap.of("path", "/v44.0/query",
                    "queryParams", JavaOnlyMap.of("q", "SELECT Id, Name FROM Account")), args -> answers.add(args[0]),
                    args -> answers.add("error " + args[0]));
            TestBackend.waitFor(() -> answers.size() == 2);

            assertTrue(answers.get(0).toString(), answers.get(0).toString().contains("\"success\":true"));
            assertTrue(answers.get(1).toString(), answers.get(1).toString().contains("\"Name\":\"Acme & Sons\""));
        } finally {
            RestClient.clearCaches();
            org.stop();
        }
    }

    private long insertInsight(String key, String messageServerId) {
        ContentValues values = new ContentValues();
        values.put("insightKey", key);
        values.put("messageServerId", messageServerId);
        values.put("status", "NEW");
        Uri uri = mApp.getContentResolver().insert(EmailContent.Insight.CONTENT_URI, values);
        return Long.parseLong(uri.getLastPathSegment());
    }

    private int statuses(String selection) {
        try (Cursor cursor = mApp.getContentResolver().query(EmailContent.Insight.CONTENT_URI,
                EmailContent.Insight.CONTENT_PROJECTION, selection, null, null)) {
            return cursor.getCount();
        }
    }
}
