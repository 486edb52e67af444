/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteDatabaseHook: called by the stand-in's
 * SQLiteOpenHelper before and after the key is applied to a database it opens.
 */
package net.sqlcipher.database;

public interface SQLiteDatabaseHook {
    void preKey(SQLiteDatabase database);

    void postKey(SQLiteDatabase database);
}
