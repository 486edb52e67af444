/*
 * Stores and clears the Gmail history id for each account and folder as a decimal string in the
 * private gmail_history_id preferences. Every public method opens that file lazily through init
 * before use. Clearing an id also clears the insight sync preferences for that account, or for all
 * accounts.
 */
package com.android.email.mail.store.gmailapi;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.email.InsightSyncPreferences;
import com.android.email.mail.store.GmailFolder;
import com.android.emailcommon.provider.Account;

import java.math.BigInteger;

/**
 * Utility class to retrieve/clear the history id per account and folder, which is stored with
 * SharedPreferences.
 */
public class GmailHistoryId {

    /**
     * Opened once and then reused by every call in the process.
     */
    private static SharedPreferences sHistoryIds;

    private static void init(Context context) {
        if (sHistoryIds == null) {
            sHistoryIds = context.getSharedPreferences("gmail_history_id",
                    Context.MODE_PRIVATE);
        }
    }

    public static BigInteger getHistoryId(Context context, Account account, GmailFolder folder) {
        init(context);
        String key = getKey(account, folder);
        String historyId = sHistoryIds.getString(key, null);
        // Returns null when no id is stored; otherwise the saved string is parsed back, so "12345"
        // gives 12345.
        return historyId != null ? new BigInteger(historyId) : null;
    }

    public static void saveHistoryId(Context context, Account account, GmailFolder folder,
            BigInteger historyId) {
        init(context);
        String key = getKey(account, folder);
        // historyId must be non-null because toString is called on it; apply writes the change
        // asynchronously.
        sHistoryIds.edit().putString(key, historyId.toString()).apply();
    }

    public static void clearHistoryId(Context context, Account account, GmailFolder folder) {
        init(context);
        String key = getKey(account, folder);
        sHistoryIds.edit().remove(key).apply();
        InsightSyncPreferences.clearLastSyncTimePref(context, account);
    }

    private static String getKey(Account account, GmailFolder folder) {
        // For example, account id 7 and folder name INBOX give the key 7_INBOX.
        return account.mId + "_" + folder.getName();
    }

    public static void clearAllHistoryIds(Context context) {
        init(context);
        // Removes the ids of every account and folder, not just one.
        sHistoryIds.edit().clear().apply();
        InsightSyncPreferences.clearAllPrefs(context);
    }
}
