/*
 * Plugs into BasePreferenceMigrator's version migration with an empty migrate, so any upgrade from
 * oldVersion to newVersion leaves the preferences untouched.
 */
package com.android.email.preferences;

import android.content.Context;

import com.android.mail.preferences.BasePreferenceMigrator;

/**
 * The preference migrator of the mail part. Every version of the app so far keeps its mail
 * preferences where the mail screens read them, so a migration has nothing to move.
 */
public class EmailPreferenceMigrator extends BasePreferenceMigrator {
    @Override
    protected void migrate(Context context, int oldVersion, int newVersion) {
    }
}
