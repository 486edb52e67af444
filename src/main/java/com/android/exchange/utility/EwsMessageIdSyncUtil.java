/*
 * Maps this account's recent messages from their MIME message ids to EWS ids, and stores each EWS
 * id in the message row. It runs only when the AI-powered inbox preference is on and a data source
 * is stored for the account's email address. Messages newer than a cutoff are read from the
 * provider, and their non-empty MIME ids are collected in batches. Each batch goes to
 * downloadAndSaveEwsMessageIds, which makes a blocking remote call and writes each returned id
 * with a provider update. Last, the newest timestamp read is saved per address, and the next run's
 * cutoff is based on it.
 */
package com.android.exchange.utility;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.email.InsightSyncPreferences;
import com.android.email.preferences.EwsMessageIdSyncPreferences;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.calvovik.android.data.network.NetworkUtil;
import com.calvovik.android.data.network.retrofit.IQHttpException;
import com.calvovik.android.data.network.retrofit.NetworkApi;
import com.calvovik.android.data.network.retrofit.serviceInterface.DataSourceApiService;
import com.calvovik.android.data.providers.DataSources;
import com.calvovik.dto.client.AbstractDTO;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EwsMessageIdSyncUtil {
    private static final String TAG = "EwsMessageIdSyncUtil";
    /**
     * Thirty minutes are subtracted from the saved sync time, so each run also re-reads the last
     * half hour of the previous window.
     */
    private static final long HALF_HOUR_IN_MS = 1000L * 60 * 30;
    /**
     * Batch size: once 30 ids have been collected, they are sent in one request and the list is
     * cleared.
     */
    private static final long POST_ING_POWERED_EMAILS_PAGE_SIZE = 30L;

    // Note: This should not be called on UI Thread
    public static void downloadEwsMessageIds(Context context, Account account) {
        if (!InsightSyncPreferences.isAiPoweredInboxEnabled(context)) {
            return;
        }
        final String emailAddress = account.getEmailAddress();
        AbstractDTO dataSource = DataSources.restoreDataSourceWithEmail(context, emailAddress);
        if (dataSource == null) {
            return;
        }

        final ContentResolver contentResolver = context.getContentResolver();
        final long lastSyncTime = EwsMessageIdSyncPreferences.getLastSyncTimeInMillis(context,
                emailAddress);
        final long halfHourBeforeLastSync = lastSyncTime - HALF_HOUR_IN_MS;
        final long oneWeekBack = System.currentTimeMillis() - 7 * 24 * 60 * 60 * 1000;
        // The cutoff is the later of the two bounds, so the window never goes back more than a
        // week. For example, a last sync 10 days ago gives now minus 7 days, and a last sync 1
        // hour ago gives now minus 90 minutes.
        final long timeStamp = Math.max(halfHourBeforeLastSync, oneWeekBack);

        final String[] proj = EmailContent.Message.CONTENT_PROJECTION;
        String[] selectionArgs = new String[]{Long.toString(account.mId), Long.toString(timeStamp)};
        String selection = "accountKey = ? AND timeStamp >= ? ";
        // Indexes 11 and 2 below are positions in CONTENT_PROJECTION, so they must track that
        // projection.
        try (Cursor c = contentResolver.query(EmailContent.Message.UNIQUE_MESSAGE_CONTENT_URI,
                proj, selection, selectionArgs, null)) {
            if (c != null) {
                // This starts at 0, so a query with no rows saves 0. The next run's half-hour
                // bound is then far in the past, and the one-week bound wins.
                long maxTimestamp = 0;
                List<String> pendingList = new ArrayList<String>();
                while (c.moveToNext()) {
                    String mimeMessageId = c.getString(11);
                    long rowTimestamp = c.getLong(2);
                    if (!TextUtils.isEmpty(mimeMessageId)) {
                        pendingList.add(mimeMessageId);
                    }
                    // Rows with an empty MIME id still count here, so they move the saved sync
                    // time forward.
                    maxTimestamp = Math.max(maxTimestamp, rowTimestamp);

                    if (pendingList.size() >= POST_ING_POWERED_EMAILS_PAGE_SIZE) {
                        downloadAndSaveEwsMessageIds(context, account, dataSource.getId(),
                                pendingList);
                        pendingList.clear();
                    }
                }
                // This sends the final partial batch. For example, 65 ids give two full batches
                // inside the loop and 5 ids here.
                if (!pendingList.isEmpty()) {
                    downloadAndSaveEwsMessageIds(context, account, dataSource.getId(), pendingList);
                }

                // Saving last sync time
                EwsMessageIdSyncPreferences.saveLastSyncTimeInMillis(context, emailAddress,
                        maxTimestamp);
            }
        }

    }

    private static void downloadAndSaveEwsMessageIds(Context context, Account account,
            String dataSourceId, List<String> pendingList) {
        // With an empty token, no request is made and nothing is written, but the list is still
        // cleared below.
        final String authToken = NetworkUtil.authTokenRequested();
        if (!TextUtils.isEmpty(authToken)) {
            Map<String, String> mimeToEwsIdsMapping = null;
            try {
                // execute() runs the request on the calling thread. Retrofit's body() is null for
                // an unsuccessful response, and the null check below then skips all writes.
                mimeToEwsIdsMapping = NetworkApi.getInstance()
                        .getSalesforceApiService(DataSourceApiService.class)
                        .getEwsMessageIdByMimeMessageIds(dataSourceId, pendingList).execute().body();
            } catch (IQHttpException e) {
                Log.e(TAG, "Error in converting mime message ids", e);
            }
            if (mimeToEwsIdsMapping != null) {
                for (String mimeMessageId : mimeToEwsIdsMapping.keySet()) {
                    String ewsId = mimeToEwsIdsMapping.get(mimeMessageId);
                    if (TextUtils.isEmpty(ewsId)) {
                        continue;
                    }
                    // Each update is caught on its own, so a SQLiteException on one row is logged
                    // and the remaining mappings are still written.
                    try {
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("ewsMessageId", ewsId);
                        // This matches the account and the MIME id, so every row of this account
                        // with that messageId gets the EWS id.
                        String selection = "accountKey = ? AND messageId = ? ";
                        String[] selectionArgs = new String[]{Long.toString(account.mId),
                                mimeMessageId};
                        context.getContentResolver().update(
                                EmailContent.Message.CONTENT_URI, contentValues, selection, selectionArgs);
                    } catch (SQLiteException e) {
                        Log.e(TAG, "Error in saving ews id", e);
                    }
                }
            }
        }
        pendingList.clear();
    }

}
