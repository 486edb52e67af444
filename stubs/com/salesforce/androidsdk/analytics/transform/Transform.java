/*
 * Stand-in for the transform type of the Salesforce Mobile SDK's analytics library (not served;
 * the maker's SDK is not used): turns a stored event into the JSON a publisher sends.
 */
package com.salesforce.androidsdk.analytics.transform;

import com.salesforce.androidsdk.analytics.model.InstrumentationEvent;

import org.json.JSONObject;

public interface Transform {

    /** The event as JSON, or null when it cannot be sent in this form. */
    JSONObject transform(InstrumentationEvent event);
}
