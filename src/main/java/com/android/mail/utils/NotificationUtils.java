/*
 * Provides two notification helpers: decoding a resource into a large-icon bitmap, and moving the
 * inbox notification flag from account preferences to folder preferences.
 */
package com.android.mail.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.android.mail.preferences.AccountPreferences;
import com.android.mail.preferences.FolderPreferences;

public class NotificationUtils {
    /** The drawable resource as a bitmap for a notification's large icon. */
    public static Bitmap getIcon(Context context, int resId) {
        // BitmapFactory returns null when the resource cannot be decoded as an image.
        return BitmapFactory.decodeResource(context.getResources(), resId);
    }

    /**
     * Moves the notification settings kept per account (older versions) into the inbox's folder
     * preferences, once: the account then holds none.
     */
    public static void moveNotificationSetting(AccountPreferences accountPreferences,
            FolderPreferences folderPreferences) {
        // After the first move the account setting is cleared, so this check is false on later
        // calls and the folder value is never overwritten again.
        if (accountPreferences.isDefaultInboxNotificationsEnabledSet()) {
            folderPreferences.setNotificationsEnabled(accountPreferences.areNotificationsEnabled());
            // Clears only after copying, so a failure while copying leaves the account value in
            // place.
            accountPreferences.clearNotificationsEnabled();
        }
    }
}
