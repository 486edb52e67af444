/*
 * Callback contract for a network call: success passes body, status code and headers; failure
 * passes an exception and error object.
 */
package com.salesforce.network;

import java.util.List;
import java.util.Map;

public interface NetworkListener {
    void onSuccess(String response, int statusCode, Map<String, List<String>> headers);
    void onError(Exception exception, com.calvovik.android.data.network.retrofit.Error error);
}
