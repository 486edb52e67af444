/*
 * Supplies SalesforceCache with a directory for response files, SharedPreferences for per-request
 * timestamps, and hooks to judge expiry of and transform cached response data.
 */
package com.salesforce.network;

import android.content.SharedPreferences;

import java.io.File;
import java.io.IOException;

public interface CacheProvider {
    File getMetadataCacheDir();
    SharedPreferences getSharedPrefs();
    boolean isCacheResponseExpired(Request request, String responseData) throws IOException;
    String transformResponse(Request request, String responseData) throws IOException;
}
