/*
 * Keeps one last-sync time per id in a private preferences file, under a key built from the id.
 * All public methods reach the file through one cached handle, so reads, saves and removals for an
 * id share the same key, and clearAllPrefs drops every id at once.
 */
package com.android.email.preferences;

import android.content.Context;
import android.content.SharedPreferences;

public class EwsMessageIdSyncPreferences {
        private static SharedPreferences sEwsMsgIdSyncPrefs;

        // Lazily opens the preferences file and caches it for later calls
        private static SharedPreferences getSharedPrefs(Context context) {
                if (sEwsMsgIdSyncPrefs == null) {
                        sEwsMsgIdSyncPrefs = context.getSharedPreferences("ews_msg_id_sync", Context.MODE_PRIVATE);
                }
                return sEwsMsgIdSyncPrefs;
        }

        public static long getLastSyncTimeInMillis(Context context, String id) {
                String keyLastSyncTime = getKeyLastSyncTime(id);
                // Gives 0 for an id never saved or already cleared.
                return getSharedPrefs(context).getLong(keyLastSyncTime, 0L);
        }

        public static void saveLastSyncTimeInMillis(Context context, String id, long timeInMillis) {
                String keyLastSyncTime = getKeyLastSyncTime(id);
                // apply() updates memory at once and writes to disk in the background.
                getSharedPrefs(context).edit().putLong(keyLastSyncTime, timeInMillis).apply();
        }

        private static String getKeyLastSyncTime(String id) {
                // For id "abc" the key is "lastSyncTime_abc"; a null id becomes
                // "lastSyncTime_null".
                return "lastSyncTime_" + id;
        }

        public static void clearLastSyncTimePref(Context context, String id) {
                String keyLastSyncTime = getKeyLastSyncTime(id);
                getSharedPrefs(context).edit().remove(keyLastSyncTime).apply();
        }

        public static void clearAllPrefs(Context context) {
                getSharedPrefs(context).edit().clear().apply();
        }
}
