package com.calvovik.android.utils;

import android.app.Activity;
import android.content.Context;

import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.distribute.Distribute;
import com.calvovik.android.R;

/**
 * Wires App Center into the app at startup, gated by a boolean resource so that each build can
 * turn it on or off.
 */
public class AppCenterUtil {
    /**
     * Starts App Center analytics and update distribution, if update checks are enabled
     * {@link com.calvovik.android.utils.AppCenterUtil#shouldCheckForUpdates(Context)}
     *
     * @param activity - the activity
     */
    public static void registerAndCheckForUpdates(Activity activity) {
        // When the resource is false, nothing is started, so neither analytics nor update
        // distribution runs.
        if (!shouldCheckForUpdates(activity)) {
            return;
        }
        // Needs the Application, not the Activity, so that App Center outlives this screen.
        AppCenter.start(activity.getApplication(), getHockeyAppId(activity), Analytics.class, Distribute.class);
    }

    /**
     * Checks if updates with AppCenter SDK should be enabled
     */
    private static boolean shouldCheckForUpdates(Context context) {
        return context.getResources().getBoolean(R.bool.betaUpdateChecks);
    }

    /**
     * Returns the App Center string to use for this app (flavor)
     */
    private static String getHockeyAppId(Context context) {
        return context.getString(R.string.appcenter_id);
    }
}
