/*
 * Wraps one account's private SharedPreferences file, named after the account. It holds a
 * notification switch that defaults to on and a snooze permission that defaults to off. Every
 * setter writes through apply, which updates memory at once and the disk later.
 */
package com.android.mail.preferences;

import android.content.Context;
import android.content.SharedPreferences;

/** Preferences of one mail account (file "AccountPreferences-{email}"). */
public class AccountPreferences {
    private static final String PREFS_NAME_PREFIX = "AccountPreferences";
    private static final String NOTIFICATIONS_ENABLED = "notifications-enabled";
    private static final String SNOOZE_PERMISSION = "snooze-permission";

    private final SharedPreferences mPrefs;

    public AccountPreferences(Context context, String account) {
        mPrefs = context.getSharedPreferences(PREFS_NAME_PREFIX + "-" + account, Context.MODE_PRIVATE);
    }

    /** Whether the account still holds a notification setting of its own (older versions). */
    public boolean isDefaultInboxNotificationsEnabledSet() {
        return mPrefs.contains(NOTIFICATIONS_ENABLED);
    }

    public boolean areNotificationsEnabled() {
        return mPrefs.getBoolean(NOTIFICATIONS_ENABLED, true);
    }

    public void setNotificationsEnabled(boolean enabled) {
        mPrefs.edit().putBoolean(NOTIFICATIONS_ENABLED, enabled).apply();
    }

    public void clearNotificationsEnabled() {
        // After removal, isDefaultInboxNotificationsEnabledSet returns false and
        // areNotificationsEnabled falls back to true.
        mPrefs.edit().remove(NOTIFICATIONS_ENABLED).apply();
    }

    /** Whether the user allowed snoozing for this account; false until asked. */
    public boolean getIfSnoozePermission() {
        return mPrefs.getBoolean(SNOOZE_PERMISSION, false);
    }

    public void setIfSnoozePermission(boolean permission) {
        mPrefs.edit().putBoolean(SNOOZE_PERMISSION, permission).apply();
    }
}
