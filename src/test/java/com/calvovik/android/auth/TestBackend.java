/*
 * Static helpers that the backend tests share: start creates a BackendStandIn holding the test
 * user and points the app's environment at it, signIn and useTokenOf get a real token from it, and
 * crmOrg seeds a CRM data source on both sides. The forget methods clear process-wide statics by
 * reflection, because Robolectric gives each test a new Application while statics persist; tests
 * call them in setUp before start (which itself calls forgetTrackingEvents), and
 * forgetAccountManager in tearDown. waitFor drives the main looper until a condition holds or
 * fails the test.
 */
package com.calvovik.android.auth;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Looper;

import androidx.core.app.JobIntentService;
import androidx.lifecycle.ViewModelProvider;

import com.calvovik.android.crm.prefs.EnvironmentPreferenceFragment;
import com.calvovik.android.crm.prefs.RIQDefaultSharedPreferences;
import com.calvovik.android.data.model.DataSource;
import com.calvovik.android.data.network.NetworkUtil;
import com.calvovik.android.data.security.DatabaseMigrationHelper;
import com.calvovik.backend.BackendStandIn;
import com.calvovik.tracking.TrackingClient;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Setup the backend tests share: the backend stand-in with Ann's account, the app pointed at it, its token; the process statics a new test must forget. */
public final class TestBackend {

    /**
     * Only static helpers; no instances.
     */
    private TestBackend() {
    }

    /** Starts the stand-in on loopback with ann@example.test (password "secret") and sets the environment to it. */
    public static BackendStandIn start(Context context) throws IOException, ReflectiveOperationException {
        // Cleared first, so queued events cannot flush with an earlier test's token once this
        // backend is live.
        forgetTrackingEvents();
        // Listens on whatever port it gets; callers reach it through getUrl.
        BackendStandIn backend = BackendStandIn.start(0);
        backend.createUser("ann@example.test", "secret", "Ann", "Lee");
        pointAppAt(context, backend);
        return backend;
    }

    /** The environment setting set to the backend's URL, and the app's calls sent there. */
    public static void pointAppAt(Context context, BackendStandIn backend) {
        EnvironmentPreferenceFragment.updateCalvoVikEnvironmentsWithClusterURL(context, backend.getUrl());
        // Reads the URL back from the environment preference, so NetworkUtil uses the same value
        // the settings hold.
        NetworkUtil.setEnvironment(EnvironmentPreferenceFragment.getEnvironmentUrl(context, "environment_riq"));
    }

    /** Ann's token from the backend, kept as a finished sign-in keeps it: the account, its token, RIQAccount's copy. */
    public static String signIn(Context context) {
        // Requires pointAppAt to have run, so the password sign-in reaches this backend.
        String token = NetworkUtil.authenticatePassword(context, "ann@example.test", "secret").getToken();
        Account account = new Account("ann@example.test", "com.calvovik.android");
        // The account, its token under the app's account type and RIQAccount's copy are all set,
        // so code reading any of them sees a signed-in user.
        AccountManager.get(context).addAccountExplicitly(account, null, null);
        AccountManager.get(context).setAuthToken(account, "com.calvovik.android", token);
        RIQAccount.storeAuthToken(token);
        return token;
    }

    /** The user's org is a CRM org: the backend's Salesforce data source sf1, kept as the app's organization. */
    public static void crmOrg(Context context, BackendStandIn backend, String user) {
        JsonObject dataSource = new JsonObject();
        dataSource.addProperty("id", "sf1");
        dataSource.addProperty("uri", "com.calvovik.data.salesforce");
        dataSource.addProperty("status", "ACTIVE");
        // The backend's record and the app's saved organization share id sf1, so both sides agree
        // on the org.
        backend.add(user, "datasources", dataSource);
        DataSource salesforce = new DataSource();
        salesforce.setId("sf1");
        salesforce.setUri("com.calvovik.data.salesforce");
        salesforce.setDisplayName("Acme org");
        RIQDefaultSharedPreferences.getInstance(context).updateOrganization(salesforce);
    }

    /**
     * The user's token from the backend (password "secret"), kept as RIQAccount's copy and handed to the app's
     * calls by its network listener, as a signed-in start does; tear down with NetworkUtil.setListener(null).
     */
    public static String useTokenOf(Context context, String user) {
        final String token = NetworkUtil.authenticatePassword(context, user, "secret").getToken();
        RIQAccount.storeAuthToken(token);
        // Every call receives the fixed token, and onLoginTurnedInvalid ignores refusals, so a 401
        // in such tests signs nobody out.
        NetworkUtil.setListener(new NetworkUtil.NetworkUtilListener() {
            @Override public void onLoginTurnedInvalid(String authToken) { }
            @Override public String authTokenRequested() { return token; }
            @Override public boolean isNetworkAvailable() { return true; }
            @Override public boolean shouldUploadCallLog() { return false; }
        });
        return token;
    }

    /**
     * Retrofit picks its Android platform, whose callbacks run on the main looper, only on Dalvik: call in the
     * test class's static block, before the first Retrofit call.
     */
    public static void runRetrofitCallbacksOnMainLooper() {
        System.setProperty("java.vm.name", "Dalvik");
    }

    /**
     * Tracking events that earlier tests queued in the client's static batches: their flush would
     * carry an earlier test's token, and the 401 for it signs the user out.
     */
    public static void forgetTrackingEvents() throws ReflectiveOperationException {
        for (String batch : new String[] {"sTrackBatch", "sPerformanceBatch"}) {
            // A renamed field throws here, failing the test instead of leaving old events queued.
            Field field = TrackingClient.class.getDeclaredField(batch);
            field.setAccessible(true);
            ((List<?>) field.get(null)).clear();
        }
    }

    /** RIQAccount keeps the AccountManager of the first context it saw; the next test has a new one. */
    public static void forgetAccountManager() throws ReflectiveOperationException {
        Field cachedManager = RIQAccount.class.getDeclaredField("sAccountManager");
        cachedManager.setAccessible(true);
        // Null makes RIQAccount cache the AccountManager of the next context it sees.
        cachedManager.set(null, null);
    }

    /** DatabaseMigrationHelper keeps the migration state of the last test's databases for the process. */
    public static void forgetMigrationHelpers() throws ReflectiveOperationException {
        Field instances = DatabaseMigrationHelper.class.getDeclaredField("sInstances");
        // Cleared rather than replaced, so the class keeps its map instance.
        instances.setAccessible(true);
        ((Map<?, ?>) instances.get(null)).clear();
    }

    /** Each test has a new Application; the shared view model factory would keep the first one. */
    public static void forgetViewModelFactory() throws ReflectiveOperationException {
        Field factory = ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
        factory.setAccessible(true);
        // Null lets the factory be created again for the new Application.
        factory.set(null, null);
    }

    /** JobIntentService keeps the job scheduler of the first context that queued work; the next test has a new one. */
    public static void forgetWorkEnqueuers() throws ReflectiveOperationException {
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        // Cleared so the next enqueue creates work enqueuers for the current test's context.
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
    }

    /** Runs the main looper until the condition holds (30 s at most). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 1500 rounds of 20 ms sleep, about 30 s; the loop stops as soon as the condition
        // holds.
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One last idle and an assert, so a timeout fails the test instead of returning silently.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }
}
