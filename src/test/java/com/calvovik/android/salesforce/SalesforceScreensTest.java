package com.calvovik.android.salesforce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.calvovik.android.R;
import com.calvovik.android.auth.RIQAccount;
import com.calvovik.android.crm.LauncherActivity;
import com.calvovik.android.crm.prefs.EnvironmentPreferenceFragment;
import com.calvovik.android.crm.prefs.RIQDefaultSharedPreferences;
import com.calvovik.android.data.model.ConsumableResource;
import com.calvovik.android.data.model.DataSource;
import com.calvovik.android.data.network.NetworkUtil;
import com.calvovik.backend.BackendStandIn;
import com.calvovik.crmprovider.dto.client.CrmDataDTO;
import com.calvovik.crmprovider.dto.client.CrmEmailTemplateDTO;
import com.google.gson.JsonObject;
import com.salesforce.androidsdk.app.SalesforceSDKManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * J25, J26 (call), J29 and J30 through the app's screens against the backend stand-in's CRM proxy.
 * The screens behind the licence check are opened directly.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SalesforceScreensTest {

    private static final String USER = "ann@acme.test";

    static {
        // Retrofit picks its Android platform, whose callbacks run on the main looper, only on Dalvik.
        System.setProperty("java.vm.name", "Dalvik");
    }

    private BackendStandIn mBackend;
    private Context mContext;

    /** Hosts a screen and records what it hands back. */
    public static class HostActivity extends AppCompatActivity
            implements SalesforceObjectPickerFragment.ObjectPickedListener, SalesforceTemplatePickerListener {
        final List<CrmDataDTO> mPicked = new ArrayList<>();
        CrmEmailTemplateDTO mTemplate;

        @Override
        public void objectsPicked(int requestId, List<CrmDataDTO> objects) {
            mPicked.addAll(objects);
        }

        @Override
        public void onSearchTemplates(boolean isLightningTemplateSearch, String folderId, String folderName) {
        }

        @Override
        public void onTemplateLoadingError(int message) {
        }

        @Override
        public void onTemplateSelected(CrmEmailTemplateDTO template) {
            mTemplate = template;
        }
    }

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        mBackend = BackendStandIn.start(0);
        mBackend.createUser(USER, "secret", "Ann", "Lee");
        JsonObject dataSource = new JsonObject();
        dataSource.addProperty("id", "sf1");
        dataSource.addProperty("uri", "com.calvovik.data.salesforce");
        dataSource.addProperty("status", "ACTIVE");
        mBackend.add(USER, "datasources", dataSource);
        EnvironmentPreferenceFragment.updateCalvoVikEnvironmentsWithClusterURL(mContext, mBackend.getUrl());
        NetworkUtil.setEnvironment(EnvironmentPreferenceFragment.getEnvironmentUrl(mContext, "environment_riq"));
        String token = NetworkUtil.authenticatePassword(mContext, USER, "secret").getToken();
        final String apiToken = token;
        NetworkUtil.setListener(new NetworkUtil.NetworkUtilListener() {
            @Override public void onLoginTurnedInvalid(String authToken) { }
            @Override public String authTokenRequested() { return apiToken; }
            @Override public boolean isNetworkAvailable() { return true; }
            @Override public boolean shouldUploadCallLog() { return false; }
        });
        RIQAccount.storeAuthToken(token);
        RIQAccount.updateProfileSync(mContext, token);
        DataSource salesforce = new DataSource();
        salesforce.setId("sf1");
        salesforce.setUri("com.calvovik.data.salesforce");
        salesforce.setDisplayName("Acme org");
        RIQDefaultSharedPreferences.getInstance(mContext).updateOrganization(salesforce);
        SalesforceSDKManager.initNative(mContext, LauncherActivity.class);
    }

    @After
    public void tearDown() {
        NetworkUtil.setListener(null);
        mBackend.stop();
    }

    private JsonObject crm(String type, String name, String email) {
        JsonObject record = new JsonObject();
        record.addProperty("name", name);
        record.addProperty("email", email);
        record.addProperty("lastModifiedDate", System.currentTimeMillis());
        return mBackend.add(USER, "crm:sf1:" + type, record);
    }

    private static void idleUntil(java.util.concurrent.Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static View rowWithText(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView title = row.findViewById(R.id.create_record_title);
            if (title == null) {
                title = row.findViewById(R.id.sfdc_template_item_title);
            }
            if (title != null && text.contentEquals(title.getText())) {
                return row;
            }
        }
        return null;
    }

    /** J25: the records of the mail's people are listed, and a tapped one is handed back. */
    @Test
    public void pickerListsRecordsOfTheEmailAndHandsBackTheTappedOne() throws Exception {
        crm("Contact", "Bob Lee", "bob@client.test");
        crm("Contact", "Carl Other", "carl@else.test");
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        ArrayList<String> types = new ArrayList<>(Collections.singletonList("Contact"));
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content,
                SalesforceObjectPickerFragment.newInstance(1, types, types,
                        new ArrayList<>(Collections.singletonList("bob@client.test")), false, null, null)).commitNow();
        final RecyclerView list = activity.findViewById(R.id.salesforce_object_picker_list);

        idleUntil(() -> rowWithText(list, "Bob Lee") != null);

        assertNotNull(rowWithText(list, "Bob Lee"));
        assertEquals(null, rowWithText(list, "Carl Other"));
        rowWithText(list, "Bob Lee").performClick();
        assertEquals(1, activity.mPicked.size());
        assertEquals("Bob Lee", activity.mPicked.get(0).getName());
        assertEquals("Contact", activity.mPicked.get(0).getDataType());
    }

    /** J26: a call is logged as a task of the chosen records. */
    @Test
    public void logsCallToTheChosenRecords() throws Exception {
        String bobId = crm("Contact", "Bob Lee", "bob@client.test").get("id").getAsString();
        final SalesforceLogCallViewModel viewModel = new SalesforceLogCallViewModel(RuntimeEnvironment.getApplication());
        Map<String, Map<String, String>> records = new HashMap<>();
        records.put("Contact", Collections.singletonMap(bobId, "Bob Lee"));

        viewModel.logCall(records, new SalesforceCallInfo("bob@client.test", 1_700_000_000_000L, "+1 555 0100"), "Agreed on terms");
        idleUntil(() -> viewModel.getLogCallResultLiveData().getValue() != null
                && viewModel.getLogCallResultLiveData().getValue().mStatus != 0);

        ConsumableResource<Boolean> result = viewModel.getLogCallResultLiveData().getValue();
        assertEquals(1, result.mStatus);
        assertTrue(result.getValueAndConsume());
        JsonObject task = mBackend.records(USER, "crm:sf1:Task").get(0);
        assertEquals("Call", task.get("taskSubtype").getAsString());
        assertEquals("Agreed on terms", task.getAsJsonObject("phoneCall").get("name").getAsString());
    }

    /** J26: with no record chosen nothing is sent and the user is asked to choose one. */
    @Test
    public void callWithoutRecordsIsRefusedBeforeSending() throws Exception {
        final SalesforceLogCallViewModel viewModel = new SalesforceLogCallViewModel(RuntimeEnvironment.getApplication());

        viewModel.logCall(new HashMap<String, Map<String, String>>(), new SalesforceCallInfo(null, 0, "+1 555 0100"), null);
        idleUntil(() -> viewModel.getLogCallResultLiveData().getValue() != null
                && viewModel.getLogCallResultLiveData().getValue().mStatus != 0);

        assertEquals(4, viewModel.getLogCallResultLiveData().getValue().mStatus);
        assertEquals(mContext.getString(R.string.select_at_least_one_record), viewModel.getErrorMessage());
        assertTrue(mBackend.records(USER, "crm:sf1:Task").isEmpty());
    }

    /** J29: a classic folder opens to its templates, and a tapped template is handed back. */
    @Test
    public void templatePickerOpensFolderAndHandsBackTemplate() throws Exception {
        JsonObject folder = new JsonObject();
        folder.addProperty("name", "Sales letters");
        folder.addProperty("lastModifiedDate", System.currentTimeMillis());
        String folderId = mBackend.add(USER, "crm:sf1:Folder", folder).get("id").getAsString();
        JsonObject template = new JsonObject();
        template.addProperty("name", "Welcome");
        template.addProperty("subject", "Welcome aboard");
        template.addProperty("folderId", folderId);
        template.addProperty("uiType", "Aloha");
        mBackend.add(USER, "crm:sf1:EmailTemplate", template);
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content,
                SalesforceTemplatePickerFragment.newInstance()).commitNow();
        final RecyclerView list = activity.findViewById(R.id.sfdc_template_search_recycler_view);
        shadowOf(Looper.getMainLooper()).idle();

        rowWithText(list, mContext.getString(R.string.classic_templates)).performClick();
        idleUntil(() -> rowWithText(list, "Sales letters") != null);
        rowWithText(list, "Sales letters").performClick();
        idleUntil(() -> rowWithText(list, "Welcome") != null);
        rowWithText(list, "Welcome").performClick();

        assertEquals("Welcome aboard", activity.mTemplate.getSubject());
        assertEquals("Sales letters", activity.getTitle().toString());
    }

    /** J30: without a licence the org refresh shows the licence dialog, which cannot be dismissed. */
    @Test
    public void refreshWithoutLicenceShowsTheLicenceDialog() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

        SalesforceMetadata.refresh(activity, false);
        idleUntil(() -> ShadowDialog.getLatestDialog() != null);

        assertNotNull(ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(shadowOf(ShadowDialog.getLatestDialog()).isCancelable());
    }
}
