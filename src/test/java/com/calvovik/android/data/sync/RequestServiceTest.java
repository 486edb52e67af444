/*
 * Checks that RequestService, given a work intent with a company contact URI, fetches that company
 * from a BackendStandIn into the content provider and reports the outcome as a local broadcast.
 * setUp clears DatabaseMigrationHelper's static instance map and seeds the backend with one
 * company, c1. It then signs in for a token, installs a NetworkUtil listener that hands the token
 * out, registers RIQContentProvider and a result receiver, and only then builds the service. Each
 * test calls onHandleWork directly and checks both the provider row and the broadcast statuses
 * collected in mResults.
 */
package com.calvovik.android.data.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calvovik.android.data.network.NetworkUtil;
import com.calvovik.android.data.providers.CompanyContacts;
import com.calvovik.android.data.providers.RIQContentProvider;
import com.calvovik.android.data.security.DatabaseMigrationHelper;
import com.calvovik.backend.BackendStandIn;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** J36: a requested company contact is fetched from the backend into the local provider. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RequestServiceTest {

    private static final String USER = "ann@example.test";

    private BackendStandIn mBackend;
    private RequestService mService;
    private String mToken;
    /**
     * Status extra of every broadcast received, in arrival order; the receiver adds -1 for a
     * broadcast without the extra, so such a broadcast cannot pass for one of the codes asserted
     * below.
     */
    private final List<Integer> mResults = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The map is static, so it is cleared by reflection to keep entries from an earlier test
        // in the same run out of this one.
        Field instances = DatabaseMigrationHelper.class.getDeclaredField("sInstances");
        instances.setAccessible(true);
        ((Map<?, ?>) instances.get(null)).clear();

        mBackend = BackendStandIn.start(0);
        mBackend.createUser(USER, "secret", "Ann", "Lee");
        JsonObject company = new JsonObject();
        company.addProperty("id", "c1");
        company.addProperty("name", "Acme");
        mBackend.add(USER, "companies", company);

        Context context = RuntimeEnvironment.getApplication();
        NetworkUtil.setEnvironment(mBackend.getUrl());
        // The token is taken once here, but the listener below reads mToken on every call, so a
        // test can set mToken to null later and the service then gets no token.
        mToken = NetworkUtil.authenticatePassword(context, USER, "secret").getToken();
        NetworkUtil.setListener(new NetworkUtil.NetworkUtilListener() {
            @Override public void onLoginTurnedInvalid(String authToken) { }
            @Override public String authTokenRequested() { return mToken; }
            @Override public boolean isNetworkAvailable() { return true; }
            @Override public boolean shouldUploadCallLog() { return false; }
        });
        // Registering the provider under this authority is what lets both the service's writes and
        // storedName's query reach the same provider instance.
        Robolectric.buildContentProvider(RIQContentProvider.class).create("com.calvovik.android.contactprovider");
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                mResults.add(intent.getIntExtra("com.calvovik.android.requestservice.result_status", -1));
            }
        }, new IntentFilter("com.calvovik.android.requestservice"));
        // create() runs the service's onCreate; the tests then call onHandleWork directly, so the
        // work runs on the test thread instead of being enqueued.
        mService = Robolectric.buildService(RequestService.class).create().get();
    }

    @After
    public void tearDown() {
        NetworkUtil.setListener(null);
        mBackend.stop();
    }

    private void request(String companyId) {
        Intent intent = new Intent();
        intent.putExtra("content", 24);
        // The company id is appended as the last path segment; storedName always looks for c1, so
        // a request for any other id must leave that lookup empty.
        intent.putExtra("content_uri", Uri.withAppendedPath(CompanyContacts.CONTENT_URI, companyId));
        mService.onHandleWork(intent);
        // LocalBroadcastManager delivers through the main looper, so idling it here runs the
        // receiver and mResults is complete when request returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String storedName() {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(CompanyContacts.CONTENT_URI, null, "riqid = ?", new String[] {"c1"}, null)) {
            // Yields the name of the first row whose riqid is c1, or null when the query finds no
            // row.
            return c.moveToFirst() ? c.getString(c.getColumnIndexOrThrow("name")) : null;
        }
    }

    @Test
    public void fetchesTheCompanyContactIntoTheProvider() {
        request("c1");
        assertEquals("Acme", storedName());
        // Exactly one broadcast, with status 2, follows a successful fetch.
        assertEquals(List.of(2), mResults);
    }

    @Test
    public void anUnknownIdIsReportedAsAnError() {
        request("nobody");
        assertNull(storedName());
        // An id the backend does not have stores nothing and yields one broadcast with status 0.
        assertEquals(List.of(0), mResults);
    }

    @Test
    public void withoutATokenNothingIsRequested() {
        mToken = null;
        request("c1");
        assertNull(storedName());
        // With a null token nothing is stored and no broadcast at all is sent, not even one with
        // an error status.
        assertEquals(List.of(), mResults);
    }
}
