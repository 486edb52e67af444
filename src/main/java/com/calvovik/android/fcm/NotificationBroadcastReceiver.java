/*
 * Routes notification actions by the intent's action string. The mute action passes the whole
 * intent to muteTrackingPixel, the dismiss action clears the feed notifications, and any other
 * action is ignored.
 */
package com.calvovik.android.fcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the actions of the notifications posted by {@link FcmListenerService}: the read
 * receipt's mute button and the dismissal of the feed notification.
 */
public class NotificationBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // These strings must match the action strings exactly. Both calls receive the application
        // context.
        if ("com.calvovik.android.gcm.FcmListenerService#ACTION_MUTE".equals(action)) {
            FcmListenerService.muteTrackingPixel(context.getApplicationContext(), intent);
        } else if ("com.calvovik.android.gcm.FcmListenerService#ACTION_DISMISS".equals(action)) {
            FcmListenerService.clearFeedNotifications(context.getApplicationContext());
        }
    }
}
