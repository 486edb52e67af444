/*
 * Stores per-account last sync times and an AI-powered inbox switch in one SharedPreferences file
 * named "insight_sync". The file is opened lazily and kept in a static field, which all methods
 * share. Sync times are keyed by the account's email address and default to 0 when unset.
 */
package com.android.email;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.emailcommon.provider.Account;

public class InsightSyncPreferences {

    /**
     * Set by the first call with any Context and reused afterwards, so later contexts are not
     * consulted.
     */
    private static SharedPreferences sInsightSyncPrefs;

    private static SharedPreferences getSharedPrefs(final Context context) {
        if (sInsightSyncPrefs == null) {
            // Mode 0 is Context.MODE_PRIVATE.
            sInsightSyncPrefs = context.getSharedPreferences("insight_sync", 0);
        }
        return sInsightSyncPrefs;
    }

    /**
     * Return the last sync time for the given account, 0 if no last sync time set
     */
    public static long getLastSyncTimeInMillis(final Context context, final Account emailAccount) {
        final String lastSyncTimeStr = getKeyLastSyncTime(emailAccount);
        return getSharedPrefs(context).getLong(lastSyncTimeStr, 0);
    }

    /**
     * Save the last sync time for the given account
     */
    public static void saveLastSyncTimeInMillis(final Context context, final Account emailAccount,
                                                final long lastSyncTime) {
        final String lastSyncTimeStr = getKeyLastSyncTime(emailAccount);
        // apply updates the in-memory value at once and writes to disk in the background, so a
        // following read sees the new time.
        getSharedPrefs(context).edit().putLong(lastSyncTimeStr, lastSyncTime).apply();
    }

    private static String getKeyLastSyncTime(final Account emailAccount) {
        // Two Account objects with the same address share one key and one sync time.
        return "lastSyncTime_"+emailAccount.mEmailAddress;
    }

    public static void clearLastSyncTimePref(final Context context, final Account emailAccount) {
        final String lastSyncTimeStr = getKeyLastSyncTime(emailAccount);
        getSharedPrefs(context).edit().remove(lastSyncTimeStr).apply();
    }

    public static void clearAllPrefs(final Context context) {
        // This also drops the AI inbox flag, which then reads as its default of true.
        getSharedPrefs(context).edit().clear().apply();
    }

    public static boolean isAiPoweredInboxEnabled(final Context context) {
        return getSharedPrefs(context).getBoolean("enable_ai_powered_inbox", true);
    }

    public static void setAiPoweredInboxEnabled(final Context context, final boolean b) {
        getSharedPrefs(context).edit().putBoolean("enable_ai_powered_inbox", b).apply();
    }
}
