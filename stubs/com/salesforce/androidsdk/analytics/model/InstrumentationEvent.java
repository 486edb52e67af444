/*
 * Stand-in for InstrumentationEvent of the Salesforce Mobile SDK's analytics library (not served;
 * the maker's SDK is not used): one tracked event, built by InstrumentationEventBuilder.
 */
package com.salesforce.androidsdk.analytics.model;

import org.json.JSONObject;

public class InstrumentationEvent {

    public enum SchemaType {
        LightningInteraction, LightningPageView, LightningPerformance, LightningError
    }

    public enum EventType {
        user, system, error
    }

    private final String eventId;
    private final String name;
    private final long startTime;
    private final long endTime;
    private final JSONObject attributes;
    private final JSONObject page;
    private final String sessionId;
    private final SchemaType schemaType;
    private final EventType eventType;

    InstrumentationEvent(String eventId, String name, long startTime, long endTime, JSONObject attributes,
                         JSONObject page, String sessionId, SchemaType schemaType, EventType eventType) {
        this.eventId = eventId;
        this.name = name;
        this.startTime = startTime;
        this.endTime = endTime;
        this.attributes = attributes;
        this.page = page;
        this.sessionId = sessionId;
        this.schemaType = schemaType;
        this.eventType = eventType;
    }

    public String getEventId() {
        return eventId;
    }

    public String getName() {
        return name;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public JSONObject getAttributes() {
        return attributes;
    }

    public JSONObject getPage() {
        return page;
    }

    public String getSessionId() {
        return sessionId;
    }

    public SchemaType getSchemaType() {
        return schemaType;
    }

    public EventType getEventType() {
        return eventType;
    }
}
