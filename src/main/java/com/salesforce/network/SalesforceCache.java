/*
 * Process-wide cache that keeps each request's response as an encrypted file in the provider's
 * metadata directory and a timestamp in the provider's SharedPreferences. The file name and the
 * preference key are the same string, the request's file cache key, which keeps the two paired for
 * expiry and clearing. Writes encrypt with the SDK encryption key before saving; reads decrypt
 * with that key and let the provider decide whether the entry has expired. All five cache
 * operations are synchronized on the single instance, so reads, writes and clears do not
 * interleave.
 */
package com.salesforce.network;

import android.content.SharedPreferences;

import com.calvovik.android.data.util.RIQLogTracer;
import com.salesforce.androidsdk.app.SalesforceSDKManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class SalesforceCache {

    private RIQLogTracer mLogTracer = new RIQLogTracer("SalesforceCache", 70);

    private static SalesforceCache sSalesforceCache;

    /**
     * The unlocked null test avoids locking once the instance exists; the second test under the
     * class lock keeps two racing threads from each constructing one.
     */
    public static SalesforceCache getInstance() {
        if (sSalesforceCache == null) {
            synchronized (SalesforceCache.class) {
                if (sSalesforceCache == null) {
                    sSalesforceCache = new SalesforceCache();
                }
            }
        }
        return sSalesforceCache;
    }

    private SalesforceCache() {

    }

    /**
     * The file is written only if the directory already exists, while the timestamp is stored on
     * its own, so a timestamp can be recorded with no file; a timestamp of zero or less leaves any
     * earlier one in place.
     */
    synchronized void storeCachedData(String value, CacheProvider provider, Request request, long timestamp) {
        mLogTracer.log(16, "Trying to save metadata for %s", request.getFileCacheKeyForRequest());

        File cacheDir = provider.getMetadataCacheDir();
        if (cacheDir != null && cacheDir.exists()) {
            File cacheFile = new File(cacheDir, request.getFileCacheKeyForRequest());
            try {
                mLogTracer.log(16, "Saving metadata for %s", cacheFile.getPath());

                // Only the encrypted text reaches disk; a failure while encrypting or writing is
                // logged and swallowed, so callers get no signal.
                value = SalesforceSDKManager.encrypt(value, SalesforceSDKManager.getEncryptionKey());
                saveFile(value, cacheFile);
            } catch (Exception e) {
                mLogTracer.log(2, "Error saving file %s", cacheFile.getPath(), e);
            }
        }

        SharedPreferences prefs = provider.getSharedPrefs();
        if(prefs != null && timestamp > 0) {
            prefs.edit().putLong(request.getFileCacheKeyForRequest(), timestamp).apply();
        }
    }

    /**
     * Unlike storeCachedData, this writes any timestamp, including zero or negative ones, and
     * touches no file.
     */
    synchronized void updateRequestTimestamp(CacheProvider provider, Request request, long timestamp) {
        SharedPreferences prefs = provider.getSharedPrefs();
        if(prefs != null) {
            prefs.edit().putLong(request.getFileCacheKeyForRequest(), timestamp).apply();
        }
    }

    synchronized void getRequestTimestamp(CacheProvider provider, Request request) {
        SharedPreferences prefs = provider.getSharedPrefs();
        if(prefs != null) {
            prefs.getLong(request.getFileCacheKeyForRequest(), 0);
        }
    }

    /**
     * Finds the cached response for a request, or null if there is none or it has expired.
     */
    synchronized String fetchCachedDataForRequest(CacheProvider provider, Request request) {
        // Null comes back when the directory or file is missing, when the entry has expired, or
        // when reading or decrypting throws; only unexpired decrypted text is returned.
        File cacheDir = provider.getMetadataCacheDir();
        String userMetadata = null;

        if (cacheDir != null && cacheDir.exists()) {
            File cacheFile = new File(cacheDir, request.getFileCacheKeyForRequest());
            if (cacheFile.exists()) {
                try {
                    mLogTracer.log(16, "Found cached metadata for %s", cacheFile.getPath());
                    // readFile joins lines without separators, so decryption receives the stored
                    // text with its line breaks removed.
                    userMetadata = readFile(cacheFile);
                    userMetadata = SalesforceSDKManager.decrypt(userMetadata, SalesforceSDKManager.getEncryptionKey());

                    // An expired entry loses both its file and its timestamp before null is
                    // returned; if the delete fails, only a log line records it and the file stays
                    // for the next lookup.
                    if (provider.isCacheResponseExpired(request, userMetadata)) {
                        boolean success = cacheFile.delete();

                        SharedPreferences prefs = provider.getSharedPrefs();
                        if(prefs != null) {
                            prefs.edit().remove(request.getFileCacheKeyForRequest()).apply();
                        }

                        if (!success) {
                            mLogTracer.log(2, "Could not delete expired cache for %s", cacheFile.getPath());
                        }
                        return null;
                    } else {
                        return userMetadata;
                    }
                } catch (Exception e) {
                    mLogTracer.log(2, "Error reading file %s", cacheFile.getPath(), e);
                }
            }
        }

        mLogTracer.log(4, "Could not find metadata for %s", request.getRequestPath());
        return null;
    }

    /**
     * Each entry directly under the directory is deleted and failures are only logged; the whole
     * SharedPreferences is then cleared, so any other values kept there are lost too.
     */
    synchronized void clearAllCachedResponses(CacheProvider provider) {
        File cacheDir = provider.getMetadataCacheDir();
        mLogTracer.log(8, "Clearing cache directory %s", provider.getMetadataCacheDir());
        if (cacheDir != null && cacheDir.exists()) {
            File[] cachedContent = cacheDir.listFiles();
            for (File file : cachedContent) {
                boolean success = file.delete();
                mLogTracer.log(16, "Deleting file: %s", file.getPath());
                if (!success) {
                    mLogTracer.log(4, "Error deleting file: %s", file.getPath());
                }
            }
        }

        SharedPreferences prefs = provider.getSharedPrefs();
        if(prefs != null) {
            prefs.edit().clear().apply();
        }
    }

    private String readFile(File file) throws IOException {
        try (FileReader reader = new FileReader(file);) {
            BufferedReader bufferedReader = new BufferedReader(reader);
            StringBuilder stringBuilder = new StringBuilder();

            String line;

            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line);
            }

            return stringBuilder.toString();
        }
    }

    private void saveFile(String value, File file) throws IOException {
        // FileWriter without append truncates an existing file, so each save replaces the earlier
        // entry.
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(value);
        }
    }
}
