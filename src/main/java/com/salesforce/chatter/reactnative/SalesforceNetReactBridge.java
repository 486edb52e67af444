/*
 * sendRequest turns the JavaScript arguments into a RestRequest through buildRequest, then hands
 * it to the shared SalesforceNetworkRepository. The repository's listener reports back: success
 * through one callback, failure through the other. Argument errors are reported to the error
 * callback before any network call is made. getName returns TAG, so JavaScript finds the module
 * under that name.
 */
package com.salesforce.chatter.reactnative;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.salesforce.androidsdk.rest.RestRequest;
import com.salesforce.network.NetworkListener;
import com.salesforce.network.SalesforceNetworkRepository;
import com.salesforce.reactsdk.MoreArguments;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * React Native module that sends the JavaScript side's REST requests to the connected Salesforce
 * org through {@link SalesforceNetworkRepository}. Arguments: "method" (default GET), "endPoint"
 * (default "/services/data"), "path", "queryParams" (the URL query, or the JSON body of a POST,
 * PUT or PATCH) and "headerParams". The success callback gets the response body, the error
 * callback the error message.
 */
public class SalesforceNetReactBridge extends ReactContextBaseJavaModule {

    /**
     * Also the module's name in JavaScript, since getName returns it.
     */
    private static final String TAG = "SalesforceNetReactBridge";

    public SalesforceNetReactBridge(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return TAG;
    }

    @ReactMethod
    public void sendRequest(ReadableMap args, final Callback successCallback, final Callback errorCallback) {
        final RestRequest request;
        // Two errors end up in the error callback as a message instead of a crash: a JSONException
        // from the map conversion, and an IllegalArgumentException from valueOf on an unknown
        // method name.
        try {
            request = buildRequest(args);
        } catch (JSONException | IllegalArgumentException e) {
            errorCallback.invoke(e.getMessage());
            return;
        }
        // The call runs asynchronously; the listener methods then invoke the JavaScript callbacks.
        SalesforceNetworkRepository.getInstance().sendRequestAsync(request, new NetworkListener() {
            @Override
            public void onSuccess(String response, int statusCode, Map<String, List<String>> headers) {
                successCallback.invoke(response);
            }

            @Override
            public void onError(Exception exception, com.calvovik.android.data.network.retrofit.Error error) {
                // Prefers the server error's message, then the exception's message, and falls back
                // to the fixed text "error" when both are null.
                errorCallback.invoke(error != null ? error.message
                        : exception != null ? exception.getMessage() : "error");
            }
        });
    }

    private static RestRequest buildRequest(ReadableMap args) throws JSONException {
        String method = args.hasKey("method") ? args.getString("method") : "GET";
        String endPoint = args.hasKey("endPoint") ? args.getString("endPoint") : "/services/data";
        // valueOf needs the exact constant name, so "get" in lower case throws
        // IllegalArgumentException.
        RestRequest.RestMethod restMethod = RestRequest.RestMethod.valueOf(method);
        // path is appended directly after endPoint, so it must start with a slash. For example,
        // the default endPoint with path "/query" gives "/services/data/query".
        StringBuilder path = new StringBuilder(endPoint).append(args.getString("path"));
        JSONObject queryParams = args.hasKey("queryParams") && !args.isNull("queryParams")
                ? MoreArguments.convertMapToJson(args.getMap("queryParams")) : null;
        // These three methods send the parameters as a JSON body; every other method appends them
        // to the URL instead.
        boolean paramsInBody = restMethod == RestRequest.RestMethod.POST
                || restMethod == RestRequest.RestMethod.PUT || restMethod == RestRequest.RestMethod.PATCH;
        if (queryParams != null && !paramsInBody) {
            // Starts with '?' unless the path already holds a query, in which case it starts with
            // '&', so the existing parameters are kept. For example, "/x?a=1" with {b: 2} becomes
            // "/x?a=1&b=2".
            char separator = path.indexOf("?") < 0 ? '?' : '&';
            for (Iterator<String> keys = queryParams.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Keys and values are percent-encoded; a nested object or array is written as its
                // JSON text and then encoded.
                path.append(separator).append(android.net.Uri.encode(key)).append('=')
                        .append(android.net.Uri.encode(queryParams.get(key).toString()));
                separator = '&';
            }
        }
        // Stays null when no header map is given.
        Map<String, String> headers = null;
        if (args.hasKey("headerParams") && !args.isNull("headerParams")) {
            JSONObject headerParams = MoreArguments.convertMapToJson(args.getMap("headerParams"));
            headers = new HashMap<>();
            for (Iterator<String> keys = headerParams.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Values become strings through toString, so the number 5 is sent as "5".
                headers.put(key, headerParams.get(key).toString());
            }
        }
        // Only a body method that has parameters gets the JSON body. A POST without queryParams is
        // built with no body.
        return paramsInBody && queryParams != null
                ? new RestRequest(restMethod, path.toString(), queryParams.toString(), headers)
                : new RestRequest(restMethod, path.toString(), headers);
    }
}
