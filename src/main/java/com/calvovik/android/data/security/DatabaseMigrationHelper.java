package com.calvovik.android.data.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.calvovik.android.data.CrashLogger;

import java.io.File;
import java.util.HashMap;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * One instance per database file name, so that the synchronized migration below serialises all
 * callers working on the same file.
 */
public class DatabaseMigrationHelper {
    private static volatile HashMap<String, DatabaseMigrationHelper> sInstances = new HashMap<String, DatabaseMigrationHelper>();

    private final static String LOGTAG = "DatabaseMigrationHelper";

    private Context mContext;
    private SharedPreferences mSharedPreferences;
    private volatile boolean mNeedsMigration;
    private String mDatabaseName;
    private String mEncryptionKey;

    /**
     * Return the instance of DatabaseMigrationHelper for the given database.
     * Only one instance per database.
     * @param context Context
     * @param databaseName Database file name.
     * @param key SQLCipher key.
     * @return DatabaseMigrationHelper instance. This will never return null.
     */
    public static synchronized DatabaseMigrationHelper getInstance(Context context, String databaseName, String key) {

        // Later calls with the same name get the first instance; a different context or key passed
        // then is ignored.
        if( !sInstances.containsKey(databaseName) )
            sInstances.put(databaseName, new DatabaseMigrationHelper(context, databaseName, key));

        return sInstances.get(databaseName);
    }

    private DatabaseMigrationHelper(Context context, String dbName, String key) {
        // The application context is kept so that a short-lived caller's context is not held by
        // this long-lived instance.
        mContext = context.getApplicationContext();
        mDatabaseName = dbName;
        mEncryptionKey = key;
        mSharedPreferences = context.getSharedPreferences("database_migration", Context.MODE_PRIVATE);
        // Read once here; afterwards only markMigrationToVersionComplete changes it, so preference
        // changes made elsewhere are not seen.
        mNeedsMigration = doesDatabaseNeedMigration(mSharedPreferences, dbName);
    }

    /**
     * Perform database migration from an unencrypted database to SQLCipher,
     * and encrypt the body files.
     * <p/>
     * This class should have only one instance per database. This method, when run concurrently
     * from different threads, will only cause one thread to do the actual migration. The other
     * threads will wait for that thread to finish.
     */
    synchronized void performDatabaseMigration() {
        if( mNeedsMigration ) {
            // Stored versions: 0 = never migrated, 1 = SQLCipher done, 2 = body files done as
            // well. Each step below runs only if its version has not been reached, so a run that
            // fails at step 2 resumes there.
            int version = getCurrentDBVersion(mSharedPreferences, mDatabaseName);
            if( version < 1 ) {
                try {
                    Log.d(LOGTAG,"Beginning migration to SQLCipher for " + mDatabaseName);

                    File unencryptedDatabase = mContext.getDatabasePath(mDatabaseName);
                    File encryptedDatabase = mContext.getDatabasePath(mDatabaseName + "_enc.db");
                    // Leftovers from an interrupted earlier run are discarded so the export starts
                    // from an empty file.
                    if( encryptedDatabase.exists() )
                        encryptedDatabase.delete();

                    encryptedDatabase.createNewFile();

                    // The empty key opens the existing file as a plain, unencrypted database.
                    SQLiteDatabase database = SQLiteDatabase.openDatabase(unencryptedDatabase.getAbsolutePath(), "", null, SQLiteDatabase.OPEN_READWRITE);

                    // The key is put into the SQL text as it is, so it must not contain a single
                    // quote; the Base64 key from RIQKeystore never does.
                    database.rawExecSQL(String.format("ATTACH DATABASE '%s' AS encrypted KEY '%s'", encryptedDatabase.getAbsolutePath(), mEncryptionKey));
                    // Copies schema and data into the attached encrypted file, but not the
                    // user_version, which is copied across by hand below.
                    database.rawExecSQL("SELECT sqlcipher_export('encrypted')");
                    database.rawExecSQL("DETACH DATABASE encrypted");
                    int existingVersion = database.getVersion();
                    database.close();

                    database = SQLiteDatabase.openDatabase(encryptedDatabase.getAbsolutePath(), mEncryptionKey,null, SQLiteDatabase.OPEN_READWRITE);
                    database.setVersion(existingVersion); // Carry over the version info.
                    database.close();

                    // The plain file is removed only after the encrypted copy has been written and
                    // reopened with the key, so a failure before this point leaves the original
                    // intact.
                    unencryptedDatabase.delete();

                    encryptedDatabase.renameTo(unencryptedDatabase);

                    // Recorded only after the rename, so a crash between delete and rename leaves
                    // version 0 and the migration is tried again.
                    markMigrationToVersionComplete(1);
                    Log.d( LOGTAG, "Migration complete to version 1 for " + mDatabaseName);
                } catch( Exception e ) {
                    CrashLogger.reportException(e);
                    String message = e.getMessage();

                    // The file could not be read as an unencrypted database,
                    // so just mark the DB migrated.
                    if (message != null && message.contains("file is not a database")) {
                        markMigrationToVersionComplete(1);
                    }
                    else {
                        Log.e( LOGTAG, "Error migrating to version 1 for " + mDatabaseName, e);
                        // Rethrown so that the caller does not go on to open a database that was
                        // never migrated.
                        throw new RuntimeException(e);
                    }
                }
            }

            if( version < 2 ) {
                try {
                    // Body files of the body database get encrypted.
                    if( mDatabaseName.equals("EmailProviderBody.db") ) {
                        Log.d(LOGTAG,"Migrate text/html body files " + mDatabaseName);

                        BodyFileEncryption bodyFileEncryption = new BodyFileEncryption();

                        File bodySaveDir = new File(mContext.getFilesDir().getAbsolutePath() + "/body");

                        if( bodySaveDir.exists() ) {
                            // Expected layout: body/<account>/<message>/<body file>. A null from
                            // listFiles (not a directory, or an I/O error) skips that level.
                            File[] accounts = bodySaveDir.listFiles();
                            if( accounts != null ) {
                                for( File account : accounts ) {
                                    File[] messages = account.listFiles();
                                    if( messages != null ) {
                                        for( File message : messages ) {
                                            File[] bodies = message.listFiles();
                                            if( bodies != null ) {
                                                for( File body : bodies ) {
                                                    bodyFileEncryption.migrateFile(body, RIQKeystore.getBodyKey(mContext));
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        markMigrationToVersionComplete(2);
                    }
                    else {
                        // No files to migrate, just mark the db complete.
                        markMigrationToVersionComplete(2);
                    }
                } catch( Exception e ) {
                    Log.e( LOGTAG, "Error migrating to version 2 for " + mDatabaseName, e);
                    CrashLogger.reportException(e);
                }
            }
        }
        else {
            Log.wtf(LOGTAG, "Database " + mDatabaseName + " already migrated, ignoring request");
        }
    }

    public synchronized boolean shouldMigrateToSqlCipher() {
        // Only an existing database file needs to be migrated.
        return mNeedsMigration && mContext.getDatabasePath(mDatabaseName).exists();
    }

    /**
     * A newly created database doesn't need migration, so mark it with the latest
     * migration version.
     */
    public synchronized void markDatabaseCreated() {
        // Version 2 is the latest, so none of the steps above ever run for this database.
        markMigrationToVersionComplete(2);
    }

    /**
     * Mark the migration complete for the given database so that it isn't run again for the same database.
     * In the first migration to SqlCipher, this is called after the unencrypted file has been renamed to the
     * migrated file.
     * @param version Migration version that has been completed.
     */
    private synchronized void markMigrationToVersionComplete(int version) {
        // Keeps the in-memory flag in line with the stored version; apply() writes asynchronously,
        // so the flag is what this process relies on.
        mNeedsMigration = version < 2;
        mSharedPreferences.edit().putInt(mDatabaseName, version).apply();
    }

    /**
     * Check if the database for the given preferences needs to be migrated. This does not perform any actions.
     * Just whether the database needs to be migrated.
     * @param sharedPreferences Preferences for the database migration
     * @param databaseName Name of the database file
     * @return true if the database needs to be migrated.
     */
    public static boolean doesDatabaseNeedMigration(SharedPreferences sharedPreferences, String databaseName) {
        return getCurrentDBVersion(sharedPreferences, databaseName) < 2;
    }

    private static int getCurrentDBVersion(SharedPreferences sharedPreferences, String databaseName) {
        return sharedPreferences.getInt(databaseName, 0);
    }
}
