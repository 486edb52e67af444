/*
 * Exercises the Salesforce repositories and upload service against an OrgApiStandIn started with
 * the token sf-token and user 005U1. setUp registers the sObject types the tests use and a
 * TaskWhoRelations child relationship for Task, and stores one Account. It then inserts a data
 * source row whose token, instance URL and versioned URL point at that org, and initialises
 * SalesforceSDKManager. Repository results come back as LiveData, which await polls until they
 * leave the loading status. The last test adds a BackendStandIn holding the good token, to show
 * that a refused token is replaced from there and the request retried.
 */
package com.calvovik.android.salesforce;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.lifecycle.LiveData;

import com.calvovik.android.crm.LauncherActivity;
import com.calvovik.android.data.network.NetworkUtil;
import com.calvovik.android.data.model.ConsumableResource;
import com.calvovik.android.data.model.Resource;
import com.calvovik.android.data.providers.DataSources;
import com.calvovik.crmprovider.dto.client.CrmDataDTO;
import com.calvovik.crmprovider.dto.client.CrmEventDTO;
import com.calvovik.crmprovider.dto.client.CrmTaskDTO;
import com.calvovik.backend.BackendStandIn;
import com.calvovik.orgapi.OrgApiStandIn;
import com.calvovik.android.auth.TestBackend;
import com.google.gson.JsonObject;
import com.salesforce.androidsdk.app.SalesforceSDKManager;
import com.salesforce.androidsdk.rest.RestClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;

/**
 * J28, J26 and J17 against the org's REST API (stand-in on loopback), reached through the SDK
 * stand-in with the Salesforce data source's host and token.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SalesforceOrgTest {

    static {
        // Being in the static initialiser, this runs once when the class loads, before any setUp.
        TestBackend.runRetrofitCallbacksOnMainLooper();
    }

    private OrgApiStandIn mOrg;
    private Context mContext;
    private String mAccountId;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        // The token and user id given here are the same values the data source row below carries,
        // so requests made with that row are accepted by the org.
        mOrg = OrgApiStandIn.start("sf-token", "005U1", 0);
        mOrg.addType("Account", "Account", "001", null, null);
        mOrg.addType("Contact", "Contact", "003", null, null);
        mOrg.addType("Task", "Task", "00T", null, null);
        mOrg.addType("Event", "Event", "00U", null, null);
        mOrg.addType("Attachment", "Attachment", "00P", null, null);
        // Makes a Task queryable with its TaskWhoRelations, whose TaskRelation rows point back
        // through TaskId; readsTaskWithWhatAndWhos stores one such row to name a person.
        mOrg.addChildRelationship("Task", "TaskWhoRelations", "TaskRelation", "TaskId");
        JsonObject account = new JsonObject();
        account.addProperty("Name", "Acme");
        // The id the org assigns is kept for use as a WhatId, as a ParentId and as the record an
        // event is logged against.
        mAccountId = mOrg.add("Account", account);

        ContentValues salesforce = new ContentValues();
        salesforce.put("riq_id", "sf1");
        salesforce.put("uri", "com.calvovik.data.salesforce");
        salesforce.put("username", "ann@acme.test");
        salesforce.put("status", "ACTIVE");
        salesforce.put("access_token", "sf-token");
        salesforce.put("instance_url", mOrg.getInstanceUrl());
        // instance_url holds the org's base URL and hostname_recv its versioned URL; the upload
        // test passes the same versioned URL in its request.
        salesforce.put("hostname_recv", mOrg.getVersionedUrl());
        salesforce.put("user_id", "005U1");
        mContext.getContentResolver().insert(DataSources.CONTENT_URI, salesforce);
        SalesforceSDKManager.initNative(mContext, LauncherActivity.class);
    }

    @After
    public void tearDown() {
        // The org is started anew in every setUp, so cached clients are dropped and none built
        // here carries over to the next test.
        RestClient.clearCaches();
        mOrg.stop();
    }

    /**
     * Polls up to 500 times, each time idling the main looper and then sleeping 20 ms, about 10 s
     * in sleeps alone. It returns the first non-null value whose mStatus differs from
     * loadingStatus. A value that is neither Resource nor ConsumableResource counts as status -1,
     * so it returns as soon as it is non-null. When time runs out it returns the current value,
     * which may still be null or loading, and leaves the failure to the caller's assertions.
     */
    private static <T> T await(LiveData<T> data, int loadingStatus) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = data.getValue();
            int status = value instanceof Resource ? ((Resource<?>) value).mStatus
                    : value instanceof ConsumableResource ? ((ConsumableResource<?>) value).mStatus : -1;
            if (value != null && status != loadingStatus) {
                return value;
            }
            // The sleep gives work on other threads time to move on before the looper is idled
            // again.
            Thread.sleep(20);
        }
        return data.getValue();
    }

    /** J28: a task is read with its related record and the people it names. */
    @Test
    public void readsTaskWithWhatAndWhos() throws Exception {
        JsonObject contact = new JsonObject();
        contact.addProperty("Name", "Bob Lee");
        String contactId = mOrg.add("Contact", contact);
        JsonObject task = new JsonObject();
        task.addProperty("Subject", "Send proposal");
        task.addProperty("Status", "Open");
        task.addProperty("Priority", "High");
        task.addProperty("WhatId", mAccountId);
        String taskId = mOrg.add("Task", task);
        JsonObject relation = new JsonObject();
        relation.addProperty("TaskId", taskId);
        relation.addProperty("RelationId", contactId);
        relation.addProperty("Type", "Contact");
        mOrg.add("TaskRelation", relation);

        // Status 0 is passed as the loading status, so await returns once the result leaves 0; the
        // test then expects 1.
        Resource<CrmTaskDTO> result = await(new SalesforceTaskRepository().getTaskLiveData(taskId), 0);

        assertEquals(1, result.mStatus);
        CrmTaskDTO dto = result.getData();
        assertEquals("Send proposal", dto.getSubject());
        // The WhatId comes back resolved to the account's name and its type.
        assertEquals("Acme", dto.getWhat().getName());
        assertEquals("Account", dto.getWhat().getDataType());
        // The whos are read through the TaskRelation row stored above, which names the contact.
        assertEquals("Bob Lee", dto.getWhos().iterator().next().getName());
    }

    /** J26: logging an event that is already in the org updates it there instead of adding one. */
    @Test
    public void updatesTheEventAlreadyLogged() throws Exception {
        long start = 1_700_000_000_000L; // 2023-11-14T22:13:20Z
        JsonObject event = new JsonObject();
        event.addProperty("Subject", "Quarterly review");
        event.addProperty("StartDateTime", "2023-11-14T22:00:00.000+0000");
        event.addProperty("OwnerId", "005U1");
        String eventId = mOrg.add("Event", event);

        CrmEventDTO original = new CrmEventDTO();
        original.setSubject("Quarterly review");
        original.setStartDateTime(start);
        CrmEventDTO changed = new CrmEventDTO();
        changed.setSubject("Quarterly review (moved)");
        changed.setStartDateTime(start);
        // The end is one hour after the start: 3,600,000 ms.
        changed.setEndDateTime(start + 3_600_000L);
        CrmDataDTO what = new CrmDataDTO();
        what.setId(mAccountId);
        what.setName("Acme");
        changed.setWhat(what);

        // Passing true and the original event makes this an update of the event already in the
        // org, not a new log.
        ConsumableResource<SalesforceLogEventResponse> result = await(
                SalesforcePrimaryRecordRepository.updateOrLogEvent(mContext, changed, true, original), 0);

        assertEquals(1, result.mStatus);
        assertEquals("Acme", result.getData().record.getName());
        // Still exactly one Event after the call, with the changed subject and the account as its
        // WhatId, which proves it was updated in place.
        assertEquals(1, mOrg.records("Event", true).size());
        JsonObject stored = mOrg.get("Event", eventId);
        assertEquals("Quarterly review (moved)", stored.get("Subject").getAsString());
        assertEquals(mAccountId, stored.get("WhatId").getAsString());
    }

    /** J17: an attachment goes to the record as an Attachment with its content. */
    @Test
    public void uploadsAttachmentToTheRecord() throws Exception {
        File file = new File(mContext.getCacheDir(), "notes.txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("meeting notes".getBytes(StandardCharsets.UTF_8));
        }
        ArrayList<SalesforceUploadRequest> requests = new ArrayList<>();
        // The request holds the versioned URL, the token, the file's URI string, the attachment
        // name and the id of the record to attach to.
        requests.add(new SalesforceUploadRequest(mOrg.getVersionedUrl(), "sf-token",
                Uri.fromFile(file).toString(), "notes.txt", mAccountId));

        // onHandleWork is called directly on the created service, so the upload finishes within
        // this call and the assertions follow without any wait.
        org.robolectric.Robolectric.buildService(SalesforceUploadService.class).create().get().onHandleWork(new Intent().putParcelableArrayListExtra("requests", requests));

        assertEquals(1, mOrg.records("Attachment", true).size());
        JsonObject attachment = mOrg.records("Attachment", true).get(0);
        assertEquals(mAccountId, attachment.get("ParentId").getAsString());
        assertEquals("notes.txt", attachment.get("Name").getAsString());
        // The Body field is Base64 text, and decoding it gives back the file's content.
        assertEquals("meeting notes", new String(Base64.getDecoder().decode(attachment.get("Body").getAsString()),
                StandardCharsets.UTF_8));
    }

    /**
     * A token the org refuses is replaced once with the backend's fresh one and the request is
     * sent again; the fresh token is kept in the data source.
     */
    @Test
    public void refusedTokenIsRefreshedOnceAndRetried() throws Exception {
        BackendStandIn backend = BackendStandIn.start(0);
        try {
            backend.createUser(SalesforceScreensTest.USER, "secret", "Ann", "Lee");
            JsonObject dataSource = new JsonObject();
            dataSource.addProperty("id", "sf1");
            dataSource.addProperty("uri", "com.calvovik.data.salesforce");
            dataSource.addProperty("status", "ACTIVE");
            dataSource.addProperty("accessToken", "sf-token");
            // The backend's copy of data source sf1 holds the token the org accepts.
            backend.add(SalesforceScreensTest.USER, "datasources", dataSource);
            SalesforceScreensTest.signIn(mContext, backend);
            ContentValues stale = new ContentValues();
            stale.put("access_token", "stale");
            // Only the local row gets a token the org refuses, so the first request fails and the
            // token has to be fetched from the backend.
            mContext.getContentResolver().update(DataSources.CONTENT_URI, stale, "riq_id = ?", new String[] {"sf1"});
            JsonObject task = new JsonObject();
            task.addProperty("Subject", "Follow up");
            String taskId = mOrg.add("Task", task);

            Resource<CrmTaskDTO> result = await(new SalesforceTaskRepository().getTaskLiveData(taskId), 0);

            assertEquals(1, result.mStatus);
            assertEquals("Follow up", result.getData().getSubject());
            // After the retry the local row holds the backend's token again.
            assertEquals("sf-token", DataSources.restoreDataSourceWithRiqId(mContext, "sf1").getAccessToken());
        } finally {
            // signIn installs a NetworkUtil listener and this class's tearDown does not clear it,
            // so it is cleared here together with the extra backend.
            NetworkUtil.setListener(null);
            backend.stop();
        }
    }
}
