/*
 * Runs queued intents off the main thread through JobIntentService. enqueueWork sends every call
 * under the same job id, so all work for this service shares one queue.
 */
package com.android.mail;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationManagerCompat;

/**
 * Background work for MailIntentBroadcastReceiver: clearing new-mail notifications. The intent
 * names the notification by the extras "notification-tag" and "notification-id".
 */
public class MailIntentService extends JobIntentService {
    /**
     * JobIntentService requires the same job id on every enqueue for a given service class.
     */
    private static final int JOB_ID = 0x6d61696c;

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, MailIntentService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        if ("com.android.mail.action.CLEAR_NEW_MAIL_NOTIFICATIONS".equals(intent.getAction())
                && intent.hasExtra("notification-id")) {
            NotificationManagerCompat.from(this).cancel(intent.getStringExtra("notification-tag"),
                    intent.getIntExtra("notification-id", 0));
        }
    }
}
