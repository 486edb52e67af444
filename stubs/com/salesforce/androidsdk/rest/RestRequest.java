/*
 * Stand-in for RestRequest of the Salesforce Mobile SDK (not served; the maker's SDK is not used):
 * one call to the org's REST API (method, path under the org host, extra headers, JSON body),
 * with the two builders the app calls (SOQL query, record update).
 */
package com.salesforce.androidsdk.rest;

import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class RestRequest {

    public enum RestMethod {
        GET, POST, PUT, DELETE, HEAD, PATCH
    }

    private final RestMethod method;
    private final String path;
    private final Map<String, String> additionalHttpHeaders;
    private final String jsonBody;

    public RestRequest(RestMethod method, String path, Map<String, String> additionalHttpHeaders) {
        this(method, path, null, additionalHttpHeaders);
    }

    public RestRequest(RestMethod method, String path, String jsonBody, Map<String, String> additionalHttpHeaders) {
        this.method = method;
        this.path = path;
        this.jsonBody = jsonBody;
        this.additionalHttpHeaders = additionalHttpHeaders;
    }

    /** GET /services/data/{version}/query?q={soql} */
    public static RestRequest getRequestForQuery(String apiVersion, String q) throws UnsupportedEncodingException {
        return new RestRequest(RestMethod.GET, "/services/data/" + apiVersion + "/query?q="
                + URLEncoder.encode(q, "UTF-8").replace("+", "%20"), null);
    }

    /** PATCH /services/data/{version}/sobjects/{type}/{id} with the fields as a JSON object. */
    public static RestRequest getRequestForUpdate(String apiVersion, String objectType, String objectId,
                                                  Map<String, Object> fields) {
        JSONObject body = new JSONObject();
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            try {
                body.put(field.getKey(), field.getValue() == null ? JSONObject.NULL : field.getValue());
            } catch (org.json.JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return new RestRequest(RestMethod.PATCH, "/services/data/" + apiVersion + "/sobjects/" + objectType
                + "/" + objectId, body.toString(), null);
    }

    public RestMethod getMethod() {
        return method;
    }

    public String getPath() {
        return path;
    }

    public Map<String, String> getAdditionalHttpHeaders() {
        return additionalHttpHeaders;
    }

    public String getJsonBody() {
        return jsonBody;
    }

    @Override
    public String toString() {
        return method + " " + path;
    }
}
