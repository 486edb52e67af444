/*
 * Analytics publisher that posts a batch of events as JSON to a REST path built from the SDK's API
 * version string. publish reports the outcome as a boolean. false covers a missing account, a
 * non-success response, and an I/O or JSON error.
 */
package com.calvovik.android.data.util;

import android.util.Log;

import com.salesforce.androidsdk.analytics.AnalyticsPublisher;
import com.salesforce.androidsdk.app.SalesforceSDKManager;
import com.salesforce.androidsdk.rest.ApiVersionStrings;
import com.salesforce.androidsdk.rest.ClientManager;
import com.salesforce.androidsdk.rest.RestClient;
import com.salesforce.androidsdk.rest.RestRequest;
import com.salesforce.androidsdk.rest.RestResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * Sends the AILTN-formatted analytics events to the signed-in user's org, through the org's
 * app analytics logging endpoint. Without a signed-in user nothing is sent and the events stay
 * stored.
 */
public class RIQAILTNPublisher implements AnalyticsPublisher {
    private static final String TAG = "RIQAILTNPublisher";

    @Override
    public boolean publish(JSONArray events) {
        // A null or empty batch counts as published, and no request is made.
        if (events == null || events.length() == 0) {
            return true;
        }
        RestClient client;
        try {
            // peekRestClient throws when no account is found, which ends the call with false
            // before any request.
            client = SalesforceSDKManager.getInstance().getClientManager().peekRestClient();
        } catch (ClientManager.AccountInfoNotFoundException e) {
            return false;
        }
        try {
            JSONObject body = new JSONObject();
            body.put("logLines", events);
            // The path is "/services/data/", then the version number for the app context, then
            // "/connect/proxy/app-analytics-logging". The body wraps the batch as {"logLines":
            // [...]}.
            String path = "/services/data/" + ApiVersionStrings.getVersionNumber(
                    SalesforceSDKManager.getInstance().getAppContext()) + "/connect/proxy/app-analytics-logging";
            // sendSync makes the request on the calling thread and waits for the response. Only a
            // success status returns true.
            RestResponse response = client.sendSync(new RestRequest(RestRequest.RestMethod.POST, path,
                    body.toString(), null));
            return response.isSuccess();
        } catch (IOException | JSONException e) {
            Log.e(TAG, "Could not publish analytics events", e);
            return false;
        }
    }
}
