/*
 * Fetches Salesforce REST metadata through the shared SalesforceNetworkRepository, caching
 * response bodies under a private app directory and reading last-fetch timestamps from a
 * SharedPreferences file, both named "sfmd". All requests go through one CacheProvider and are
 * described by MetadataRequest, which treats a cached body as fresh for an hour and otherwise
 * sends a conditional If-Modified-Since request. prefetchMetadata runs a chain of requests: the
 * theme first, then the sobjects list, then compact layouts and layouts for six entities. Each
 * step reads follow-up URLs out of the previous JSON and fans them out through
 * prefetchForRequests, which reports once every request in the batch has finished. Callbacks
 * arrive on the repository's executor threads, not the main thread.
 */
package com.salesforce.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.calvovik.android.data.network.retrofit.Error;
import com.calvovik.android.data.util.RIQLogTracer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SalesforceMetadataSource {

    private static final String TAG = "SalesforceMetadataSource";

    /**
     * One name serves two stores: the private directory that holds cached bodies and the
     * SharedPreferences file from which MetadataRequest reads per-request fetch timestamps.
     */
    private static final String METADATA_DIRECTORY_PATH = "sfmd";

    private SharedPreferences mMetadataSharedPrefs;

    private static SalesforceMetadataSource sInstance;

    private RIQLogTracer mLogTracer = new RIQLogTracer(TAG, 70);

    /**
     * Only the first call creates the instance, and it keeps the application context rather than
     * the caller's context. A context passed on any later call is ignored.
     */
    public static SalesforceMetadataSource getInstance(Context context) {
        if (sInstance == null) {
            synchronized (SalesforceMetadataSource.class) {
                if (sInstance == null) {
                    sInstance = new SalesforceMetadataSource(context.getApplicationContext());
                }
            }
        }
        return sInstance;
    }

    Context mContext;
    /**
     * Cache callbacks passed to every repository call made by this class, so all metadata requests
     * share the same directory and preferences.
     */
    CacheProvider mProvider;
    SalesforceNetworkRepository mRepository;

    private SalesforceMetadataSource(Context context) {
        mContext = context;
        mRepository = SalesforceNetworkRepository.getInstance();
        mMetadataSharedPrefs = context.getSharedPreferences(METADATA_DIRECTORY_PATH, Context.MODE_PRIVATE);
        // Bodies are stored exactly as received, and isCacheResponseExpired here never reports a
        // cached body as expired. Whether a cached body is fresh is decided by the timestamp check
        // in MetadataRequest.shouldFetchFromNetwork.
        mProvider = new CacheProvider() {

            @Override
            public File getMetadataCacheDir() {
                return mContext.getDir(METADATA_DIRECTORY_PATH, Context.MODE_PRIVATE);
            }

            @Override
            public SharedPreferences getSharedPrefs() {
                return mMetadataSharedPrefs;
            }

            @Override
            public String transformResponse(Request request, String response) {
                return response;
            }

            @Override
            public boolean isCacheResponseExpired(Request request, String cachedResponse) throws IOException {
                return false;
            }
        };
    }

    /**
     * With forceRefresh true, the repository skips the cache lookup and goes straight to the
     * network. It still falls back to the error path, because no cached body is handed over. The
     * caller's listener runs on a repository executor thread.
     */
    public void getMetadataForRequest(String requestPath, boolean forceRefresh, final Listener listener) {

        MetadataRequest request = new MetadataRequest(requestPath, forceRefresh);

        mRepository.responseForRequest(request, mProvider, new Listener() {

            // Passes on only the first callback, whether success or error. Any later callback from
            // the repository is dropped, even when the callbacks arrive on different executor
            // threads.
            AtomicBoolean mCallbackCalled = new AtomicBoolean(false);

            @Override
            public void onSuccess(String data) {
                if (mCallbackCalled.compareAndSet(false, true)) {
                    listener.onSuccess(data);
                }
            }

            @Override
            public void onError(Exception e, Error error) {
                if (mCallbackCalled.compareAndSet(false, true)) {
                    listener.onError(e, error);
                }
            }
        });
    }

    /**
     * Pre-fetches the theme, the sobjects list and the compact layouts and
     * related lists of the common entities.
     */
    public void prefetchMetadata() {

        // The steps run strictly in order: the sobjects list is requested only after the theme has
        // arrived. A theme or sobjects failure stops the whole prefetch and is only logged,
        // because nothing reports back to the caller.
        prefetchTheme(new Listener() {

            @Override
            public void onSuccess(String data) {
                // The raw theme JSON is handed to SalesforceIconUtil before any further requests
                // start.
                SalesforceIconUtil.initialize(mContext, data);

                mLogTracer.log(8, "Prefetch metadata sobjects");
                // The sobjects list supplies the per-entity "urls" object that the compactLayouts
                // and layouts paths are read from below.
                prefetchSObjects(new Listener() {

                    @Override
                    public void onSuccess(String data) {
                        try {
                            JSONObject metadata = new JSONObject(data);

                            // Each call starts its own requests without waiting for the others. An
                            // entity missing from the list fails inside getSObjectFromMetadata and
                            // is logged by that entity's own listener, so the remaining entities
                            // still run.
                            prefetchDataForEntity(metadata, "Account");
                            prefetchDataForEntity(metadata, "Opportunity");
                            prefetchDataForEntity(metadata, "Contact");
                            prefetchDataForEntity(metadata, "User");
                            prefetchDataForEntity(metadata, "Task");
                            prefetchDataForEntity(metadata, "Event");
                        } catch (JSONException e) {
                            // Only malformed sobjects JSON reaches this point; it is logged like a
                            // network failure.
                            onError(e, null);
                        }
                    }

                    @Override
                    public void onError(Exception e, Error error) {
                        mLogTracer.log(2, "Error in prefetchSObjects", e);
                    }

                    // Starts the compact layout and layout fetches for one entity at the same
                    // time. Neither waits for the other, and each logs its own outcome.
                    void prefetchDataForEntity(JSONObject metadata, final String entityName) {
                        mLogTracer.log(16, "Prefetch compactLayout %s", entityName);
                        prefetchCompactLayoutsForEntity(entityName, metadata, new Listener() {

                            @Override
                            public void onSuccess(String data) {
                                mLogTracer.log(16, "Pre-fetched compact layout for " + entityName);
                            }

                            @Override
                            public void onError(Exception e, Error error) {
                                mLogTracer.log(2, "Error pre-fetching compact layout for " + entityName, e);
                            }
                        });

                        mLogTracer.log(16, "Prefetch relatedLists %s", entityName);
                        prefetchRelatedListsForEntity(entityName, metadata, new Listener() {

                            @Override
                            public void onSuccess(String data) {
                                mLogTracer.log(16, "Pre-fetched related lists for " + entityName);
                            }

                            @Override
                            public void onError(Exception e, Error error) {
                                mLogTracer.log(2, "Error pre-fetching related lists for " + entityName, e);
                            }
                        });
                    }
                });
            }

            @Override
            public void onError(Exception e, Error error) {
                mLogTracer.log(2, "Error in prefetchTheme", e);
            }
        });
    }

    public void clearAllCachedResponses() {
        // Clears only what was stored through this class's provider, meaning the "sfmd" directory
        // and preferences.
        mRepository.clearAllCachedResponses(mProvider);
    }

    /**
     * Fetches every path and reports success once, after all of them have answered. Failures are
     * logged and counted like successes, and the bodies are discarded, so the batch only fills the
     * cache. Example: three paths where one fails count 3→2→1→0, and listener.onSuccess("{}")
     * fires once at zero. An empty list starts no request and never calls the listener, so callers
     * check for emptiness first.
     */
    void prefetchForRequests(final String tag, List<String> requests, boolean forceRefresh,
                                     final Listener listener) {
        mLogTracer.log(8, "Making batch request for %s", tag);

        // The counter is shared across executor threads. The thread that takes it to zero is the
        // only one that notifies the listener.
        final AtomicInteger count = new AtomicInteger(requests.size());
        for (String requestPath : requests) {
            final MetadataRequest request = new MetadataRequest(requestPath, forceRefresh);
            mRepository.responseForRequest(request, mProvider, new Listener() {

                @Override
                public void onSuccess(String data) {
                    int currentCount = count.decrementAndGet();
                    if (currentCount == 0) {
                        mLogTracer.log(16, "Finished batch for %s", tag);
                        listener.onSuccess("{}");
                    }
                }

                @Override
                public void onError(Exception e, Error error) {
                    mLogTracer.log(2, "Error making request " + request.getRequestPath());
                    int currentCount = count.decrementAndGet();
                    if (currentCount == 0) {
                        mLogTracer.log(16, "Finished batch for %s", tag);
                        listener.onSuccess("{}");
                    }
                }
            });
        }
    }

    void prefetchSObjects(Listener listener) {
        // Not forced, so a cached sobjects list under an hour old is returned without a network
        // call.
        MetadataRequest request = new MetadataRequest("/services/data/v44.0/sobjects", false);
        mRepository.responseForRequest(request, mProvider, listener);
    }

    void prefetchTheme(Listener listener) {
        MetadataRequest request = new MetadataRequest("/services/data/v44.0/theme", false);
        mRepository.responseForRequest(request, mProvider, listener);
    }

    /**
     * Reads the compact-layouts description and collects one compactLayout URL per record-type
     * mapping. If there are no mappings, it falls back to urls.primary, and it then prefetches
     * every collected URL as a batch. Example: three mappings where one lacks "urls" yield two
     * paths. An entity with neither source is reported as an error carrying a message and no
     * exception.
     */
    void prefetchForCompactLayouts(final String entityName, String requestPath, final Listener listener) {
        Request request = new MetadataRequest(requestPath, false);
        mRepository.responseForRequest(request, mProvider, new Listener() {

            @Override
            public void onSuccess(String data) {
                try {
                    JSONObject compactLayouts = new JSONObject(data);

                    List<String> mappingPaths = new ArrayList<>();

                    JSONArray recordMappings = compactLayouts.optJSONArray("recordTypeCompactLayoutMappings");
                    JSONObject entityUrls = compactLayouts.optJSONObject("urls");

                    // The primary URL is used only when the mappings array is missing or empty. A
                    // non-empty array whose entries all lack URLs does not fall back and ends in
                    // the "no compact layouts" error.
                    if (recordMappings != null && recordMappings.length() > 0) {
                        for (int x = 0; x < recordMappings.length(); x++) {
                            JSONObject mapping = recordMappings.getJSONObject(x);
                            JSONObject urls = mapping.optJSONObject("urls");
                            if (urls != null) {
                                // A null default lets TextUtils.isEmpty skip both missing keys and
                                // empty strings in one check.
                                String url = urls.optString("compactLayout", null);
                                if (!TextUtils.isEmpty(url)) {
                                    mappingPaths.add(url);
                                }
                            }
                        }
                    } else if (entityUrls != null) {
                        String url = entityUrls.optString("primary", null);
                        if (!TextUtils.isEmpty(url)) {
                            mappingPaths.add(url);
                        }
                    }

                    if (mappingPaths.isEmpty()) {
                        Error error = new Error();
                        error.message = "Found no compact layouts for " + entityName;
                        listener.onError(null, error);
                    } else {
                        // The batch completes with the summary "{}" rather than any layout body.
                        prefetchForRequests("Prefetch compactLayout for " + entityName, mappingPaths, false,
                                new Listener.SuccessListener(listener));
                    }
                } catch (Exception e) {
                    // Malformed JSON or a mapping entry that is not an object ends up here as an
                    // error with no Error object.
                    listener.onError(e, null);
                }
            }

            @Override
            public void onError(Exception e, Error error) {
                listener.onError(e, error);
            }
        });
    }

    /**
     * Expects a sobjects entry for the entity that has urls.compactLayouts. A missing entry or key
     * throws, and the failure is reported to the listener instead of propagating.
     */
    void prefetchCompactLayoutsForEntity(String entityName, JSONObject metadata, Listener listener) {

        mLogTracer.log(16, "Prefetch compactLayout for %s", entityName);

        try {
            JSONObject sobject = getSObjectFromMetadata(metadata, entityName);
            JSONObject urls = sobject.getJSONObject("urls");
            String compactUrl = urls.getString("compactLayouts");
            prefetchForCompactLayouts(entityName, compactUrl, listener);
        } catch (Exception e) {
            listener.onError(e, null);
        }
    }

    /**
     * Resolves the entity's urls.layouts path, not a separate related-lists URL, and delegates to
     * prefetchForLayouts. Lookup failures are reported to the listener.
     */
    void prefetchRelatedListsForEntity(String entityName, JSONObject metadata, Listener listener) {

        mLogTracer.log(16, "Prefetch relatedLists for %s", entityName);

        try {
            JSONObject sobject = getSObjectFromMetadata(metadata, entityName);
            JSONObject urls = sobject.getJSONObject("urls");
            String layoutsUrl = urls.getString("layouts");
            prefetchForLayouts(entityName, layoutsUrl, listener);
        } catch (Exception e) {
            listener.onError(e, null);
        }
    }

    /**
     * Like prefetchForCompactLayouts but with no fallback URL. An entity without record-type
     * layout URLs counts as success with "{}" and only a warning log, not an error.
     */
    void prefetchForLayouts(final String entityName, String layoutsUrl, final Listener listener) {
        Request request = new MetadataRequest(layoutsUrl, false);
        mRepository.responseForRequest(request, mProvider, new Listener() {
            @Override
            public void onSuccess(String data) {
                try {
                    JSONObject layouts = new JSONObject(data);

                    List<String> mappingPaths = new ArrayList<>();

                    JSONArray recordMappings = layouts.optJSONArray("recordTypeMappings");
                    // Only entries with a non-empty urls.layout string contribute a path; other
                    // entries are skipped silently.
                    if (recordMappings != null && recordMappings.length() > 0) {
                        for (int x = 0; x < recordMappings.length(); x++) {
                            JSONObject mapping = recordMappings.getJSONObject(x);
                            JSONObject urls = mapping.optJSONObject("urls");
                            if (urls != null) {
                                String url = urls.optString("layout", null);
                                if (!TextUtils.isEmpty(url)) {
                                    mappingPaths.add(url);
                                }
                            }
                        }
                    }

                    if (mappingPaths.isEmpty()) {
                        mLogTracer.log(4, "Found no layouts for " + entityName);
                        listener.onSuccess("{}");
                    } else {
                        prefetchForRequests("Prefetch layout for " + entityName, mappingPaths, false,
                                new Listener.SuccessListener(listener));
                    }
                } catch (Exception e) {
                    listener.onError(e, null);
                }
            }

            @Override
            public void onError(Exception e, Error error) {
                listener.onError(e, error);
            }
        });
    }

    /**
     * Linear search of metadata.sobjects by exact "name" match, returning the first match. A
     * missing "sobjects" array throws JSONException, and an absent name throws a plain Exception;
     * callers catch both.
     */
    JSONObject getSObjectFromMetadata(JSONObject metadata, String object) throws Exception {

        JSONArray sobjects = metadata.getJSONArray("sobjects");
        JSONObject sobject = null;
        for (int x = 0; x < sobjects.length(); x++) {
            JSONObject tempSobject = sobjects.getJSONObject(x);
            String tempObject = tempSobject.optString("name");
            if (TextUtils.equals(tempObject, object)) {
                sobject = tempSobject;
                break;
            }
        }

        if (sobject == null) {
            throw new Exception("Could not find sobject " + object);
        }
        return sobject;
    }

    /**
     * Request description shared by every metadata fetch. It is never returned from cache
     * immediately, is always cached, and is fresh for an hour after the timestamp stored under its
     * cache key.
     */
    static class MetadataRequest implements Request {

        private String requestPath;

        private boolean forceRefresh;

        MetadataRequest(String requestPath, boolean forceRefresh) {
            this.requestPath = requestPath;
            this.forceRefresh = forceRefresh;
        }

        @Override
        public String getFileCacheKeyForRequest() {
            // Slashes become underscores so the path can serve as a file name and a preferences
            // key, e.g. "/services/data/v44.0/theme" becomes "_services_data_v44.0_theme".
            return requestPath.replace("/", "_");
        }

        @Override
        public String getRequestPath() {
            return requestPath;
        }

        @Override
        public boolean forceRefresh() {
            return forceRefresh;
        }

        @Override
        public boolean shouldReturnCacheValueImmediately() {
            // False means a stale cached body is never returned up front. The caller waits for the
            // network, which still falls back to the cached body on error.
            return false;
        }

        @Override
        public boolean shouldFetchFromNetwork(CacheProvider provider) {
            // Without a provider there is no timestamp to check, so the request always goes to the
            // network.
            if (provider == null) {
                return true;
            }

            SharedPreferences prefs = provider.getSharedPrefs();

            long lastFetchTime = 0;
            if(prefs != null) {
                // A request never fetched reads 0, so it is always stale. Example: a fetch 30
                // minutes ago gives 1,800,000 ms, which is not over 3,600,000, so the cached body
                // is served.
                lastFetchTime = prefs.getLong(getFileCacheKeyForRequest(), 0);
            }
            // Cached data is considered fresh for one hour
            return (System.currentTimeMillis() - lastFetchTime) > 3600000L;
        }

        /**
         * Builds a conditional-GET header from the stored fetch time using the repository's UTC
         * formatter, so the server can answer 304 and the repository can reuse the cached body. It
         * returns null when there is no provider or no stored timestamp.
         */
        @Override
        public Map<String, String> getRequestHeaders(CacheProvider provider) {
            if (provider == null) {
                return null;
            }

            SharedPreferences prefs = provider.getSharedPrefs();
            long lastFetchTime = 0;
            if(prefs != null) {
                lastFetchTime = prefs.getLong(getFileCacheKeyForRequest(), 0);
            }

            if (lastFetchTime > 0) {
                Map<String, String> headers = new HashMap<>();
                Date date = new Date(lastFetchTime);
                headers.put("If-Modified-Since", SalesforceNetworkRepository.getDateFormatter().format(date));
                return headers;
            }
            return null;
        }

        @Override
        public boolean shouldCacheResponse() {
            // Every successful response is stored, or, for a 304, its timestamp is refreshed.
            return true;
        }
    }
}
