/*
 * Records app analytics events through a lazily created singleton that wraps the SDK analytics
 * manager for the current user. Each public log method fills a parameter map with a targetAction
 * and optional times, then hands it to logEventName, which builds and stores the event on a
 * background thread pool. Device type, carrier and a random session id are cached in the
 * instance's fields, so they stay fixed until clear drops the singleton. After every twentieth
 * stored event the publisher service is started, and the SDK is also set to publish hourly.
 */
package com.calvovik.tracking;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.calvovik.android.data.util.RIQAILTNPublisher;
import com.salesforce.androidsdk.analytics.AnalyticsPublisherService;
import com.salesforce.androidsdk.analytics.SalesforceAnalyticsManager;
import com.salesforce.androidsdk.analytics.model.InstrumentationEvent;
import com.salesforce.androidsdk.analytics.model.InstrumentationEventBuilder;
import com.salesforce.androidsdk.analytics.transform.AILTNTransform;
import com.salesforce.androidsdk.app.SalesforceSDKManager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class to asynchronously save analytics tracking data, publish it and clear it.
 */
public class AiltnTrackingUtil {
    /**
     * Null until getInstance runs while the SDK reports a current user, and set back to null by
     * clear().
     */
    private static AiltnTrackingUtil sAiltnTrackingUtil;

    /**
     * Counts events stored since the last publish trigger, and logEventName sets it back to 0 once
     * it reaches 20.
     */
    private int mBatchSize = 0;

    /**
     * A cached pool, so each logged event does its build-and-store work off the caller's thread.
     */
    private final ExecutorService mExecutorService;
    private final SalesforceAnalyticsManager mAnalyticsManager;

    /**
     * mCarrierName, mDeviceType and mSessionId are filled on first use and then reused for every
     * event from this instance.
     */
    private String mCarrierName;
    private String mDeviceType;
    private String mSessionId;

    private AiltnTrackingUtil() {
        // Binds to the current user's analytics, and getInstance only calls this constructor when
        // that user is non-null.
        mAnalyticsManager = SalesforceAnalyticsManager.getInstance(SalesforceSDKManager.getInstance().getUserAccountManager().getCurrentUser());
        // Registers the publisher that sends stored events after they are transformed with
        // AILTNTransform.
        mAnalyticsManager.addRemotePublisher(AILTNTransform.class, RIQAILTNPublisher.class);
        // Called as a static method, so the hourly interval is set on the class rather than on
        // this instance.
        SalesforceAnalyticsManager.setPublishFrequencyInHours(1);
        mExecutorService = Executors.newCachedThreadPool();
    }

    /**
     * Returns null when no instance exists and no user is current, and logEventName then drops the
     * event without logging anything.
     */
    private static AiltnTrackingUtil getInstance() {
        if (sAiltnTrackingUtil == null && SalesforceSDKManager.getInstance().getUserAccountManager().getCurrentUser() != null) {
            sAiltnTrackingUtil = new AiltnTrackingUtil();
        }
        return sAiltnTrackingUtil;
    }

    /**
     * A startTime or endTime of -1 means not measured and is left out of the map. Other values are
     * stored as decimal strings and read back as longs later. The caller's map is changed in
     * place.
     */
    public static void logPageView(final Context context, String viewName, long startTime, long endTime, Map<String, String> params) {
        if (params == null) {
            params = new HashMap<>();
        }
        params.put("targetAction", "Page View");
        if (startTime != -1) {
            params.put("startTime", String.valueOf(startTime));
        }
        if (endTime != -1) {
            params.put("endTime", String.valueOf(endTime));
        }
        logEventName(context, viewName, InstrumentationEvent.SchemaType.LightningPageView, params);
    }

    public static void logEvent(final Context context, String eventName, String viewName) {
        logEvent(context, eventName, viewName, null);
    }

    public static void logEvent(final Context context, String eventName, String viewName, Map<String, String> params) {
        if (params == null) {
            params = new HashMap<>();
        }
        params.put("targetAction", "Event");
        // The name becomes viewName, a colon and eventName, so view "Inbox" with event "Refresh"
        // gives "Inbox: Refresh".
        logEventName(context, viewName + ": " + eventName, InstrumentationEvent.SchemaType.LightningInteraction, params);
    }

    public static void logClick(final Context context, String eventName, String viewName) {
        logClick(context, eventName, viewName, null);
    }

    /**
     * Same shape as logEvent except targetAction is "Click", and both use the LightningInteraction
     * schema.
     */
    public static void logClick(final Context context, String eventName, String viewName, Map<String, String> params) {
        if (params == null) {
            params = new HashMap<>();
        }
        params.put("targetAction", "Click");
        logEventName(context, viewName + ": " + eventName, InstrumentationEvent.SchemaType.LightningInteraction, params);
    }

    /**
     * Unlike logPageView, both times are always stored here, even when one is -1.
     */
    public static void logPerformance(final Context context, String eventName, long startTime, long endTime, Map<String, String> params) {
        if (params == null) {
            params = new HashMap<>();
        }
        params.put("targetAction", "Performance");
        params.put("startTime", String.valueOf(startTime));
        params.put("endTime", String.valueOf(endTime));
        logEventName(context, eventName, InstrumentationEvent.SchemaType.LightningPerformance, params);
    }

    /**
     * Does nothing when getInstance returns null. Otherwise all building happens later on a pool
     * thread, so this method returns before the event is stored.
     */
    private static void logEventName(final Context context, final String eventName, final InstrumentationEvent.SchemaType schemaType,
                                     final Map<String, String> attributeParams) {
        final AiltnTrackingUtil ailtnTrackingUtil = getInstance();
        if (ailtnTrackingUtil != null) {
            ailtnTrackingUtil.mExecutorService.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        final InstrumentationEventBuilder instrumentationEventBuilder =
                                InstrumentationEventBuilder.getInstance(ailtnTrackingUtil.mAnalyticsManager.getAnalyticsManager(), context);
                        instrumentationEventBuilder.name(eventName);
                        instrumentationEventBuilder.schemaType(schemaType);
                        // sender, deviceType and carrier are put after the caller's keys, so they
                        // replace any caller values with the same names.
                        attributeParams.put("sender", "Inbox Android");
                        if (ailtnTrackingUtil.mDeviceType == null) {
                            // A smallest screen width of 600dp or more counts as a tablet, so 600
                            // gives "Tablet" and 411 gives "Phone".
                            ailtnTrackingUtil.mDeviceType = context.getResources().getConfiguration().smallestScreenWidthDp >= 600 ? "Tablet" : "Phone";
                        }
                        attributeParams.put("deviceType", ailtnTrackingUtil.mDeviceType);
                        if (ailtnTrackingUtil.mCarrierName == null) {
                            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                            if (telephonyManager != null) {
                                // Prefers the network operator name and falls back to the SIM
                                // operator name when that is empty. If no TelephonyManager is
                                // returned, the name stays null and is tried again on the next
                                // event.
                                ailtnTrackingUtil.mCarrierName = !TextUtils.isEmpty(telephonyManager.getNetworkOperatorName()) ?
                                        telephonyManager.getNetworkOperatorName() : telephonyManager.getSimOperatorName();
                            }
                        }
                        attributeParams.put("carrier", ailtnTrackingUtil.mCarrierName);
                        final JSONObject attributeData = new JSONObject(attributeParams);
                        instrumentationEventBuilder.attributes(attributeData);

                        // Times travel through the JSON attributes as strings and getLong parses
                        // them back. A non-numeric value throws JSONException, which is logged,
                        // and the event is dropped.
                        if (attributeData.has("startTime")) {
                            instrumentationEventBuilder.startTime(attributeData.getLong("startTime"));
                        }
                        if (attributeData.has("endTime")) {
                            instrumentationEventBuilder.endTime(attributeData.getLong("endTime"));
                        }
                        final JSONObject pageData = new JSONObject();
                        pageData.put("context", eventName);
                        instrumentationEventBuilder.page(pageData);
                        // Only LightningError maps to the error event type, and the public methods
                        // here pass other schemas, so their events are user events.
                        if (schemaType == InstrumentationEvent.SchemaType.LightningError) {
                            instrumentationEventBuilder.eventType(InstrumentationEvent.EventType.error);
                        } else {
                            instrumentationEventBuilder.eventType(InstrumentationEvent.EventType.user);
                        }
                        final InstrumentationEvent event = instrumentationEventBuilder.sessionId(ailtnTrackingUtil.getSessionId()).buildEvent();
                        // Persists the event in the SDK's event store, and a later publish run
                        // sends it.
                        ailtnTrackingUtil.mAnalyticsManager.getAnalyticsManager().getEventStoreManager().storeEvent(event);
                        // Triggers a publish on every 20th stored event; the 20th event starts the
                        // publish and the count restarts at 0.
                        if (++ailtnTrackingUtil.mBatchSize >= 20) {
                            publishEvent();
                            ailtnTrackingUtil.mBatchSize = 0;
                        }
                    } catch (JSONException | InstrumentationEventBuilder.EventBuilderException e) {
                        // Failures are only logged, the event is lost and the batch count does not
                        // advance.
                        Log.e("AiltnTrackingUtil", "Exception while saving tracking event", e);
                    }
                }
            });
        }
    }

    /**
     * Created on the first built event and kept for the life of the instance, so a new session id
     * appears only after clear() and a fresh instance.
     */
    private String getSessionId() {
        if (mSessionId == null) {
            mSessionId = UUID.randomUUID().toString();
        }
        return mSessionId;
    }

    private static void publishEvent() {
        // Uses the application context, so publishing does not depend on the Context passed by the
        // caller.
        AnalyticsPublisherService.startActionPublish(SalesforceSDKManager.getInstance().getAppContext());
    }

    /**
     * The next log call builds a new instance for the user current at that time, with fresh cached
     * device data and a fresh session id. Tasks already queued keep using the old instance.
     */
    public static void clear() {
        sAiltnTrackingUtil = null;
    }
}
