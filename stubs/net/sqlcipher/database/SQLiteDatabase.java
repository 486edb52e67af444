/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteDatabase (net.zetetic 3.5.9), whose
 * native library cannot load on a JVM. It hands every call on to android.database.sqlite, so
 * the file is NOT encrypted. The key is still checked: a database remembers a hash of the key it
 * was created (or exported) with in its header (PRAGMA application_id), and opening it with
 * another key, or a keyed one without a key, fails with "file is not a database", as SQLCipher
 * does. Of SQLCipher's own SQL, rawExecSQL understands "ATTACH DATABASE ... KEY '...'" and
 * "SELECT sqlcipher_export('...')" (copies main's tables, indexes and rows into the attached
 * database); an ATTACH without KEY (execSQL with arguments) takes main's key, as in SQLCipher;
 * other cipher pragmas are ignored by SQLite. Only the members the app calls exist.
 */
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SQLiteDatabase {
    public static final int OPEN_READWRITE = android.database.sqlite.SQLiteDatabase.OPEN_READWRITE;
    public static final int CREATE_IF_NECESSARY = android.database.sqlite.SQLiteDatabase.CREATE_IF_NECESSARY;

    private static final Pattern ATTACH_WITH_KEY =
            Pattern.compile("(?is)\\s*(ATTACH\\s+(?:DATABASE\\s+)?'((?:[^']|'')*)'\\s+AS\\s+(\\w+))\\s+KEY\\s+'((?:[^']|'')*)'\\s*;?\\s*");
    private static final Pattern ATTACH =
            Pattern.compile("(?is)\\s*ATTACH\\s+(?:DATABASE\\s+)?\\?\\s+AS\\s+(\\w+)\\s*;?\\s*");
    private static final Pattern EXPORT =
            Pattern.compile("(?is)\\s*SELECT\\s+sqlcipher_export\\s*\\(\\s*'(\\w+)'\\s*\\)\\s*;?\\s*");

    /** Unused by the app (always null); kept for the signatures. */
    public interface CursorFactory {
    }

    final android.database.sqlite.SQLiteDatabase mDb;
    /** The key main was opened with; an attached database without a KEY clause takes it. */
    private String mKey;

    private SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        mDb = db;
    }

    /** SQLCipher loads its native libraries here; nothing to load for the stand-in. */
    public static void loadLibs(Context context) {
    }

    public static SQLiteDatabase openDatabase(String path, String password, CursorFactory factory, int flags) {
        return openDatabase(path, password, flags, null);
    }

    static SQLiteDatabase openDatabase(String path, String password, int flags, SQLiteDatabaseHook hook) {
        boolean isNew = isEmptyFile(path);
        android.database.sqlite.SQLiteDatabase db;
        try {
            db = android.database.sqlite.SQLiteDatabase.openDatabase(path, null, flags);
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e.getMessage());
        }
        SQLiteDatabase database = new SQLiteDatabase(db);
        if (hook != null) {
            hook.preKey(database);
        }
        database.applyKey("main", password, isNew);
        database.mKey = password;
        if (hook != null) {
            hook.postKey(database);
        }
        return database;
    }

    private static int keyId(String key) {
        if (key == null || key.isEmpty()) {
            return 0;
        }
        int hash = key.hashCode();
        return hash == 0 ? 1 : hash;
    }

    private long pragmaLong(String pragma) {
        Cursor c = mDb.rawQuery("PRAGMA " + pragma, null);
        try {
            return c.moveToFirst() ? c.getLong(0) : 0;
        } finally {
            c.close();
        }
    }

    private static boolean isEmptyFile(String path) {
        File file = new File(path);
        return !file.exists() || file.length() == 0;
    }

    /**
     * A new, empty database takes the key; an existing one must have been made with it.
     */
    private void applyKey(String schema, String key, boolean isNew) {
        int wanted = keyId(key);
        long stored = pragmaLong(schema + ".application_id");
        if (isNew) {
            if (wanted != 0) {
                mDb.execSQL("PRAGMA " + schema + ".application_id = " + wanted);
            }
        } else if (stored != wanted) {
            if (schema.equals("main")) {
                mDb.close();
            }
            throw new SQLiteException("file is not a database");
        }
    }

    /**
     * The SQL goes straight to Android's SQLite. Stock SQLite rejects an ATTACH with a KEY clause
     * here, where SQLCipher's execSQL accepts one.
     */
    public void execSQL(String sql) {
        mDb.execSQL(sql);
    }

    public void execSQL(String sql, Object[] bindArgs) {
        Matcher attach = ATTACH.matcher(sql);
        boolean isAttach = attach.matches();
        boolean isNew = isAttach && isEmptyFile(String.valueOf(bindArgs[0]));
        mDb.execSQL(sql, bindArgs);
        if (isAttach) {
            applyKey(attach.group(1), mKey, isNew);
        }
    }

    public void rawExecSQL(String sql) {
        Matcher attach = ATTACH_WITH_KEY.matcher(sql);
        Matcher export = EXPORT.matcher(sql);
        if (attach.matches()) {
            boolean isNew = isEmptyFile(attach.group(2).replace("''", "'"));
            mDb.execSQL(attach.group(1));
            applyKey(attach.group(3), attach.group(4).replace("''", "'"), isNew);
        } else if (export.matches()) {
            exportTo(export.group(1));
        } else {
            mDb.execSQL(sql);
        }
    }

    private void exportTo(String schema) {
        List<String[]> objects = new ArrayList<>();
        Cursor c = mDb.rawQuery("SELECT type, name, sql FROM main.sqlite_master WHERE sql NOT NULL"
                + " AND name NOT LIKE 'sqlite_%' ORDER BY type = 'index'", null);
        try {
            while (c.moveToNext()) {
                objects.add(new String[] {c.getString(0), c.getString(1), c.getString(2)});
            }
        } finally {
            c.close();
        }
        for (String[] object : objects) {
            String create = object[2].replaceFirst("(?i)^(CREATE\\s+(?:UNIQUE\\s+)?(?:TABLE|INDEX|VIEW|TRIGGER)\\s+(?:IF\\s+NOT\\s+EXISTS\\s+)?)",
                    "$1" + schema + ".");
            mDb.execSQL(create);
            if (object[0].equals("table")) {
                String table = "\"" + object[1].replace("\"", "\"\"") + "\"";
                mDb.execSQL("INSERT INTO " + schema + "." + table + " SELECT * FROM main." + table);
            }
        }
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return mDb.rawQuery(sql, selectionArgs);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy) {
        return mDb.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    public Cursor query(boolean distinct, String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy, String limit) {
        return mDb.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return mDb.insert(table, nullColumnHack, values);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return mDb.update(table, values, whereClause, whereArgs);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return mDb.delete(table, whereClause, whereArgs);
    }

    public SQLiteStatement compileStatement(String sql) {
        return new SQLiteStatement(mDb.compileStatement(sql));
    }

    public void beginTransaction() {
        mDb.beginTransaction();
    }

    public void setTransactionSuccessful() {
        mDb.setTransactionSuccessful();
    }

    public void endTransaction() {
        mDb.endTransaction();
    }

    public boolean enableWriteAheadLogging() {
        return mDb.enableWriteAheadLogging();
    }

    public int getVersion() {
        return mDb.getVersion();
    }

    public void setVersion(int version) {
        mDb.setVersion(version);
    }

    boolean isOpen() {
        return mDb.isOpen();
    }

    public void close() {
        mDb.close();
    }
}
