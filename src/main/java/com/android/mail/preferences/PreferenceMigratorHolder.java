/*
 * Keeps a static factory so shared code can obtain the app's BasePreferenceMigrator without
 * knowing its concrete class.
 */
package com.android.mail.preferences;

/** Holds the factory of the app's preference migrator, set when the application starts. */
public class PreferenceMigratorHolder {
    public interface PreferenceMigratorCreator {
        BasePreferenceMigrator createPreferenceMigrator();
    }

    private static PreferenceMigratorCreator sCreator;

    public static void setPreferenceMigratorCreator(PreferenceMigratorCreator creator) {
        // A later call replaces the earlier factory.
        sCreator = creator;
    }

    /** A new migrator, or null when no factory was set. */
    public static BasePreferenceMigrator createPreferenceMigrator() {
        // Asks the factory on every call instead of caching its result.
        return sCreator == null ? null : sCreator.createPreferenceMigrator();
    }
}
