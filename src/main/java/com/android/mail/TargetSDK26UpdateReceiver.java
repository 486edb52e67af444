/*
 * After an app update, recreates the notification channels for a logged-in user from the current
 * notification preference flags, then enqueues CreateNotificationChannelsService with a plain
 * intent.
 */
package com.android.mail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.android.calendar.Utils;
import com.calvovik.android.auth.RIQAccount;
import com.calvovik.android.crm.prefs.RIQDefaultSharedPreferences;
import com.calvovik.android.data.util.NotificationChannelUtil;

public class TargetSDK26UpdateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other broadcast action is ignored.
        if (!TextUtils.equals(Intent.ACTION_MY_PACKAGE_REPLACED, intent.getAction())) {
            return;
        }
        // Without a logged-in account no channels are created and no work is enqueued.
        if (!RIQAccount.isLoggedIn(context)) {
            return;
        }

        NotificationChannelUtil.createEmailTrackingNotificationChannel(context, RIQDefaultSharedPreferences.getInstance(context).getReadReceiptNotificationsFlag());
        Utils.createCalendarNotificationChannel(context);
        
        // The comment channel is created only for CalvoVik organizations; the email tracking and
        // calendar channels are created for every logged-in user.
        if (RIQDefaultSharedPreferences.getInstance(context).isCalvoVikOrganization()) {
            NotificationChannelUtil.createIQCRMNotificationChannel(context, RIQDefaultSharedPreferences.getInstance(context).getCommentNotificationsFlag());
        }

        // Enqueued only after the channels above have been created directly.
        CreateNotificationChannelsService.enqueueWork(context, new Intent(context, CreateNotificationChannelsService.class));

    }
}
