/*
 * Captures the app's logcat output into a timestamped text file in a logcat_logs folder under the
 * app's data directory. writeLogToFile resolves and creates the folder and names the file from a
 * shared date format. It then runs logcat writing to that file for a set number of seconds, stops
 * it and returns the file.
 */
package com.calvovik.android.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Utility class to write log file, and save it in file system
 */
public class LogcatUtil {

    private static final String TAG = LogcatUtil.class.getSimpleName();
    private static SimpleDateFormat sLogFileDateTimeFormat;

    public static File writeLogToFile(Context context, long secondsDuration) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            ApplicationInfo application = packageInfo.applicationInfo;
            File rootDirectory = getDirectory(null, application.dataDir);
            File logsDirectory = getDirectory(rootDirectory, "logcat_logs");
            if (logsDirectory != null) {
                // Zero or negative durations fall back to 60 seconds. The calling thread sleeps
                // for the whole duration.
                if (secondsDuration <= 0) {
                    secondsDuration = 60;
                }

                String fileDateTime = getLogFileDateTimeFormat().format(new Date(System.currentTimeMillis()));
                // The name follows the yyyyMMdd-HHmmss pattern, giving
                // diagnostic_log.<timestamp>.txt.
                File logFile = new File(logsDirectory, "diagnostic_log." + fileDateTime + ".txt");
                final String logFileName = logFile.getName();
                try {
                    Process pr = Runtime.getRuntime().exec("logcat -f " + logFile + " com.calvovik.android:D");
                    SystemClock.sleep(secondsDuration * 1000);
                    pr.destroy();
                } catch (IOException e) {
                    Log.e(TAG, "Failed to export logcat logs to file: '" + logFileName + "'", e);
                }

                // The file is returned even when starting logcat threw, so it may not exist;
                // DebugLogIntentService checks exists(). Null comes only from a failed folder
                // creation or package lookup.
                return logFile;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, "Error getting package info: package name not found", e);
        }

        return null;
    }

    private static SimpleDateFormat getLogFileDateTimeFormat() {
        if (sLogFileDateTimeFormat == null) {
            sLogFileDateTimeFormat = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US);
        }

        return sLogFileDateTimeFormat;
    }

    private static File getDirectory(File parent, String path) {
        File directory = new File(parent, normalizeDirPath(path));
        if (!directory.exists()) {
            // mkdir creates a single level, so the parent must already exist; if creation fails
            // the method returns null.
            if (!directory.mkdir()) {
                return null;
            }
        }

        return directory;
    }

    private static String normalizeDirPath(String path) {
        // A leading slash is added. The segment is then joined under parent, or used as the path
        // itself when parent is null.
        if (!path.startsWith("/")) {
            return "/" + path;
        }

        return path;
    }
}
