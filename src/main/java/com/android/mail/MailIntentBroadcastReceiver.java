/*
 * Forwards the clear-new-mail-notifications broadcast to MailIntentService as queued work and
 * ignores every other action.
 */
package com.android.mail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A {@link BroadcastReceiver} capable of receiving intents like clearNotifications
 */
public class MailIntentBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.android.mail.action.CLEAR_NEW_MAIL_NOTIFICATIONS".equals(action)) {
            // The intent is pointed at the service class before it is enqueued, so the service
            // gets the original action and extras.
            intent.setClass(context, MailIntentService.class);
            MailIntentService.enqueueWork(context, intent);
        }
    }
}
