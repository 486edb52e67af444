package com.calvovik.android.auth;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Looper;

import com.calvovik.android.crm.prefs.EnvironmentPreferenceFragment;
import com.calvovik.android.data.network.NetworkUtil;
import com.calvovik.backend.BackendStandIn;
import com.calvovik.tracking.TrackingClient;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Setup the sign-in, sign-out and settings tests share: the backend stand-in with Ann's account, the app pointed at it. */
public final class TestBackend {

    private TestBackend() {
    }

    /** Starts the stand-in on loopback with ann@example.test (password "secret") and sets the environment to it. */
    public static BackendStandIn start(Context context) throws IOException, ReflectiveOperationException {
        forgetTrackingEvents();
        BackendStandIn backend = BackendStandIn.start(0);
        backend.createUser("ann@example.test", "secret", "Ann", "Lee");
        EnvironmentPreferenceFragment.updateCalvoVikEnvironmentsWithClusterURL(context, backend.getUrl());
        NetworkUtil.setEnvironment(EnvironmentPreferenceFragment.getEnvironmentUrl(context, "environment_riq"));
        return backend;
    }

    /** Ann's token from the backend, kept as a finished sign-in keeps it: the account, its token, RIQAccount's copy. */
    public static String signIn(Context context) {
        String token = NetworkUtil.authenticatePassword(context, "ann@example.test", "secret").getToken();
        Account account = new Account("ann@example.test", "com.calvovik.android");
        AccountManager.get(context).addAccountExplicitly(account, null, null);
        AccountManager.get(context).setAuthToken(account, "com.calvovik.android", token);
        RIQAccount.storeAuthToken(token);
        return token;
    }

    /**
     * Tracking events that earlier tests queued in the client's static batches: their flush would
     * carry an earlier test's token, and the 401 for it signs the user out.
     */
    public static void forgetTrackingEvents() throws ReflectiveOperationException {
        for (String batch : new String[] {"sTrackBatch", "sPerformanceBatch"}) {
            Field field = TrackingClient.class.getDeclaredField(batch);
            field.setAccessible(true);
            ((List<?>) field.get(null)).clear();
        }
    }

    /** RIQAccount keeps the AccountManager of the first context it saw; the next test has a new one. */
    public static void forgetAccountManager() throws ReflectiveOperationException {
        Field cachedManager = RIQAccount.class.getDeclaredField("sAccountManager");
        cachedManager.setAccessible(true);
        cachedManager.set(null, null);
    }

    /** Runs the main looper until the condition holds (30 s at most). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }
}
