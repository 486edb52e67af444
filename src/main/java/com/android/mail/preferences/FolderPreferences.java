/*
 * Reads and writes per-folder notification settings (on/off, ringtone uri, vibrate) in one private
 * SharedPreferences file per account and folder. The inbox flag given at construction sets only
 * the default of the on/off switch.
 */
package com.android.mail.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.android.mail.providers.Folder;

/**
 * Notification preferences of one folder of an account (file
 * "Folder-{email}-{folder persistent id}"). Notifications are on by default for the inbox only.
 */
public class FolderPreferences {
    private static final String NOTIFICATIONS_ENABLED = "notifications-enabled";
    private static final String NOTIFICATION_RINGTONE = "notification-ringtone";
    private static final String NOTIFICATION_VIBRATE = "notification-vibrate";

    private final SharedPreferences mPrefs;
    private final boolean mInbox;

    public FolderPreferences(Context context, String account, Folder folder, boolean inbox) {
        mPrefs = context.getSharedPreferences("Folder-" + account + "-" + folder.persistentId,
                Context.MODE_PRIVATE);
        mInbox = inbox;
    }

    public boolean areNotificationsEnabled() {
        // Until a value is stored, inbox folders report true and all other folders report false.
        return mPrefs.getBoolean(NOTIFICATIONS_ENABLED, mInbox);
    }

    public void setNotificationsEnabled(boolean enabled) {
        mPrefs.edit().putBoolean(NOTIFICATIONS_ENABLED, enabled).apply();
    }

    /** The ringtone uri; the default notification sound until one is set, "" for silent. */
    public String getNotificationRingtoneUri() {
        // The fallback is the system default notification sound uri turned into a string, so every
        // result is a string, not a Uri.
        return mPrefs.getString(NOTIFICATION_RINGTONE, Settings.System.DEFAULT_NOTIFICATION_URI.toString());
    }

    public void setNotificationRingtoneUri(String uri) {
        mPrefs.edit().putString(NOTIFICATION_RINGTONE, uri).apply();
    }

    public boolean isNotificationVibrateEnabled() {
        // Vibration stays off until it is set.
        return mPrefs.getBoolean(NOTIFICATION_VIBRATE, false);
    }

    public void setNotificationVibrateEnabled(boolean enabled) {
        mPrefs.edit().putBoolean(NOTIFICATION_VIBRATE, enabled).apply();
    }
}
