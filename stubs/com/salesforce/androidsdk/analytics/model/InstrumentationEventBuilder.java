/*
 * Stand-in for InstrumentationEventBuilder of the Salesforce Mobile SDK's analytics library (not
 * served; the maker's SDK is not used): collects an event's fields; buildEvent refuses an event
 * without a name or schema type and stamps the start time when none was given.
 */
package com.salesforce.androidsdk.analytics.model;

import android.content.Context;

import com.salesforce.androidsdk.analytics.manager.AnalyticsManager;

import org.json.JSONObject;

import java.util.UUID;

public class InstrumentationEventBuilder {

    private String name;
    private long startTime;
    private long endTime;
    private JSONObject attributes;
    private JSONObject page;
    private String sessionId;
    private InstrumentationEvent.SchemaType schemaType;
    private InstrumentationEvent.EventType eventType;

    private InstrumentationEventBuilder() {
    }

    /**
     * Both arguments are ignored here, so built events carry no device or app details; the SDK's
     * builder uses the manager and context to fill those in.
     */
    public static InstrumentationEventBuilder getInstance(AnalyticsManager analyticsManager, Context context) {
        return new InstrumentationEventBuilder();
    }

    public InstrumentationEventBuilder name(String name) {
        this.name = name;
        return this;
    }

    public InstrumentationEventBuilder startTime(long startTime) {
        this.startTime = startTime;
        return this;
    }

    public InstrumentationEventBuilder endTime(long endTime) {
        this.endTime = endTime;
        return this;
    }

    public InstrumentationEventBuilder attributes(JSONObject attributes) {
        this.attributes = attributes;
        return this;
    }

    public InstrumentationEventBuilder page(JSONObject page) {
        this.page = page;
        return this;
    }

    public InstrumentationEventBuilder sessionId(String sessionId) {
        this.sessionId = sessionId;
        return this;
    }

    public InstrumentationEventBuilder schemaType(InstrumentationEvent.SchemaType schemaType) {
        this.schemaType = schemaType;
        return this;
    }

    public InstrumentationEventBuilder eventType(InstrumentationEvent.EventType eventType) {
        this.eventType = eventType;
        return this;
    }

    public InstrumentationEvent buildEvent() throws EventBuilderException {
        if (name == null || name.isEmpty()) {
            throw new EventBuilderException("Event name is missing");
        }
        if (schemaType == null) {
            throw new EventBuilderException("Schema type is missing");
        }
        long start = startTime > 0 ? startTime : System.currentTimeMillis();
        return new InstrumentationEvent(UUID.randomUUID().toString(), name, start, endTime, attributes, page,
                sessionId, schemaType, eventType);
    }

    public static class EventBuilderException extends Exception {
        public EventBuilderException(String message) {
            super(message);
        }
    }
}
