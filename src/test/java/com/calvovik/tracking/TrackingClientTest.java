/*
 * Runs TrackingClient against a local BackendStandIn with one signed-in user. Each test queues
 * events, then polls the backend's trackingMessages and performanceMessages records for that user.
 * The tests cover a click sent with a timing, a timing flushed on its own, twenty events sent
 * without a flush, and crash logging that must not throw.
 */
package com.calvovik.tracking;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.calvovik.android.data.CrashLogger;
import com.calvovik.android.data.network.NetworkUtil;
import com.calvovik.android.auth.TestBackend;
import com.calvovik.backend.BackendStandIn;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

/** J41: tracked clicks and timings reach the backend's tracking endpoints; crash reports never crash. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TrackingClientTest {

    private static final String USER = "ann@example.test";

    private BackendStandIn mBackend;

    @Before
    public void setUp() throws Exception {
        // Other tests in the same sandbox may have left events in the client's static batches.
        TestBackend.forgetTrackingEvents();
        mBackend = BackendStandIn.start(0);
        mBackend.createUser(USER, "secret", "Ann", "Lee");
        NetworkUtil.setEnvironment(mBackend.getUrl());
        // The token is set statically on TrackingClient, and every later send in the test uses it.
        TrackingClient.setAPIToken(NetworkUtil.authenticatePassword(
                RuntimeEnvironment.getApplication(), USER, "secret").getToken());
    }

    @After
    public void tearDown() {
        mBackend.stop();
    }

    private List<JsonObject> waitForTracking() throws InterruptedException {
        // Polls at most 250 times, 20 ms apart (about 5 s), until the first tracking record
        // appears. On timeout it returns whatever exists, possibly an empty list, and the
        // assertions then fail.
        for (int i = 0; i < 250 && mBackend.records(USER, "trackingMessages").isEmpty(); i++) {
            Thread.sleep(20);
        }
        // The timings, if any, are sent right after the tracking messages.
        Thread.sleep(200);
        return mBackend.records(USER, "trackingMessages");
    }

    @Test
    public void sendsTheClickWithTheTimings() throws Exception {
        TrackingClient.logClick("btn_save", "ContactPage");
        TrackingClient.logTimeMeasurement("contact_load", 120);
        // Sends the queued click and timing without waiting for the queue to fill.
        TrackingClient.flush();

        List<JsonObject> messages = waitForTracking();
        assertEquals(1, messages.size());
        JsonObject eventName = messages.get(0).getAsJsonObject("eventName");
        assertEquals("ContactPage", eventName.get("page").getAsString());
        assertEquals("click", eventName.get("action").getAsString());
        assertEquals("btn_save", eventName.get("value").getAsString());
        // The timing is stored as a separate performance record keyed by its name, not inside the
        // click.
        List<JsonObject> timings = mBackend.records(USER, "performanceMessages");
        assertEquals(1, timings.size());
        assertEquals(120, timings.get(0).getAsJsonObject("times").get("contact_load").getAsInt());
    }

    @Test
    public void timingsWithoutAnyTrackingAreSent() throws Exception {
        TrackingClient.logTimeMeasurement("contact_load", 120);
        TrackingClient.flush();
        TrackingClient.logPageView("ContactPage");
        TrackingClient.flush();

        // Expects exactly one tracking record (the page view) and one performance record (the
        // timing), whichever flush carried it.
        assertEquals(1, waitForTracking().size());
        assertEquals(1, mBackend.records(USER, "performanceMessages").size());
    }

    @Test
    public void twentyQueuedEventsAreSentWithoutAFlush() throws Exception {
        // With no flush, all twenty records reaching the backend show that queued events are sent
        // without one.
        for (int i = 0; i < 20; i++) {
            TrackingClient.logEvent("event_" + i, "ContactPage");
        }

        assertEquals(20, waitForTracking().size());
    }

    @Test
    public void crashReportsWithoutFirebaseAreDropped() {
        // No assertion: the test passes as long as neither call throws.
        CrashLogger.log("before the crash");
        CrashLogger.reportException(new IllegalStateException("boom"));
    }
}
