/*
 * Singleton that sends Salesforce REST requests through the Mobile SDK RestClient and optionally
 * caches GET responses through SalesforceCache and a caller-supplied CacheProvider.
 * responseForRequest runs on a background executor and checks the cache unless the request forces
 * a refresh. The Request then decides whether the cached body is returned, refreshed from the
 * network, or both. When a cached body exists, the network call is conditional: a 304 reuses that
 * body and only updates its timestamp, and network errors fall back to it. The lower-level send
 * methods retry once after refreshing the access token when the refresh token is reported revoked.
 */
package com.salesforce.network;

import android.net.Uri;
import android.text.TextUtils;

import com.calvovik.android.data.AppExecutors;
import com.calvovik.android.data.network.retrofit.Error;
import com.calvovik.android.data.util.RIQLogTracer;
import com.calvovik.android.data.util.SalesforceUtil;
import com.salesforce.androidsdk.app.SalesforceSDKManager;
import com.salesforce.androidsdk.rest.ApiVersionStrings;
import com.salesforce.androidsdk.rest.ClientManager;
import com.salesforce.androidsdk.rest.RestClient;
import com.salesforce.androidsdk.rest.RestRequest;
import com.salesforce.androidsdk.rest.RestResponse;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SalesforceNetworkRepository {

    private static SalesforceNetworkRepository sInstance;

    private static SimpleDateFormat sMetadataDateFormat;

    SalesforceCache mSalesforceCache;

    Executor mExecutor;

    private RIQLogTracer mLogTracer = new RIQLogTracer("SalesforceNetworkRepo", 70);

    public static SalesforceNetworkRepository getInstance() {
        if (sInstance == null) {
            synchronized (SalesforceNetworkRepository.class) {
                if (sInstance == null) {
                    sInstance = new SalesforceNetworkRepository();
                }
            }
        }
        return sInstance;
    }

    private SalesforceNetworkRepository() {
        // The core size is zero, so idle threads end after 15 seconds. Tasks wait in an unbounded
        // queue, so execute never rejects work for lack of room.
        mExecutor = new ThreadPoolExecutor(0, 5, 15L,
                TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

        mSalesforceCache = SalesforceCache.getInstance();
    }

    /**
     * One shared formatter in an RFC 1123-style pattern with a US locale and UTC zone. It both
     * writes If-Modified-Since values and parses response Date headers, so stored timestamps and
     * outgoing headers use the same format.
     */
    public static synchronized SimpleDateFormat getDateFormatter() {
        if (sMetadataDateFormat == null) {
            sMetadataDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
            sMetadataDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        return sMetadataDateFormat;
    }

    /**
     * Decision on the executor thread: with a cached body and no fetch needed, only the cache is
     * returned. With a fetch needed, the cache is returned first only if the request asks for
     * that, in which case the listener can be called twice. Without cache, or when refresh is
     * forced, it goes straight to the network. The cached body is passed along for 304 and error
     * fallback.
     */
    public void responseForRequest(final Request request,
                                   final CacheProvider provider, final Listener listener) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                mLogTracer.log(8, "Request for %s", request.getRequestPath());

                // A forced refresh or a null provider skips the lookup entirely, so no cached body
                // is available for a 304 or error fallback.
                if (!request.forceRefresh() && provider != null) {
                    String cachedValue = mSalesforceCache.fetchCachedDataForRequest(provider, request);
                    if (cachedValue != null) {
                        mLogTracer.log(16, "Found cached data for %s", request.getRequestPath());
                        boolean shouldFetch = request.shouldFetchFromNetwork(provider);

                        if (request.shouldReturnCacheValueImmediately() || !shouldFetch) {
                            listener.onSuccess(cachedValue);
                        }

                        if (shouldFetch) {
                            responseFromServerForRequest(request, provider, listener, cachedValue);
                        }
                        // Returning here keeps the uncached path below from sending a second
                        // request.
                        return;
                    }
                }
                responseFromServerForRequest(request, provider, listener, null);
            }
        });
    }

    /**
     * Conditional headers are added only when a cached body exists, so there is always a body to
     * substitute when a 304 arrives.
     */
    void responseFromServerForRequest(final Request request,
                                      final CacheProvider provider, final Listener listener, final String cachedResponse) {
        mLogTracer.log(16, "Making network request for %s", request.getRequestPath());

        Map<String, String> headers = null;

        if(cachedResponse != null) {
            headers = request.getRequestHeaders(provider);
        }

        RestRequest restRequest = new RestRequest(RestRequest.RestMethod.GET,
                request.getRequestPath(), headers);

        sendRequestAsync(restRequest, new NetworkListener() {
            @Override
            public void onSuccess(final String response, final int responseCode,
                    final Map<String, List<String>> responseHeaders) {
                // Moves processing off the SDK callback thread onto this repository's executor
                // before transforming, caching and notifying.
                mExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // 304 Not Modified: the cached response is still valid
                            boolean isCacheResponse = responseCode == 304;

                            String responseBody = response;
                            if (isCacheResponse) {
                                // A 304 carries no new body, so the cached one stands in and is
                                // passed through the same transform as a fresh response.
                                responseBody = cachedResponse;
                            }

                            // Without a provider, the body is returned unchanged and nothing is
                            // cached.
                            if (provider != null) {
                                responseBody = provider.transformResponse(request, responseBody);

                                maybeCacheResponse(responseHeaders, responseBody, isCacheResponse);
                            }
                            mLogTracer.log(16, "Call success for %s", request.getRequestPath());
                            listener.onSuccess(responseBody);
                        } catch (IOException e) {
                            // An IOException here goes to the error path below, which serves the
                            // cached body when one exists.
                            onError(e, null);
                        }
                    }
                });
            }

            @Override
            public void onError(final Exception e, final Error error) {
                mExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        mLogTracer.log(2, "Error making request for %s", request.getRequestPath());
                        // An empty or missing cached body counts as no fallback; otherwise the
                        // listener sees success with the stale body instead of the error.
                        if (!TextUtils.isEmpty(cachedResponse)) {
                            listener.onSuccess(cachedResponse);
                        } else {
                            listener.onError(e, error);
                        }
                    }
                });
            }

            // Stamps the cache with the server's Date header when one is present, so later
            // If-Modified-Since values follow the server's clock. An unparseable header keeps the
            // device time. A 304 only refreshes the timestamp, and a new body replaces the stored
            // one.
            void maybeCacheResponse(Map<String, List<String>> responseHeaders,
                                    String response, boolean isCacheResponse) {
                if (request.shouldCacheResponse()) {
                    long originTime = System.currentTimeMillis();
                    List<String> dateHeaders = responseHeaders.get("Date");
                    if (dateHeaders != null && !dateHeaders.isEmpty()) {
                        String stringDate = dateHeaders.get(0);
                        try {
                            originTime = getDateFormatter().parse(stringDate).getTime();
                        } catch (ParseException e) {
                            mLogTracer.log(2, e, "Couldn't parse date from response");
                        }

                    }
                    if (isCacheResponse) {
                        mSalesforceCache.updateRequestTimestamp(provider, request, originTime);
                    } else {
                        mSalesforceCache.storeCachedData(response, provider, request, originTime);
                    }
                }
            }
        });
    }
    /**
     * A null provider leaves every cache untouched and is only logged.
     */
    void clearAllCachedResponses(CacheProvider provider) {
        if (provider != null) {
            mSalesforceCache.clearAllCachedResponses(provider);
        } else {
            mLogTracer.log(4, "Clear cache called with null provider");
        }
    }

    public static String getEncodedQuery(String prefix, String query) {
        // Uri.encode percent-encodes the query and leaves the prefix unchanged, e.g. prefix "q="
        // and query "a b" give "q=a%20b".
        return prefix + Uri.encode(query);
    }

    /**
     * Builds a query request for the SDK's configured API version. An encoding failure is reported
     * through the listener on the calling thread.
     */
    public void sendQueryRequestAsync(String query, NetworkListener listener) {
        try {
            RestRequest restRequest = RestRequest.getRequestForQuery(ApiVersionStrings.getVersionNumber(SalesforceSDKManager.getInstance().getAppContext()),
                    query);
            sendRequestAsync(restRequest, listener);
        } catch (UnsupportedEncodingException e) {
            listener.onError(e, null);
        }
    }

    /**
     * Blocks the calling thread until the response arrives and allows one retry after a token
     * refresh.
     */
    public String sendQueryRequestSync(String query) throws IOException {
        RestRequest restRequest = RestRequest.getRequestForQuery(ApiVersionStrings.getVersionNumber(SalesforceSDKManager.getInstance().getAppContext()),
                query);
        return sendRequestSync(restRequest);
    }

    /**
     * Public entry point, so retrying once after a token refresh is always allowed.
     */
    public void sendRequestAsync(RestRequest restRequest, NetworkListener listener) {
        internalSendRequestAsync(restRequest, true, listener);
    }

    public String sendRequestSync(RestRequest restRequest) throws IOException {
        return internalSendRequestSync(restRequest, true);
    }

    /**
     * shouldRetry is true only on the first attempt. The retry passes false, so a second
     * revoked-token failure is reported instead of looping.
     */
    void internalSendRequestAsync(final RestRequest restRequest, final boolean shouldRetry, final NetworkListener listener) {
        try {
            // peekRestClient throws when no account is set up; that case is reported through the
            // listener without sending anything.
            final RestClient client = SalesforceSDKManager.getInstance().getClientManager().peekRestClient();

            mLogTracer.log(8, "Sending request for %s with should retry %b",
                    restRequest.getPath(), shouldRetry);
            client.sendAsync(restRequest, new RestClient.AsyncRequestCallback() {
                @Override
                public void onSuccess(RestRequest request, RestResponse response) {
                    try {
                        int statusCode = response.getStatusCode();
                        // A 304 is treated as success so responseFromServerForRequest can
                        // substitute the cached body.
                        if (response.isSuccess() || statusCode == 304) {
                            listener.onSuccess(response.asString(), response.getStatusCode(), response.getAllHeaders());
                        } else {
                            // Any other non-success status becomes an Error with the response body
                            // as message and the status code as a string, with no exception.
                            Error error = new Error();
                            error.message = response.asString();
                            error.statusCode = String.valueOf(response.getStatusCode());
                            listener.onError(null, error);
                        }

                    } catch (IOException e) {
                        // A failure reading the body takes the same path as a transport error.
                        onError(e);
                    }
                }

                @Override
                public void onError(final Exception exception) {
                    // Only a revoked-refresh-token error on the first attempt triggers a refresh
                    // and resend. Every other error goes straight to the listener.
                    if (shouldRetry && exception instanceof RestClient.RefreshTokenRevokedException) {
                        AppExecutors.getInstance().executeOnNetworkIO(new Runnable() {
                            @Override
                            public void run() {
                                // The token refresh runs on the AppExecutors network IO executor.
                                // Only if it succeeds is the same request sent again.
                                if (SalesforceUtil.refreshAccessToken(SalesforceSDKManager.getInstance().getAppContext())) {
                                    internalSendRequestAsync(restRequest, false, listener);
                                } else {
                                    listener.onError(exception, null);
                                }
                            }
                        });
                    } else {
                        listener.onError(exception, null);
                    }
                }
            });
        } catch (ClientManager.AccountInfoNotFoundException e) {
            listener.onError(e, null);
        }
    }

    /**
     * Synchronous counterpart with the same single retry. The original exception is rethrown when
     * retrying is off or the refresh fails, and the response body is returned whatever its status
     * code.
     */
    String internalSendRequestSync(final RestRequest restRequest, boolean shouldRetry) throws IOException {
        RestClient client = SalesforceSDKManager.getInstance().getClientManager().peekRestClient();
        try {
            RestResponse response = client.sendSync(restRequest);
            return response.asString();
        } catch (RestClient.RefreshTokenRevokedException e) {
            if (!shouldRetry || !SalesforceUtil.refreshAccessToken(SalesforceSDKManager.getInstance().getAppContext())) {
                throw e;
            }
            return internalSendRequestSync(restRequest, false);
        }
    }
}
