/*
 * Exposes two asynchronous calls to JavaScript. Each asks a singleton data source for a result and
 * answers through a Listener: one looks up the primary related record for a calendar event, the
 * other requests metadata. The record lookup is prepared for more than one answer, sending the
 * first to the JS callback and any later ones as events.
 */
package com.salesforce.chatter.reactnative;

import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.salesforce.androidsdk.reactnative.bridge.ReactBridgeHelper;
import com.salesforce.network.Listener;
import com.salesforce.network.SalesforceMetadataSource;
import com.salesforce.network.SalesforcePrimaryRecordSource;

import java.util.concurrent.atomic.AtomicBoolean;

public class InboxSalesforceReactBridge extends ReactContextBaseJavaModule {
    /**
     * Also returned by getName, so JS reaches this module under this string.
     */
    static final String TAG = "InboxSalesforceReactBridge";

    public InboxSalesforceReactBridge(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return TAG;
    }

    @ReactMethod
    public void primaryRelatedRecordForEvent(final String subject, double eventStart, boolean isAllDayEvent, final Callback successCallback, final Callback errorCallback) {
        // eventStart arrives in seconds; the cast applies before the multiply, so fractions are
        // dropped: 90.5 becomes 90 and then 90000 ms.
        final long eventStartMillis = (long) eventStart * 1000l;
        SalesforcePrimaryRecordSource primaryRecordSource = SalesforcePrimaryRecordSource.getInstance(getReactApplicationContext());
        // A JS callback can be invoked only once, so this flag, set by whichever listener call
        // comes first, decides whether a result goes to a callback or to an event.
        final AtomicBoolean hasHandledRequest = new AtomicBoolean(false);
        primaryRecordSource.getPrimaryRecord(subject, eventStartMillis, isAllDayEvent, new Listener() {
            @Override
            public void onSuccess(String responseString) {
                if (hasHandledRequest.compareAndSet(false, true)) {
                    Log.d(TAG, "Set response for " + subject + " with record " + responseString);
                    successCallback.invoke(ReactBridgeHelper.convertJsonStringToMap(responseString));
                } else {
                    Log.d(TAG, "Updating response for " + subject + " with record " + responseString);
                    // A later success becomes an AddedRelatedRecord event carrying eventStart back
                    // in seconds (90000 / 1000 = 90), the subject as title, and the record map.
                    WritableMap response = Arguments.createMap();
                    response.putInt("eventStart", (int) (eventStartMillis / 1000));
                    response.putString("title", subject);
                    response.putMap("record", ReactBridgeHelper.convertJsonStringToMap(responseString));
                    InboxReactFragment.sendEvent(getReactApplicationContext(), "AddedRelatedRecord", response);
                }
            }

            @Override
            public void onError(Exception ex, com.calvovik.android.data.network.retrofit.Error restError) {
                // An error after a success is ignored; the error callback gets the string "{}"
                // only if nothing has answered yet.
                if (hasHandledRequest.compareAndSet(false, true)) {
                    errorCallback.invoke("{}");
                }
            }
        });

    }

    /**
     * Success returns the raw response string, unparsed, while failure returns a map shaped
     * {error: {message}}, so the JS side must tell a string from a map.
     */
    @ReactMethod
    public void getMetadataForRequest(String attribution, boolean suppressGlobalCrmTypes, final Callback callback) {
        SalesforceMetadataSource primaryRecordSource = SalesforceMetadataSource.getInstance(getReactApplicationContext());
        primaryRecordSource.getMetadataForRequest(attribution, suppressGlobalCrmTypes, new Listener() {
            @Override
            public void onSuccess(String responseString) {
                callback.invoke(responseString);
            }

            @Override
            public void onError(Exception ex, com.calvovik.android.data.network.retrofit.Error restError) {
                WritableMap response = Arguments.createMap();
                WritableMap errorResponse = Arguments.createMap();
                // The message prefers the REST error, then the exception's message, and falls back
                // to the literal "error" when both are null.
                errorResponse.putString("message", restError != null ? restError.message : ex != null ? ex.getMessage() : "error");
                response.putMap("error", errorResponse);
                callback.invoke(response);
            }
        });
    }
}
