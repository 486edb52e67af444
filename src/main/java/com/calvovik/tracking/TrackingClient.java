/*
 * Collects user tracking messages and performance timings in static in-memory batches and sends
 * them over the network in background tasks. Each logged action copies the shared device details,
 * stamps the user, device and org ids read at that moment, and is queued. The first queued message
 * starts a 60-second timer. A flush runs when that timer fires, when the tracking batch reaches 20
 * messages, or when flush() is called; it cancels the timer, empties both batches and hands their
 * contents to one network task, which reads the API token only when sending.
 */
package com.calvovik.tracking;

import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.google.gson.JsonParseException;
import com.calvovik.android.data.AppExecutors;
import com.calvovik.android.data.network.JSONParseUtil;
import com.calvovik.android.data.network.NetworkUtil;
import com.calvovik.dto.client.tracking.PerformanceMessage;
import com.calvovik.dto.client.tracking.TrackingMessage;
import com.calvovik.dto.client.tracking.common.ClientInfo;
import com.calvovik.dto.client.tracking.common.EventName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class TrackingClient {
    /**
     * The pending 60-second flush timer, or null when none is scheduled, guarded by sTimerLock.
     */
    private static Timer sTimer;
    private static final Object sTimerLock = new Object();

    /**
     * Each batch is guarded by synchronizing on the list itself, and a flush drains both
     * completely.
     */
    private static final List<TrackingMessage> sTrackBatch = new ArrayList<>(20);
    private static final List<PerformanceMessage> sPerformanceBatch = new ArrayList<>();

    /**
     * Base details copied into every tracking message, with app_version added by setAppVersion.
     */
    private static final HashMap<String, String> sDetails;
    private static final ClientInfo sClientInfo;
    /**
     * Separate client info for performance messages with a fixed "android" client name, while
     * sClientInfo's name depends on setIsTablet.
     */
    private static final ClientInfo sClientInfoPerformance;

    private static String sUserID;
    private static String sAPIToken;
    private static String sUniqueDeviceId;
    private static String sOrganizationId;

    private static boolean sDebugLog;

    // Device details are filled in here; sClientInfo's client name is set later through setIsTablet().
    static {
        sUserID = null;
        sAPIToken = null;
        sUniqueDeviceId = null;
        sOrganizationId = null;
        sDebugLog = false;
        sDetails = new HashMap<>();
        sClientInfo = new ClientInfo();
        sClientInfoPerformance = new ClientInfo();

        final int apiLevel = Build.VERSION.SDK_INT;
        final String manufacturer = Build.MANUFACTURER;
        final String model = Build.MODEL;

        sDetails.put("api", String.valueOf(apiLevel));
        sDetails.put("manufacturer", manufacturer);
        sDetails.put("model", model);

        sClientInfo.osVersion = String.valueOf(apiLevel);
        sClientInfo.manufacturer = manufacturer;
        sClientInfo.model = model;

        sClientInfoPerformance.osVersion = String.valueOf(apiLevel);
        sClientInfoPerformance.manufacturer = manufacturer;
        sClientInfoPerformance.model = model;
        sClientInfoPerformance.clientName = "android";
    }

    public static void setIsTablet(boolean isTablet) {
        // Until this is called, tracking messages carry a null client name.
        sClientInfo.clientName = (isTablet) ? "android_tablet" : "android_phone";
    }

    public static void enableDebugLog() {
        sDebugLog = true;
    }

    /**
     * Returns whether debug logging is enabled or not.
     */
    public static boolean isDebugLogEnabled() {
        return sDebugLog;
    }

    public static void setAPIToken(String apiToken) {
        sAPIToken = apiToken;
    }

    public static void setUniqueDeviceId(String deviceId) {
        sUniqueDeviceId = deviceId;
    }

    public static void setUserID(String userID) {
        sUserID = userID;
    }

    public static void setOrganizationId(String orgId) {
        sOrganizationId = orgId;
    }

    /**
     * Updates all three copies, so tracking details, tracking client info and performance client
     * info agree.
     */
    public static void setAppVersion(int appVersion) {
        final String appVersionStr = String.valueOf(appVersion);
        sDetails.put("app_version", appVersionStr);
        sClientInfo.appVersion = appVersionStr;
        sClientInfoPerformance.appVersion = appVersionStr;
    }

    public static void logPageView(String page) {
        logAction("pageview", page);
    }

    public static void logClick(String button, String currentPage) {
        logClick(button, currentPage, null);
    }

    public static void logClick(String button, String currentPage, Map<String, String> extraAttributes) {
        logAction("click", currentPage, button, extraAttributes);
    }

    /**
     * Without a page the action is "programmatic" and the page becomes "none". With a page the
     * action is "event".
     */
    public static void logEvent(String event) {
        logAction("programmatic", null, event, null);
    }

    public static void logEvent(String event, String currentPage) {
        logAction("event", currentPage, event, null);
    }

    private static void logAction(String method, String currentPage) {
        logAction(method, currentPage, null, null);
    }

    /**
     * Puts a tracking message on the queue.
     *
     * @param method          The type of action (click, programmatic, etc.)
     * @param currentPage     The screen being shown when the action was invoked.
     * @param clickedItem     The button/label/etc. for "event".
     * @param extraAttributes A container for other details
     */
    private static void logAction(String method, String currentPage, String clickedItem, Map<String, String> extraAttributes) {
        // Extra attributes are applied after the base details, so a caller key such as "model"
        // replaces the device value.
        final HashMap<String, String> details = new HashMap<>();
        details.putAll(sDetails);
        if (extraAttributes != null) {
            details.putAll(extraAttributes);
        }
        // A null page or method becomes "none" while the clicked item may stay null, so
        // logPageView("inbox") gives action "pageview", page "inbox" and value null.
        final String page = (currentPage == null) ? "none" : currentPage;
        final String action = (method == null) ? "none" : method;

        final TrackingMessage message = new TrackingMessage();
        message.eventDetails = details;
        message.timestamp = System.currentTimeMillis();
        message.userId = sUserID;
        message.browserToken = sUniqueDeviceId;
        message.orgId = sOrganizationId;
        final EventName eventName = new EventName();
        message.eventName = eventName;
        // The client name is read for each message, so a later setIsTablet call does not change
        // messages already queued.
        eventName.client = sClientInfo.clientName;
        eventName.page = page;
        eventName.action = action;
        eventName.value = clickedItem;
        eventName.components = Collections.emptyList();

        if (sDebugLog) {
            try {
                Log.d("TrackingClient", "User Tracking Event:\n" + JSONParseUtil.prettyPrintJson(message));
            } catch (JsonParseException e) {
                Log.e("TrackingClient", "Error writing log debug", e);
            }
        }

        enqueueTrackingMessage(message);
        // Sends at once only when the batch holds 20 or more messages, and otherwise the timer
        // started on enqueue flushes it.
        flush(false);
    }

    /**
     * Queues the measurement of the given stop watch to be sent with the next flush.
     *
     * @param stopWatch The {@link StopWatch} to read the measurement from.
     */
    public static void logTimeMeasurement(StopWatch stopWatch) {
        // readMeasurement throws IllegalStateException if the stop watch has not been stopped, and
        // nothing is queued in that case.
        logTimeMeasurement(stopWatch.getName(), stopWatch.readMeasurement());
    }

    /**
     * Queues a time measurement to be sent with the next flush.
     *
     * @param name The name to associate with the measurement
     * @param duration The duration of the measurement in milliseconds.
     */
    public static void logTimeMeasurement(String name, int duration) {
        final PerformanceMessage msg = new PerformanceMessage();
        // All performance messages share this one ClientInfo object, so a later setAppVersion also
        // changes messages still waiting to be sent.
        msg.clientInfo = sClientInfoPerformance;
        msg.timestamp = System.currentTimeMillis();
        msg.times = new HashMap<>();
        msg.times.put(name, duration);

        // Adding a timing never starts the timer or a flush, so it waits for the next flush of
        // either kind.
        synchronized (sPerformanceBatch) {
            sPerformanceBatch.add(msg);
        }
    }

    public static void flush() {
        flush(true);
    }

    private static void flush(boolean now) {
        // The 20th queued message makes the size 20 and triggers an immediate flush, while the
        // 19th waits for the timer.
        if (now || sTrackBatch.size() >= 20) {
            synchronized (sTimerLock) {
                if (sTimer != null) {
                    // The timer is cancelled before the batches are drained, so the next enqueue
                    // starts a fresh 60-second window.
                    sTimer.cancel();
                    sTimer.purge();
                }
                sTimer = null;
            }

            TrackingMessage[] messages;
            synchronized (sTrackBatch) {
                // Copying to an array and clearing under the lock lets new messages queue into the
                // emptied list while the task sends the copy.
                messages = sTrackBatch.toArray(new TrackingMessage[sTrackBatch.size()]);
                sTrackBatch.clear();
            }

            // Stays null when no timings are waiting, and the task treats null as nothing to send.
            PerformanceMessage[] metricMessages = null;
            synchronized (sPerformanceBatch) {
                if (sPerformanceBatch.size() > 0) {
                    metricMessages = sPerformanceBatch.toArray(new PerformanceMessage[sPerformanceBatch.size()]);
                    sPerformanceBatch.clear();
                }
            }

            // Runs even when both arrays are empty, and the task then makes no network call.
            new FlushTrackingEventsTask(messages, metricMessages).executeOnExecutor(AppExecutors.getInstance().networkIO());
        }
    }

    private static void enqueueTrackingMessage(TrackingMessage message) {
        synchronized (sTrackBatch) {
            sTrackBatch.add(message);
        }
        synchronized (sTimerLock) {
            // Only the first message after a flush schedules a timer, so the 60 seconds count from
            // that message, not from the latest one.
            if (sTimer == null) {
                sTimer = new Timer();
                sTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        flush(true);
                    }
                }, 60 * 1000); // Publish any tracking messages after 60 seconds have passed
            }
        }
    }

    /**
     * Sends one snapshot of each batch on the network IO executor, and messages are not queued
     * again if a send fails.
     */
    private static class FlushTrackingEventsTask extends AsyncTask<Void, Void, Void> {
        private final TrackingMessage[] mTrackingMessages;
        private final PerformanceMessage[] mPerformanceMessages;

        public FlushTrackingEventsTask(TrackingMessage[] trackingMessages, PerformanceMessage[] performanceMessages) {
            mTrackingMessages = trackingMessages;
            mPerformanceMessages = performanceMessages;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Performance messages are sent even when no tracking message is, since they are
            // already removed from the queue. Both sends use the token current at send time.
            if (mTrackingMessages != null && mTrackingMessages.length >= 1) {
                NetworkUtil.sendTracking(sAPIToken, mTrackingMessages);
            }
            if (mPerformanceMessages != null) {
                NetworkUtil.sendPerformanceMetrics(sAPIToken, mPerformanceMessages);
            }
            return null;
        }
    }

}
