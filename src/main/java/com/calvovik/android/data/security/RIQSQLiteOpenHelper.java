/*
 * Abstract SQLCipher open helper. It keys every database with the keystore-derived passphrase and
 * runs the one-time migration before each open. It turns the "file is not a database" error into a
 * checked RIQDatabaseKeyException. Subclasses supply the schema through onCreateDatabase.
 */
package com.calvovik.android.data.security;

import android.content.Context;

import com.calvovik.android.data.CrashLogger;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteOpenHelper;

public abstract class RIQSQLiteOpenHelper extends SQLiteOpenHelper {

    private Context mContext;
    private String mKey;
    private DatabaseMigrationHelper mMigrationHelper;

    public RIQSQLiteOpenHelper(Context context, String name, int version) {
        // The postKey hook runs on each connection after the key is applied and turns cipher
        // memory security off.
        super( context, name, null, version, new SQLiteDatabaseHook(){
            @Override
            public void preKey(SQLiteDatabase database) {

            }

            @Override
            public void postKey(SQLiteDatabase database) {
                database.execSQL("PRAGMA cipher_memory_security = OFF;");
            }
        } );

        // The native libraries must be loaded before any database is opened, including the one
        // opened by the migration.
        SQLiteDatabase.loadLibs(context);

        mContext = context;
        mKey = RIQKeystore.getKeyBase64(context);
        // Helpers that share a file name share one migration helper, so migration runs once per
        // file.
        mMigrationHelper = DatabaseMigrationHelper.getInstance(context, getDatabaseName(), mKey);

    }

    public abstract void onCreateDatabase(SQLiteDatabase db);

    public synchronized SQLiteDatabase getWritableDatabase() throws RIQDatabaseKeyException {
        SQLiteDatabase database = null;

        // Migration runs first so that super opens the converted, encrypted file. It is skipped
        // when no file exists yet.
        if( mMigrationHelper.shouldMigrateToSqlCipher() )
            mMigrationHelper.performDatabaseMigration();

        try {
            database = super.getWritableDatabase(mKey);
        }
        catch( SQLiteException e) {
            String message = e.getMessage();
            // A wrong key or an unconverted plain file produces this message. Every other
            // SQLiteException is rethrown unchanged.
            if (message != null && message.contains("file is not a database")) {
                RIQDatabaseKeyException throwable = new RIQDatabaseKeyException("Cannot open database", e);
                CrashLogger.reportException(e);
                throw throwable;
            }
            else {
                throw e;
            }
        }
        return database;
    }

    public synchronized SQLiteDatabase getReadableDatabase() throws RIQDatabaseKeyException {
        SQLiteDatabase database = null;

        if( mMigrationHelper.shouldMigrateToSqlCipher() ) {
            mMigrationHelper.performDatabaseMigration();
        }

        try {
            database = super.getReadableDatabase(mKey);
        }
        catch( SQLiteException e) {
            String message = e.getMessage();
            if (message != null && message.contains("file is not a database")) {
                RIQDatabaseKeyException throwable = new RIQDatabaseKeyException("Cannot open database", e);
                CrashLogger.reportException(e);
                throw throwable;
            }
            else {
                throw e;
            }
        }

        return database;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        onCreateDatabase(db);
        // Marking after the schema is created records a brand-new file as fully migrated.
        mMigrationHelper.markDatabaseCreated();
    }

    public Context getContext() { return mContext; }
    public String getKey() { return mKey; }
}
