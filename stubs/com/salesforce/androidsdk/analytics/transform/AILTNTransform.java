/*
 * Stand-in for AILTNTransform of the Salesforce Mobile SDK's analytics library (not served; the
 * maker's SDK is not used): writes an event as one flat JSON record of its fields, with the times
 * in milliseconds and the attributes and page as nested objects.
 */
package com.salesforce.androidsdk.analytics.transform;

import com.salesforce.androidsdk.analytics.model.InstrumentationEvent;

import org.json.JSONException;
import org.json.JSONObject;

public class AILTNTransform implements Transform {

    @Override
    public JSONObject transform(InstrumentationEvent event) {
        if (event == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("id", event.getEventId());
            json.put("eventSource", event.getName());
            json.put("ts", event.getStartTime());
            if (event.getEndTime() > 0) {
                json.put("duration", event.getEndTime() - event.getStartTime());
            }
            json.put("clientSessionId", event.getSessionId());
            json.put("schemaType", event.getSchemaType() == null ? null : event.getSchemaType().name());
            json.put("eventType", event.getEventType() == null ? null : event.getEventType().name());
            json.put("attributes", event.getAttributes());
            json.put("page", event.getPage());
            return json;
        } catch (JSONException e) {
            return null;
        }
    }
}
