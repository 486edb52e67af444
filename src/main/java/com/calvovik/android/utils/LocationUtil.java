/*
 * Hands a free-text place query to whichever app handles geo: URIs. When no such app is installed,
 * it logs a warning instead of letting startActivity throw.
 */
package com.calvovik.android.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

/**
 * Opens places in the map app.
 */
public class LocationUtil {
    private static final String TAG = "LocationUtil";

    /**
     * Shows the result of a map search for the text (usually an address). Nothing happens when
     * the device has no app for geo: links.
     */
    public static void launchLocationForQuery(Activity activity, String query) {
        if (activity == null || query == null) {
            return;
        }
        // Uri.encode escapes spaces, commas and other reserved characters, so the whole address
        // arrives as one q value.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(query)));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "No map app for " + intent.getData());
        }
    }
}
