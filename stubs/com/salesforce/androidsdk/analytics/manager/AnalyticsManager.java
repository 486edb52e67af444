/*
 * Stand-in for the per-user analytics manager of the Salesforce Mobile SDK's analytics library (not
 * served; the maker's SDK is not used): owns the user's event store, kept in memory.
 */
package com.salesforce.androidsdk.analytics.manager;

import com.salesforce.androidsdk.analytics.model.InstrumentationEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AnalyticsManager {

    private final EventStoreManager eventStoreManager = new EventStoreManager();

    public EventStoreManager getEventStoreManager() {
        return eventStoreManager;
    }

    public static class EventStoreManager {

        /**
         * Events live only in this map and are lost when the process ends, unlike the SDK's store,
         * which writes each event to an encrypted file.
         */
        private final Map<String, InstrumentationEvent> events = new LinkedHashMap<>();

        public synchronized void storeEvent(InstrumentationEvent event) {
            if (event != null) {
                events.put(event.getEventId(), event);
            }
        }

        public synchronized List<InstrumentationEvent> fetchAllEvents() {
            return new ArrayList<>(events.values());
        }

        public synchronized void deleteEvents(Collection<String> eventIds) {
            events.keySet().removeAll(eventIds);
        }
    }
}
