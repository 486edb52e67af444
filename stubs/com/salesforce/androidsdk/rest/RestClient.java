/*
 * Stand-in for RestClient of the Salesforce Mobile SDK (not served; the maker's SDK is not used):
 * sends requests over HTTP (OkHttp) to the org host the signed-in user's data source names
 * (instance_url) with its access token. A test or trial run points instance_url at loopback.
 * There is no refresh token here: a 401 answer is reported as RefreshTokenRevokedException,
 * which leaves fetching a new token to the app.
 */
package com.salesforce.androidsdk.rest;

import com.salesforce.androidsdk.accounts.UserAccount;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class RestClient {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final Map<String, RestClient> CLIENTS = new HashMap<>();
    private static final ExecutorService ASYNC = Executors.newCachedThreadPool();

    private final UserAccount user;
    private final OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).build();

    private RestClient(UserAccount user) {
        this.user = user;
    }

    /** One client per user, host and token; a new token makes a new client. */
    static synchronized RestClient forUser(UserAccount user) {
        String key = user.getUsername() + "|" + user.getInstanceServer() + "|" + user.getAuthToken();
        RestClient client = CLIENTS.get(key);
        if (client == null) {
            client = new RestClient(user);
            CLIENTS.put(key, client);
        }
        return client;
    }

    /** Forgets every client built so far. */
    public static synchronized void clearCaches() {
        CLIENTS.clear();
    }

    /** The user's org credentials as a JSON object. */
    public JSONObject getJSONCredentials() {
        // This object holds only these five fields. The SDK's credentials object carries more,
        // such as the refresh token and the client id.
        JSONObject credentials = new JSONObject();
        try {
            credentials.put("accessToken", user.getAuthToken());
            credentials.put("instanceUrl", user.getInstanceServer());
            credentials.put("userId", user.getUserId());
            credentials.put("orgId", user.getOrgId());
            credentials.put("username", user.getUsername());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return credentials;
    }

    public RestResponse sendSync(RestRequest request) throws IOException {
        String host = user.getInstanceServer();
        if (host.endsWith("/")) {
            host = host.substring(0, host.length() - 1);
        }
        Request.Builder builder = new Request.Builder().url(host + request.getPath());
        if (request.getAdditionalHttpHeaders() != null) {
            for (Map.Entry<String, String> header : request.getAdditionalHttpHeaders().entrySet()) {
                builder.header(header.getKey(), header.getValue());
            }
        }
        if (user.getAuthToken() != null) {
            builder.header("Authorization", "Bearer " + user.getAuthToken());
        }
        String body = request.getJsonBody();
        RequestBody requestBody = body == null ? null : RequestBody.create(JSON, body);
        if (requestBody == null && (request.getMethod() == RestRequest.RestMethod.POST
                || request.getMethod() == RestRequest.RestMethod.PUT
                || request.getMethod() == RestRequest.RestMethod.PATCH)) {
            requestBody = RequestBody.create(JSON, "");
        }
        builder.method(request.getMethod().name(), requestBody);
        try (Response response = httpClient.newCall(builder.build()).execute()) {
            if (response.code() == 401) {
                throw new RefreshTokenRevokedException("Access token refused for " + request.getPath());
            }
            Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (String name : response.headers().names()) {
                headers.put(name, response.headers(name));
            }
            return new RestResponse(response.code(), headers,
                    response.body() == null ? null : response.body().string());
        }
    }

    /** Sends on a background thread and calls back there. */
    public void sendAsync(final RestRequest request, final AsyncRequestCallback callback) {
        // The request runs on a shared thread pool and the method returns nothing. The SDK's
        // sendAsync hands back the OkHttp Call, which lets the caller cancel the request.
        ASYNC.execute(new Runnable() {
            @Override
            public void run() {
                RestResponse response;
                try {
                    response = sendSync(request);
                } catch (IOException | RuntimeException e) {
                    callback.onError(e);
                    return;
                }
                callback.onSuccess(request, response);
            }
        });
    }

    public interface AsyncRequestCallback {
        void onSuccess(RestRequest request, RestResponse response);

        void onError(Exception exception);
    }

    public static class RefreshTokenRevokedException extends IOException {
        public RefreshTokenRevokedException(String message) {
            super(message);
        }
    }
}
