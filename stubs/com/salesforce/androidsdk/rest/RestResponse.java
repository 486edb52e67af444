/*
 * Stand-in for RestResponse of the Salesforce Mobile SDK (not served; the maker's SDK is not used):
 * status, headers and body of one answer from the org's REST API.
 */
package com.salesforce.androidsdk.rest;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class RestResponse {

    private final int statusCode;
    private final Map<String, List<String>> headers;
    private final String body;

    public RestResponse(int statusCode, Map<String, List<String>> headers, String body) {
        this.statusCode = statusCode;
        this.headers = headers;
        this.body = body;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /** True for a 2xx status. */
    public boolean isSuccess() {
        return statusCode >= 200 && statusCode < 300;
    }

    public Map<String, List<String>> getAllHeaders() {
        return headers;
    }

    public String asString() throws IOException {
        return body == null ? "" : body;
    }

    @Override
    public String toString() {
        return statusCode + " " + body;
    }
}
