/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteOpenHelper: opens (creating when
 * needed) the app's database file with a key, runs the hook around the key, then onCreate or
 * onUpgrade in a transaction and onOpen, as android's SQLiteOpenHelper does. Keeps one open
 * database; see SQLiteDatabase.java for how the key is checked.
 */
package net.sqlcipher.database;

import android.content.Context;

public abstract class SQLiteOpenHelper {
    private final Context mContext;
    private final String mName;
    private final int mNewVersion;
    private final SQLiteDatabaseHook mHook;
    private SQLiteDatabase mDatabase;

    /**
     * The factory argument is ignored in this stub, whereas SQLCipher's helper passes it on when
     * it opens the database.
     */
    public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version,
                            SQLiteDatabaseHook hook) {
        if (version < 1) {
            throw new IllegalArgumentException("Version must be >= 1, was " + version);
        }
        mContext = context;
        mName = name;
        mNewVersion = version;
        mHook = hook;
    }

    public String getDatabaseName() {
        return mName;
    }

    public synchronized SQLiteDatabase getWritableDatabase(String password) {
        if (mDatabase != null && mDatabase.isOpen()) {
            return mDatabase;
        }
        String path = mContext.getDatabasePath(mName).getPath();
        mContext.getDatabasePath(mName).getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(path, password,
                SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.CREATE_IF_NECESSARY, mHook);
        int version = db.getVersion();
        if (version != mNewVersion) {
            db.beginTransaction();
            try {
                if (version == 0) {
                    onCreate(db);
                } else {
                    onUpgrade(db, version, mNewVersion);
                }
                db.setVersion(mNewVersion);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
        onOpen(db);
        mDatabase = db;
        return db;
    }

    /**
     * This stub always opens read-write, whereas SQLCipher's helper falls back to a read-only open
     * when the writable open fails.
     */
    public synchronized SQLiteDatabase getReadableDatabase(String password) {
        return getWritableDatabase(password);
    }

    public synchronized void close() {
        if (mDatabase != null && mDatabase.isOpen()) {
            mDatabase.close();
        }
        mDatabase = null;
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    public void onOpen(SQLiteDatabase db) {
    }
}
