/*
 * Syncs per-account insights with a remote service, but only while the AI-powered inbox setting is
 * on. Locally recorded status changes are uploaded first, one request per row. Each row is deleted
 * only after its request completes without an IQHttpException. Next, insights changed since a
 * computed start time are fetched and stored as one insight row, plus its action rows, per
 * external message id. A stored last-sync time, read before the fetch and advanced only after a
 * response body arrives, sets where the next run starts.
 */
package com.android.email.service;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.util.Log;

import com.android.email.InsightSyncPreferences;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.calvovik.android.data.CrashLogger;
import com.calvovik.android.data.model.Insight;
import com.calvovik.android.data.model.InsightAction;
import com.calvovik.android.data.model.InsightsByTime;
import com.calvovik.android.data.model.graphql.InsightByTimeQuery;
import com.calvovik.android.data.model.graphql.UpdateInsightStatusQuery;
import com.calvovik.android.data.network.JSONParseUtil;
import com.calvovik.android.data.network.retrofit.IQHttpException;
import com.calvovik.android.data.network.retrofit.NetworkApi;
import com.calvovik.android.data.network.retrofit.serviceInterface.InsightApiService;

public class InsightSyncUtils {

    /**
     * When the setting is off, neither step runs. The account id becomes a decimal string because
     * the upload step binds it as a selection argument.
     */
    public static void synchronizeInsights(Context context, Account account) {
        if (InsightSyncPreferences.isAiPoweredInboxEnabled(context)) {
            processPendingUploadsSynchronous(context, Long.toString(account.mId));
            downloadAndSaveInsightsSynchronous(context, account);
        }
    }

    public static void processPendingUploadsSynchronous(Context context, String accountId) {

        // The second argument is the cutoff: now minus 1,296,000,000 ms, which is 15 × 86,400,000.
        // Rows older than that are neither sent nor deleted here, so they stay in the table.
        String selection = "accountKey = ? AND statusUpdateTime >= ?";
        // only status updates from the last 15 days
        String[] selectionArgs = {accountId, Long.toString(System.currentTimeMillis() - 1296000000L)};
        try (Cursor c = context.getContentResolver().query(
                EmailContent.Insight.UPDATED_CONTENT_URI,
                EmailContent.Insight.UPDATED_CONTENT_PROJECTION,
                selection, selectionArgs, null)) {
            if (c != null) {
                while (c.moveToNext()) {
                    // Columns are read by position: 0 is the row id used for deletion, 1 the
                    // insight key, 2 the status.
                    String insightKey = c.getString(1);
                    String status = c.getString(2);

                    //update query in salesforce
                    UpdateInsightStatusQuery updateInsightStatusQuery = new UpdateInsightStatusQuery(insightKey, status);
                    InsightApiService insightApiService = NetworkApi.getInstance().getSalesforceApiService(InsightApiService.class);
                    // Only an IQHttpException clears this flag. Any other exception escapes the
                    // loop, and try-with-resources still closes the cursor.
                    boolean success = true;
                    try {
                        insightApiService.updateInsightStatus(updateInsightStatusQuery).execute();
                    } catch (IQHttpException httpException) {
                        success = false;
                        Log.e("InsightService", "Error updating insight status " + (httpException.getError() != null ? httpException.getError().toString() : httpException.getMessage()));
                    }

                    if (success) {
                        // A row whose upload failed is kept and retried on later syncs, for as
                        // long as it is inside the 15-day window.
                        final long serverId = c.getLong(0);
                        Uri uri = ContentUris.withAppendedId(EmailContent.Insight.UPDATED_CONTENT_URI, serverId);
                        context.getContentResolver().delete(uri, null, null);
                    }
                }
            }
        }
    }

    private static void downloadAndSaveInsightsSynchronous(Context context, Account account) {

        long lastSyncTime = InsightSyncPreferences.getLastSyncTimeInMillis(context, account);
        long nowMs = System.currentTimeMillis();
        /*
        sync from one day before the last sync, but from the last 7 days at the most
         */
        long syncFromTime = Math.max(lastSyncTime - 86400000L, nowMs - 604800000L);

        InsightsByTime insightsByTime = null;

        // The start time is the later of two values. If the last sync was 2 days ago, it is 3 days
        // ago, which beats 7 days ago. If the last sync was 10 days ago, or the stored time is 0,
        // it is now minus 604,800,000 ms, which is 7 days.
        InsightByTimeQuery insightByTimeQuery = new InsightByTimeQuery(syncFromTime);

        InsightApiService insightApiService = NetworkApi.getInstance().getSalesforceApiService(InsightApiService.class);
        try {
            insightsByTime = (InsightsByTime) insightApiService.getInsights(insightByTimeQuery).execute().body();
        } catch (IQHttpException httpException) {
            Log.e("InsightService", "Error fetching insights" + (httpException.getError() != null ? httpException.getError().toString() : httpException.getMessage()));
        }

        // After a failed fetch the method returns before the sync time is saved, so the next run
        // starts from the same point.
        if (insightsByTime == null)
            return;

        if (insightsByTime.getInsightsByTime != null && !insightsByTime.getInsightsByTime.isEmpty()) {
            for (Insight insight : insightsByTime.getInsightsByTime) {
                // Insights without an artifact key or an event key are reported and skipped. For
                // the others, only the first key of each list is stored.
                if (insight.artifactKeys.isEmpty() || insight.eventKeys.isEmpty()) {
                    CrashLogger.reportException(new Throwable("Insight Error: Missing artifact key or event key: " + JSONParseUtil.prettyPrintJson(insight)));
                    continue;
                }
                // Each external id gets its own row. An insight linked to three messages therefore
                // yields three insight rows, and each row gets its own copy of the action rows.
                for (int i = 0; i < insight.externalIds.size(); i++) {
                    try {
                        ContentValues cv = new ContentValues();
                        cv.put("messageServerId", insight.externalIds.get(i));
                        cv.put("insightKey", insight.key);
                        cv.put("organizationId", insight.organizationId);
                        cv.put("status", insight.status);
                        cv.put("artifactKey", insight.artifactKeys.get(0));
                        cv.put("eventKey", insight.eventKeys.get(0));
                        cv.put("insightTypeKey", insight.type.key);
                        cv.put("insightTypeName", insight.type.name);
                        cv.put("insightTypeDescription", insight.type.descriptionTemplate);
                        cv.put("userId", insight.userId);
                        cv.put("createdTime", Long.valueOf(insight.createdTime));
                        cv.put("modifiedTime", Long.valueOf(insight.modifiedTime));
                        cv.put("completedBy", insight.completedBy);

                        // New rows start unseen and without feedback. A row stored again for the
                        // same key and message replaces the old one and its actions.
                        cv.put("isInsightSeen", Integer.valueOf(0));
                        cv.put("isExplicitFeedbackGiven", Integer.valueOf(0));

                        Uri insertedUri = context.getContentResolver().insert(EmailContent.Insight.CONTENT_URI, cv);
                        if (insertedUri != null) {
                            // The new row's id is parsed from the last path segment of the
                            // returned Uri. If insert returns null, no action rows are written.
                            final long insightId = Long.parseLong(insertedUri.getLastPathSegment());
                            for (InsightAction insightAction : insight.actions) {
                                ContentValues actionCv = new ContentValues();
                                actionCv.put("insightId", Long.valueOf(insightId));
                                actionCv.put("actionType", insightAction.type);
                                actionCv.put("metadata", insightAction.metadata);
                                actionCv.put("completesInsight", Boolean.valueOf(insightAction.completesInsight));
                                context.getContentResolver().insert(EmailContent.InsightAction.CONTENT_URI, actionCv);
                            }
                        }
                    } catch (SQLiteException exception) {
                        // A SQLiteException skips only the current external id. Rows already
                        // inserted for earlier ids, including their actions, remain.
                        Log.e("InsightService", "Error in saving insights", exception);
                    }
                }
            }
        }

        // The saved time is nowMs, taken before the request was sent. The next window therefore
        // starts before this fetch began, and the one-day overlap adds further margin.
        InsightSyncPreferences.saveLastSyncTimeInMillis(context, account, nowMs);
    }
}
