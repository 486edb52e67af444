/*
 * Gates a subclass migration on version numbers: migrate runs only when the stored version is
 * older than the target.
 */
package com.android.mail.preferences;

import android.content.Context;

/** Moves preferences kept by an older version of the app to where this version keeps them. */
public abstract class BasePreferenceMigrator {
    /** Runs the migration from oldVersion to newVersion; nothing when they are equal. */
    public final boolean performMigration(Context context, int oldVersion, int newVersion) {
        // A downgrade is skipped just like an equal version, and the false result tells the caller
        // that nothing ran.
        if (oldVersion >= newVersion) {
            return false;
        }
        migrate(context, oldVersion, newVersion);
        return true;
    }

    protected abstract void migrate(Context context, int oldVersion, int newVersion);
}
