/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteQueryBuilder, handed on to
 * android.database.sqlite.SQLiteQueryBuilder (see SQLiteDatabase.java).
 */
package net.sqlcipher.database;

import android.database.Cursor;

import java.util.Map;

public class SQLiteQueryBuilder {
    private final android.database.sqlite.SQLiteQueryBuilder mBuilder = new android.database.sqlite.SQLiteQueryBuilder();

    public void setTables(String tables) {
        mBuilder.setTables(tables);
    }

    public void setProjectionMap(Map<String, String> columnMap) {
        mBuilder.setProjectionMap(columnMap);
    }

    public void setDistinct(boolean distinct) {
        mBuilder.setDistinct(distinct);
    }

    public Cursor query(SQLiteDatabase db, String[] projectionIn, String selection, String[] selectionArgs,
                        String groupBy, String having, String sortOrder) {
        // Unlike SQLCipher, the query runs through Android's own SQLiteQueryBuilder on db.mDb
        // rather than through SQLCipher's native engine.
        return mBuilder.query(db.mDb, projectionIn, selection, selectionArgs, groupBy, having, sortOrder);
    }
}
