/*
 * Stand-in for SQLCipher's net.sqlcipher.DatabaseUtils: the one-value queries, read from the
 * first column of the first row (see database/SQLiteDatabase.java).
 */
package net.sqlcipher;

import android.database.Cursor;
import android.database.sqlite.SQLiteDoneException;

import net.sqlcipher.database.SQLiteDatabase;

public class DatabaseUtils {

    public static long longForQuery(SQLiteDatabase db, String query, String[] selectionArgs) {
        try (Cursor c = db.rawQuery(query, selectionArgs)) {
            if (!c.moveToFirst()) {
                throw new SQLiteDoneException();
            }
            return c.getLong(0);
        }
    }

    public static String stringForQuery(SQLiteDatabase db, String query, String[] selectionArgs) {
        try (Cursor c = db.rawQuery(query, selectionArgs)) {
            if (!c.moveToFirst()) {
                throw new SQLiteDoneException();
            }
            return c.getString(0);
        }
    }
}
