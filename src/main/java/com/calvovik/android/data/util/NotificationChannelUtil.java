/*
 * Creates and deletes Android notification channels and channel groups for email tracking, the
 * IQCRM channel, calendar, and per-account email notifications. Every public call goes through the
 * NotificationManager system service. Each call does nothing below API 26 or when that service is
 * unavailable. The three fixed channels use constant ids and no group. Account email channels and
 * their groups get ids built by prefixing the lowercased account name, so the create, lookup and
 * delete methods must all derive ids the same way to find the same channel.
 */
package com.calvovik.android.data.util;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.calvovik.android.data.R;

public class NotificationChannelUtil {
    /**
     * Read-receipt channel: fixed id, no group, system default sound, vibration off.
     */
    public static void createEmailTrackingNotificationChannel(Context context, boolean isEnabled) {
        createNotificationChannel(context, "INBOX_EMAIL_TRACKING_CHANNEL",
                context.getString(R.string.read_receipt_channel_name),
                context.getString(R.string.read_receipt_channel_description),
                null,
                isEnabled,
                null,
                false
        );
    }

    public static void createIQCRMNotificationChannel(Context context, boolean isEnabled) {
        createNotificationChannel(context, "IQCRM_CHANNEL",
                context.getString(R.string.iqcrm_channel_name),
                context.getString(R.string.iqcrm_channel_description),
                null,
                isEnabled,
                null,
                false
        );
    }

    /**
     * Unlike the other fixed channels, sound and vibration come from the caller.
     */
    public static void createCalendarNotificationChannel(Context context, boolean isEnabled, Uri soundUri, boolean isVibrateEnabled) {
        createNotificationChannel(context, "INBOX_CALENDAR_CHANNEL",
                context.getString(R.string.calendar_channel_name),
                context.getString(R.string.calendar_channel_description),
                null,
                isEnabled,
                soundUri,
                isVibrateEnabled
        );
    }

    public static void createEmailNotificationChannel(Context context, String accountName, boolean isEnabled, Uri soundUri,
                                                      boolean isVibrateEnabled) {
        String accountId = getAccountGroupId(accountName);
        createNotificationChannelGroup(context, accountId, accountName.toLowerCase());
        createNotificationChannel(context, getEmailNotificationChannelId(accountName),
                context.getString(R.string.email_channel_name),
                context.getString(R.string.email_channel_description),
                accountId,
                isEnabled,
                soundUri,
                isVibrateEnabled
        );
    }

    /**
     * Public so callers can pass the same id to deleteNotificationChannel. Account names that
     * differ only by case map to one channel, since toLowerCase uses the default locale.
     */
    public static String getEmailNotificationChannelId(String accountName) {
        return "INBOX_EMAIL_CHANNEL" + accountName.toLowerCase();
    }

    private static String getAccountGroupId(String accountName) {
        return "INBOX_ACCOUNT" + accountName.toLowerCase();
    }

    /**
     * Shared builder for every channel. A disabled channel is still created, with IMPORTANCE_NONE,
     * so it exists but shows nothing.
     */
    private static void createNotificationChannel(Context context, String channelId, String channelName, String channelDescription,
                                                  String groupId, boolean isEnabled, Uri soundUri, boolean isVibrateEnabled) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                int importance = isEnabled ? NotificationManager.IMPORTANCE_DEFAULT : NotificationManager.IMPORTANCE_NONE;
                NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
                notificationChannel.setDescription(channelDescription);
                // With no sound URI the channel keeps the system default sound.
                if (soundUri != null) {
                    notificationChannel.setSound(soundUri, Notification.AUDIO_ATTRIBUTES_DEFAULT);
                }
                notificationChannel.enableVibration(isVibrateEnabled);
                // The fixed channels pass a null group, which this check skips, so they stay
                // ungrouped.
                if (!TextUtils.isEmpty(groupId)) {
                    notificationChannel.setGroup(groupId);
                }
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
    }

    /**
     * The TargetApi annotation only quiets lint; the SDK_INT check is what keeps older devices
     * from calling these APIs.
     */
    @TargetApi(26)
    private static void createNotificationChannelGroup(Context context, String groupId, String groupName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannelGroup(new NotificationChannelGroup(groupId, groupName));
            }
        }
    }

    @TargetApi(26)
    public static void deleteNotificationChannelGroup(Context context, String accountName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                // Only delete the account group if the account's email channel exists
                if (notificationManager.getNotificationChannel(getEmailNotificationChannelId(accountName)) != null) {
                    notificationManager.deleteNotificationChannelGroup(getAccountGroupId(accountName));
                }
            }
        }
    }

    /**
     * The channel is looked up first, so an unknown id leads to no delete call.
     */
    @TargetApi(26)
    public static void deleteNotificationChannel(Context context, String notificationChannelId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                if (notificationManager.getNotificationChannel(notificationChannelId) != null) {
                    notificationManager.deleteNotificationChannel(notificationChannelId);
                }
            }
        }
    }
}
