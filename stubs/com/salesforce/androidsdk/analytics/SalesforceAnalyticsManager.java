/*
 * Stand-in for SalesforceAnalyticsManager of the Salesforce Mobile SDK's analytics library (not
 * served; the maker's SDK is not used): one per org user; keeps the user's event store and the
 * remote publishers registered with their transforms, and publishes the stored events through
 * them, dropping those a publisher accepted.
 */
package com.salesforce.androidsdk.analytics;

import com.salesforce.androidsdk.accounts.UserAccount;
import com.salesforce.androidsdk.analytics.manager.AnalyticsManager;
import com.salesforce.androidsdk.analytics.model.InstrumentationEvent;
import com.salesforce.androidsdk.analytics.transform.Transform;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SalesforceAnalyticsManager {

    private static final Map<String, SalesforceAnalyticsManager> INSTANCES = new HashMap<>();
    private static int sPublishFrequencyInHours = 8;

    private final AnalyticsManager analyticsManager = new AnalyticsManager();
    private final Map<Class<? extends Transform>, Class<? extends AnalyticsPublisher>> remotePublishers =
            new LinkedHashMap<>();

    private SalesforceAnalyticsManager() {
    }

    public static synchronized SalesforceAnalyticsManager getInstance(UserAccount account) {
        String key = account == null ? "" : account.getUserLevelFilenameSuffix();
        SalesforceAnalyticsManager manager = INSTANCES.get(key);
        if (manager == null) {
            manager = new SalesforceAnalyticsManager();
            INSTANCES.put(key, manager);
        }
        return manager;
    }

    static synchronized Collection<SalesforceAnalyticsManager> getInstances() {
        return new ArrayList<>(INSTANCES.values());
    }

    /**
     * Only the value is stored here, in memory; nothing in this stub schedules publishing from it,
     * while the SDK uses it to set up periodic publishing.
     */
    public static synchronized void setPublishFrequencyInHours(int hours) {
        sPublishFrequencyInHours = hours;
    }

    public static synchronized int getPublishFrequencyInHours() {
        return sPublishFrequencyInHours;
    }

    public AnalyticsManager getAnalyticsManager() {
        return analyticsManager;
    }

    public synchronized void addRemotePublisher(Class<? extends Transform> transformer,
                                                Class<? extends AnalyticsPublisher> publisher) {
        remotePublishers.put(transformer, publisher);
    }

    /** Sends every stored event through each publisher; drops the events when all accepted them. */
    public void publishAllEvents() {
        AnalyticsManager.EventStoreManager store = analyticsManager.getEventStoreManager();
        List<InstrumentationEvent> events = store.fetchAllEvents();
        Map<Class<? extends Transform>, Class<? extends AnalyticsPublisher>> publishers;
        synchronized (this) {
            publishers = new LinkedHashMap<>(remotePublishers);
        }
        if (events.isEmpty() || publishers.isEmpty()) {
            return;
        }
        boolean accepted = true;
        for (Map.Entry<Class<? extends Transform>, Class<? extends AnalyticsPublisher>> entry : publishers.entrySet()) {
            try {
                Transform transform = entry.getKey().newInstance();
                JSONArray array = new JSONArray();
                for (InstrumentationEvent event : events) {
                    JSONObject json = transform.transform(event);
                    if (json != null) {
                        array.put(json);
                    }
                }
                accepted &= entry.getValue().newInstance().publish(array);
            } catch (InstantiationException | IllegalAccessException e) {
                accepted = false;
            }
        }
        if (accepted) {
            List<String> ids = new ArrayList<>();
            for (InstrumentationEvent event : events) {
                ids.add(event.getEventId());
            }
            store.deleteEvents(ids);
        }
    }
}
