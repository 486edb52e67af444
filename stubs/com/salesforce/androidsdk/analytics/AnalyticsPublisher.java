/*
 * Stand-in for the publisher type of the Salesforce Mobile SDK's analytics library (not served;
 * the maker's SDK is not used): a remote publisher the app registers with
 * SalesforceAnalyticsManager.addRemotePublisher gets the transformed events to send. It needs a
 * public no-argument constructor.
 */
package com.salesforce.androidsdk.analytics;

import org.json.JSONArray;

public interface AnalyticsPublisher {

    /** Sends the events; true when they were accepted, so they may be dropped from the store. */
    boolean publish(JSONArray events);
}
