/*
 * Fetches and caches, through SalesforceNetworkRepository, the record a calendar event is related
 * to, found by the event's subject and start time. getPrimaryRecord wraps its arguments in a
 * PrimaryRecordRequest, which supplies the query path, the cache key and the request flags, and
 * passes it with one shared CacheProvider to the repository. The provider keeps cache files in a
 * private app directory. It reshapes each raw query result into a small JSON object stamped with
 * the current time, and later uses that stamp to judge whether a cached copy is more than a day
 * old. For Case records it runs a second, synchronous query so the case subject can serve as the
 * name.
 */
package com.salesforce.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.calvovik.android.data.util.RIQLogTracer;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SalesforcePrimaryRecordSource {
    private static final String TAG = "SalesforcePrimaryRecord";

    private static final String PRIMARY_RECORD_DIRECTORY_PATH = "sfdata";
    /**
     * transformResponse writes the creation time in milliseconds under this key, and
     * isCacheResponseExpired reads it back.
     */
    static final String CACHE_TIMESTAMP = "inboxTimeStamp";

    // 24 Hours
    private static final long CACHE_EXPIRATION = 1000l * 60 * 60 * 24;

    private RIQLogTracer mLogTracer = new RIQLogTracer(TAG, 70);

    private static SalesforcePrimaryRecordSource sInstance;
    /**
     * Built once in the constructor and passed on every request and every cache clear, so all
     * primary-record responses share one directory and one expiry rule.
     */
    CacheProvider mProvider;
    SalesforceNetworkRepository mRepository;

    Context mContext;

    /**
     * Gets or creates the singleton instance of the SalesforcePrimaryRecordSource
     * @return The singleton representation of the SalesforcePrimaryRecordSource
     */
    public static SalesforcePrimaryRecordSource getInstance(Context ctx) {
        // The outer check skips locking once the instance exists; the inner check stops two
        // threads that both passed the outer one from each creating an instance.
        if (sInstance == null) {
            synchronized (SalesforcePrimaryRecordSource.class) {
                if (sInstance == null) {
                    // Only the application context is kept, so the long-lived singleton holds no
                    // reference to the caller's own Context.
                    sInstance = new SalesforcePrimaryRecordSource(ctx.getApplicationContext());
                }
            }
        }

        return sInstance;
    }

    private SalesforcePrimaryRecordSource(Context ctx) {
        mContext = ctx;
        mRepository = SalesforceNetworkRepository.getInstance();
        mProvider = new CacheProvider() {
            @Override
            public File getMetadataCacheDir() {
                // Context.getDir creates the directory when it does not yet exist, so the cache
                // always has a place to write.
                return mContext.getDir(PRIMARY_RECORD_DIRECTORY_PATH, Context.MODE_PRIVATE);
            }

            @Override
            public SharedPreferences getSharedPrefs() {
                return null;
            }

            @Override
            public String transformResponse(Request request, String response) throws IOException {
                mLogTracer.log(16, "Transforming response for %s", request.getRequestPath());
                try {
                    // Example:
                    // {"records":[{"Id":"E1","WhatId":"W1","What":{"Type":"Account","Name":"N"}}]}
                    // becomes
                    // {"recordId":"W1","eventId":"E1","recordName":"N","recordType":"Account","inboxTimeStamp":<now>}.
                    final JSONObject result = new JSONObject(response);
                    JSONArray records = result.optJSONArray("records");
                    JSONObject finalRecord = new JSONObject();
                    // Only the first record is used; with a missing or empty records array the
                    // result holds just the timestamp.
                    if (records != null && records.length() > 0) {
                        JSONObject primaryRecord = records.getJSONObject(0);
                        String whatId = null;
                        if (primaryRecord != null) {
                            if (!primaryRecord.isNull("WhatId")) {
                                whatId = primaryRecord.getString("WhatId");
                            }

                            // A null or empty WhatId leaves the record fields out. When What is
                            // absent, recordId and eventId are still written, but no name or type.
                            if (!TextUtils.isEmpty(whatId)) {
                                finalRecord.put("recordId", whatId);
                                finalRecord.put("eventId", primaryRecord.optString("Id"));
                                JSONObject what = primaryRecord.optJSONObject("What");
                                if (what != null) {
                                    final String recordType = what.optString("Type");
                                    String recordName = what.optString("Name");

                                    // For a Case, the name is replaced by the case subject when
                                    // that lookup returns one; otherwise What.Name stays.
                                    if (TextUtils.equals(recordType, "Case")) {
                                        String subject = getCaseSubject(whatId);
                                        if (!TextUtils.isEmpty(subject)) {
                                            recordName = subject;
                                        }
                                    }

                                    finalRecord.put("recordName", recordName);
                                    finalRecord.put("recordType", recordType);
                                }
                            }
                        }
                    }

                    // Add timestamp for expiration.
                    finalRecord.put(CACHE_TIMESTAMP, System.currentTimeMillis());
                    return finalRecord.toString();
                }
                catch (JSONException e) {
                    // Parse failures surface as IOException, the only checked exception this
                    // method declares.
                    throw new IOException("Cannot parse JSON response");
                }
            }

            // Runs a blocking query on the calling thread. An empty reply, no records, a parse
            // error or a network error all give null.
            public String getCaseSubject(String caseId) {
                try {
                    String json = mRepository.sendQueryRequestSync(SalesforceQueryUtil.getCaseSubjectByIdQuery(caseId));
                    if (!TextUtils.isEmpty(json)) {
                        final JSONObject result = new JSONObject(json);
                        JSONArray records = result.optJSONArray("records");
                        if (records != null && records.length() > 0) {
                            JSONObject primaryRecord = records.getJSONObject(0);
                            if (primaryRecord != null) {
                                // Passing null as the fallback makes a missing Subject return null
                                // rather than an empty string.
                                return primaryRecord.optString("Subject", null);
                            }
                        }
                    }
                } catch (JSONException | IOException e) {

                }

                return null;
            }

            @Override
            public boolean isCacheResponseExpired(Request request, String response) throws IOException {
                try {
                    final JSONObject json = new JSONObject(response);
                    // A response without a timestamp reads as 0 and so always counts as expired.
                    long timeStamp = json.optLong(CACHE_TIMESTAMP, 0);
                    // Example: a copy stored 25 hours ago gives 90,000,000 ms, which is more than
                    // 86,400,000 ms, so it is expired; one stored 23 hours ago is not.
                    return (System.currentTimeMillis() - timeStamp) > CACHE_EXPIRATION;
                }
                catch (JSONException e) {
                    throw new IOException("Error checking expiration", e);
                }
            }
        };
    }

    /**
     * Gets the primary record information for the given arguments
     * @param eventName The event name to search for
     * @param eventStart The beginning of the event
     * @param forceRefresh True to fetch the event, false otherwise
     * @param listener The listener to use for the response
     */
    public void getPrimaryRecord(String eventName, long eventStart, boolean forceRefresh, Listener listener) {
        mLogTracer.log(8, "Primary record request for %s with time %s",
                eventName, eventStart);
        // The event name becomes the request's subject, which feeds both the query text and the
        // cache key.
        PrimaryRecordRequest request = new PrimaryRecordRequest(eventName, eventStart, forceRefresh);
        mRepository.responseForRequest(request, mProvider, listener);
    }

    /**
     * Clears the cached responses for primary records
     */
    public void clearAllCachedResponses() {
        mRepository.clearAllCachedResponses(mProvider);
    }


    /**
     * Describes one lookup to the repository: the query path to fetch, where to cache the result,
     * and the fetch, cache and refresh flags.
     */
    static class PrimaryRecordRequest implements Request {
        long startMillis;
        String subject;
        boolean forceRefresh;

        PrimaryRecordRequest(String subject, long startMillis, boolean forceRefresh) {
            // A null subject becomes an empty string, so md5 and the query formatting never see
            // null.
            this.subject = subject != null ? subject : "";
            this.startMillis = startMillis;
            this.forceRefresh = forceRefresh;
        }

        @Override
        public String getFileCacheKeyForRequest() {
            // The subject is hashed, so arbitrary text such as slashes never reaches the key.
            // Example: a subject with start 1000 yields "<32 hex digits>_1000".
            return String.format(Locale.US, "%s_%d", md5(subject), startMillis);
        }

        @Override
        public String getRequestPath() {
            // The SOQL text comes from getRelatedRecordByEventQuery and is appended to the query
            // endpoint path by getEncodedQuery.
            return SalesforceNetworkRepository.getEncodedQuery(
                    "/services/data/v44.0/query?q=",
                    SalesforceQueryUtil.getRelatedRecordByEventQuery(subject, startMillis));
        }

        @Override
        public boolean forceRefresh() {
            return forceRefresh;
        }

        @Override
        public boolean shouldFetchFromNetwork(CacheProvider provider) {
            return true;
        }

        @Override
        public boolean shouldReturnCacheValueImmediately() {
            return true;
        }

        @Override
        public boolean shouldCacheResponse() {
            return true;
        }

        /**
         * Hashes the string's bytes in the platform default charset and returns lowercase hex, two
         * digits per byte.
         */
        private String md5(String s) {
            try {
                MessageDigest digest = MessageDigest.getInstance("MD5");
                digest.update(s.getBytes());
                byte messageDigest[] = digest.digest();

                // Create Hex String
                StringBuilder hexString = new StringBuilder();
                for (byte b : messageDigest) {
                    // OR-ing in 0x100 forces three hex digits, so the last two keep any leading
                    // zero. Example: byte 0x0A gives "10a", then "0a".
                    hexString.append(Integer.toHexString(0xFF & b | 0x100).substring(1, 3));
                }
                return hexString.toString();

            } catch (NoSuchAlgorithmException e) {
                Log.e(TAG, "No MD5 algorithm", e);
                // Falls back to the Java hash code, which may be negative, for example "-12345".
                return String.valueOf(s.hashCode());
            }
        }

        @Override
        public Map<String, String> getRequestHeaders(CacheProvider provider) {
            return null;
        }
    }
}
