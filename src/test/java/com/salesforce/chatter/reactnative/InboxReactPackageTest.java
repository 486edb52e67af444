/*
 * Calls native modules as created by InboxReactPackage, the way the JavaScript bundle would, and
 * checks the screens they start and the provider rows they change. module() builds a fresh module
 * list on each call. onHostResume gives the context an activity that bridges can start screens
 * from, and the shadow records each intent. Background work is awaited with TestBackend.waitFor.
 * Some tests use a local OrgApiStandIn and rows in DataSources for Salesforce credentials.
 */
package com.salesforce.chatter.reactnative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.TextView;

import com.android.calendar.agenda.AgendaFragment;
import com.android.calendar.event.EditEventActivity;
import com.android.calendar.event.model.AttendeeInfo;
import com.android.mail.compose.RIQComposeActivity;
import com.android.mail.insertavailability.InsertAvailabilityActivity;
import com.android.mail.ui.MailTestData;
import com.calvovik.android.R;
import com.calvovik.android.contactiq.ContactIQActivity;
import com.calvovik.android.core.LucidAndroidApplication;
import com.calvovik.android.crm.MainActivity;
import com.calvovik.android.salesforce.records.SalesforceCreateRecordActivity;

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
import java.util.Map;

/** J31: the bridges as InboxReactPackage creates them, called as the JavaScript bundle would. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class InboxReactPackageTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own React context on
     * Robolectric's application.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final ReactApplicationContext mContext = new ReactApplicationContext(mApp);

    /**
     * Returns the first module of the given type from a freshly created list, so modules from two
     * calls are never the same object. Throws AssertionError naming the class when none matches.
     */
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
        // Makes the activity the context's current one, which the bridges use to start screens.
        mContext.onHostResume(activity);

        // Begin and end go in as seconds. The intent extras are in milliseconds, 1_700_000_000
        // becoming 1_700_000_000_000L, and the map becomes the parcelable "primary_record".
        module(InboxNavigationReactBridge.class).openCalendarEventInfo("42", "3", 1_700_000_000, 1_700_003_600,
                false, JavaOnlyMap.of("recordId", "001A", "recordType", "Account", "recordName", "Acme"));

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(EventInfoActivity.class.getName(), intent.getComponent().getClassName());
        // The data URI is the calendar events URI with the event id "42" appended.
        assertEquals("content://com.android.calendar/events/42", intent.getData().toString());
        assertEquals(1_700_000_000_000L, intent.getLongExtra(CalendarController.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals(1_700_003_600_000L, intent.getLongExtra(CalendarController.EXTRA_EVENT_END_TIME, 0));
        SalesforceRecordInfo record = intent.getParcelableExtra("primary_record");
        assertEquals("001A", record.mId);
    }

    @Test
    public void dismissingAnEmailInsightDismissesAllWithItsKeyAndQueuesThemForTheServer() throws Exception {
        // Two insights share key1 and one has key2. Dismissing the first should dismiss both key1
        // rows and leave the key2 row as NEW.
        long first = insertInsight("key1", "m1");
        insertInsight("key1", "m2");
        long other = insertInsight("key2", "m1");
        List<Boolean> succeeded = new ArrayList<>();

        // The first callback is the error and the second the success, so the expected list [true]
        // means only success was called, and once.
        module(InboxInsightReactBridge.class).dismissEmailInsight(String.valueOf(first),
                args -> succeeded.add(false), args -> succeeded.add(true));

        // The status update runs in the background, so this polls until two rows are DISMISSED.
        TestBackend.waitFor(() -> statuses("status = 'DISMISSED'") == 2);
        assertEquals(List.of(true), succeeded);
        assertEquals(1, statuses("_id = " + other + " AND status = 'NEW'"));
        // UPDATED_CONTENT_URI holds the changes queued for the server, one row per dismissed
        // insight.
        try (Cursor queued = mApp.getContentResolver().query(EmailContent.Insight.UPDATED_CONTENT_URI,
                EmailContent.Insight.UPDATED_CONTENT_PROJECTION, null, null, null)) {
            assertEquals(2, queued.getCount());
        }
    }

    @Test
    public void netBridgeCreatesAndQueriesRecordsInTheOrg() throws Exception {
        // The token and user id match the DataSources row written below; port 0 picks a free port.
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
            // The row's instance_url points the Salesforce SDK at the local org, and its token and
            // user id are the ones the org was started with.
            mApp.getContentResolver().insert(DataSources.CONTENT_URI, salesforce);
            // The SDK is initialized before the bridge is created, so the bridge finds the account
            // from the row above.
            SalesforceSDKManager.initNative(mApp, LauncherActivity.class);
            SalesforceNetReactBridge bridge = module(SalesforceNetReactBridge.class);
            List<Object> answers = new ArrayList<>();

            // The name contains "&", and the query below must return it unchanged, which shows the
            // value survives the POST's encoding.
            bridge.sendRequest(JavaOnlyMap.of("method", "POST", "path", "/v44.0/sobjects/Account",
                    "queryParams", JavaOnlyMap.of("Name", "Acme & Sons")), args -> answers.add(args[0]),
                    args -> answers.add("error " + args[0]));
            // Each request answers asynchronously. Waiting for the count to reach 1 and then 2
            // keeps the answers in request order.
            TestBackend.waitFor(() -> answers.size() == 1);
            bridge.sendRequest(JavaOnlyMap.of("path", "/v44.0/query",
                    "queryParams", JavaOnlyMap.of("q", "SELECT Id, Name FROM Account")), args -> answers.add(args[0]),
                    args -> answers.add("error " + args[0]));
            TestBackend.waitFor(() -> answers.size() == 2);

            // The whole answer is the failure message, so a failing assertion shows what the org
            // returned; errors were stored with an "error " prefix.
            assertTrue(answers.get(0).toString(), answers.get(0).toString().contains("\"success\":true"));
            assertTrue(answers.get(1).toString(), answers.get(1).toString().contains("\"Name\":\"Acme & Sons\""));
        } finally {
            // Clears the SDK's cached REST clients, so a later test does not reuse one bound to
            // this stopped org.
            RestClient.clearCaches();
            org.stop();
        }
    }

    @Test
    public void aFollowUpTaskFromACalendarInsightOpensTheTaskScreenOutsideTheMainScreen() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        mContext.onHostResume(activity);

        // The metadata is a JSON string. Its attendee emails become the task screen's "emails"
        // extra.
        module(InboxNavigationReactBridge.class).handleCalendarInsightAction("42", "3", 1_700_000_000, 1_700_003_600,
                false, JavaOnlyMap.of("actionType", "ADD_FOLLOW_UP_TASK",
                        "metadata", "{\"title\":\"Kickoff\",\"attendees\":[{\"email\":\"bob@example.test\"}]}"),
                null, args -> { });

        // The task screen is started from the plain host activity, not from MainActivity.
        Intent task = shadowOf(activity).getNextStartedActivity();
        assertEquals(SalesforceCreateRecordActivity.class.getName(), task.getComponent().getClassName());
        assertEquals(List.of("bob@example.test"), task.getStringArrayListExtra("emails"));
    }

    @Test
    public void afterLogoutTheOldUsersCredentialsAreNoLongerGiven() {
        ContentValues salesforce = new ContentValues();
        salesforce.put("riq_id", "sf1");
        salesforce.put("uri", "com.calvovik.data.salesforce");
        salesforce.put("username", "ann@acme.test");
        salesforce.put("status", "ACTIVE");
        salesforce.put("access_token", "sf-token");
        salesforce.put("instance_url", "https://acme.test");
        salesforce.put("user_id", "005U1");
        mApp.getContentResolver().insert(DataSources.CONTENT_URI, salesforce);
        // The SDK is initialized after the data source row exists, so the first credentials call
        // finds a signed-in user.
        SalesforceSDKManager.initNative(mApp, LauncherActivity.class);
        SalesforceOauthReactBridge bridge = module(SalesforceOauthReactBridge.class);
        List<Object> answers = new ArrayList<>();

        bridge.getAuthCredentials(null, args -> answers.add("signed in"), args -> answers.add(args[0]));
        bridge.logoutCurrentUser(null, args -> answers.add("signed out"), args -> answers.add(args[0]));
        // After logout the data source row is also deleted, so the next call finds no credentials.
        mApp.getContentResolver().delete(DataSources.CONTENT_URI, "riq_id = ?", new String[] {"sf1"});
        bridge.getAuthCredentials(null, args -> answers.add("signed in"), args -> answers.add(args[0]));

        // No waits come before this check, so all three callbacks must already have run, in call
        // order.
        assertEquals(List.of("signed in", "signed out", "Not authenticated"), answers);
    }

    /** J16: each of an email insight's actions, called as the Now tab calls it, opens its own screen for the message. */
    @Test
    @Config(application = LucidAndroidApplication.class)
    public void emailInsightActionsOpenTheirScreens() throws Exception {
        // The method's @Config replaces the class's plain Application with
        // LucidAndroidApplication, which MainActivity runs on.
        EmailContent.Message message = new MailTestData(mApp).addMessage("Kickoff",
                "Bob Ray <bob@example.test>", "Can we meet on Friday?", 1000L);
        // The insight is tied to the message through its server id, the link the actions use to
        // find the message.
        long insight = insertInsight("key1", message.mServerId);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        mContext.onHostResume(main);
        // From here, Robolectric throws if a started intent does not resolve to an activity in the
        // manifest.
        shadowOf(mApp).checkActivities(true);

        Intent reply = insightAction(main, insight, message, "EMAIL_REPLY");
        RIQComposeActivity compose = Robolectric.buildActivity(RIQComposeActivity.class, reply).setup().get();
        // A reply prefixes the subject with "Re: " and addresses the sender.
        assertEquals("Re: Kickoff", ((TextView) compose.findViewById(R.id.subject)).getText().toString());
        assertTrue(((TextView) compose.findViewById(R.id.to)).getText().toString().contains("bob@example.test"));
        // Map.of has no fixed order, but each entry opens its own compose screen, so the order
        // does not matter.
        Map<String, String> composeScreens = Map.of(
                "EMAIL_REPLY_WITH_TEMPLATE", "compose_activity.insert_text_shortcut_list_fragment",
                "EMAIL_REPLY_LATER", "compose_activity.smart_tools_fragment");
        for (Map.Entry<String, String> screen : composeScreens.entrySet()) {
            compose = Robolectric.buildActivity(RIQComposeActivity.class,
                    insightAction(main, insight, message, screen.getKey())).setup().get();
            // The fragment tag identifies which compose tool the action opened; the key is the
            // failure message.
            assertNotNull(screen.getKey(), compose.getSupportFragmentManager().findFragmentByTag(screen.getValue()));
        }
        compose = Robolectric.buildActivity(RIQComposeActivity.class,
                insightAction(main, insight, message, "INSERT_FREE_TIME")).setup().get();
        // INSERT_FREE_TIME opens compose, which then starts InsertAvailabilityActivity for a
        // result.
        assertEquals(InsertAvailabilityActivity.class.getName(),
                shadowOf(compose).getNextStartedActivityForResult().intent.getComponent().getClassName());
        Intent contact = insightAction(main, insight, message, "VIEW_CONTACT_PROFILE");
        assertEquals(ContactIQActivity.class.getName(), contact.getComponent().getClassName());
        assertEquals("bob@example.test", contact.getStringExtra("email"));
        Intent task = insightAction(main, insight, message, "CREATE_TASK_WITH_DATE");
        assertEquals(SalesforceCreateRecordActivity.class.getName(), task.getComponent().getClassName());
        assertEquals(List.of("bob@example.test"), task.getStringArrayListExtra("emails"));
        Intent event = insightAction(main, insight, message, "CREATE_CALENDAR_EVENT");
        assertEquals(EditEventActivity.class.getName(), event.getComponent().getClassName());
        assertEquals("Kickoff", event.getStringExtra("event_title"));
        assertEquals("bob@example.test", event.<AttendeeInfo>getParcelableArrayListExtra("event_attendees").get(0).email);
        // VIEW_CALENDAR starts no activity. Instead MainActivity swaps its list frame to
        // AgendaFragment in the background, so that change is polled for.
        assertNull(insightAction(main, insight, message, "VIEW_CALENDAR"));
        TestBackend.waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.conversation_list_frame)
                instanceof AgendaFragment);
    }

    /** Calls the insight action through the bridge, as the Now tab's JavaScript does, and gives the screen it starts. */
    private Intent insightAction(MainActivity main, long insight, EmailContent.Message message, String type)
            throws InterruptedException {
        List<Object> answers = new ArrayList<>();
        // Clears earlier intents, so getNextStartedActivity returns only what this call started,
        // or null.
        shadowOf(main).clearNextStartedActivities();
        module(InboxNavigationReactBridge.class).handleEmailInsightAction(String.valueOf(insight),
                String.valueOf(message.mId), JavaOnlyMap.of("actionType", type, "metadata", "{}",
                        "completesInsight", true), args -> answers.add(args[0]));
        // The bridge answers once through the callback. A null first argument means the action
        // reported no error.
        TestBackend.waitFor(() -> answers.size() == 1);
        assertNull(type, answers.get(0));
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * The provider returns a URI whose last segment is the new row's id.
     */
    private long insertInsight(String key, String messageServerId) {
        ContentValues values = new ContentValues();
        values.put("insightKey", key);
        values.put("messageServerId", messageServerId);
        values.put("status", "NEW");
        Uri uri = mApp.getContentResolver().insert(EmailContent.Insight.CONTENT_URI, values);
        return Long.parseLong(uri.getLastPathSegment());
    }

    /**
     * Counts the insight rows that match a raw selection string.
     */
    private int statuses(String selection) {
        try (Cursor cursor = mApp.getContentResolver().query(EmailContent.Insight.CONTENT_URI,
                EmailContent.Insight.CONTENT_PROJECTION, selection, null, null)) {
            return cursor.getCount();
        }
    }
}
