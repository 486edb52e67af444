package com.calvovik.android.utils;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calvovik.android.data.util.JobIdConstants;

import java.io.File;

/**
 * IntentService to write logcat logs to log files in the background, and call a callback for each
 * log file.
 */
@Deprecated
public class DebugLogIntentService extends JobIntentService {

    private static final String TAG = DebugLogIntentService.class.getSimpleName();

    /**
     * Set to true when work starts and back to false only when a result broadcast is sent.
     */
    public static boolean sIsRunning;

    /**
     * Uses a fixed job id from JobIdConstants, which must not clash with other JobIntentService
     * jobs.
     */
    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(
                context,
                DebugLogIntentService.class,
                JobIdConstants.DEBUG_LOG_INTENT_SERVICE_JOB_ID,
                work);
    }

    @Override
    protected void onHandleWork(final Intent intent) {
        sIsRunning = true;
        // Passing 0 makes LogcatUtil capture for its default 60 seconds, so this call blocks the
        // worker thread for about a minute.
        File logToEmail = LogcatUtil.writeLogToFile(getApplicationContext(), 0);
        if (logToEmail != null && logToEmail.exists()) {
            // On success no broadcast is sent here; a subclass's onLogFile decides what follows.
            onLogFile(logToEmail);
        } else {
            Log.e(TAG, "Failed to log file");
            sendResultBroadcast(false);
        }
    }

    public void onLogFile(File file) {
        // do nothing - to be overriden
    }

    /**
     * The action string and the "result" extra must match what DebugLogBroadcastReceiver registers
     * for and reads.
     */
    private void sendResultBroadcast(boolean success) {

        // Broadcast the result so it can be shown to the user
        Intent localIntent = new Intent("com.calvovik.android/logged_data");
        localIntent.putExtra("result", success);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(localIntent);
        sIsRunning = false;
    }
}
