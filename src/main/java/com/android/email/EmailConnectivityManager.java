/*
 * Static helpers report whether any active network exists and what its type is, read from the
 * system ConnectivityManager. The broadcast receiver part ignores every intent it gets.
 */
package com.android.email;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class EmailConnectivityManager extends BroadcastReceiver {

    public static boolean hasConnectivity(Context context) {
        ConnectivityManager cm = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo ni = null;
        if (cm != null) {
            ni = cm.getActiveNetworkInfo();
        }
        // This only checks that active network info exists. It does not check the connection state
        // that info reports.
        return ni != null;
    }

    public static int getActiveNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return getActiveNetworkType(cm);
    }

    /**
     * cm must be non-null. Unlike hasConnectivity, this path does no null check on the service.
     */
    public static int getActiveNetworkType(ConnectivityManager cm) {
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni == null) {
            // -1 means there is no active network.
            return -1;
        } else {
            return ni.getType();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
