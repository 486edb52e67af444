/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteStatement: a compiled statement,
 * handed on to android.database.sqlite.SQLiteStatement (see SQLiteDatabase.java).
 */
package net.sqlcipher.database;

public class SQLiteStatement {
    /**
     * Unlike SQLCipher, every bind and execute here goes to Android's framework statement rather
     * than to SQLCipher's native engine.
     */
    private final android.database.sqlite.SQLiteStatement mStatement;

    SQLiteStatement(android.database.sqlite.SQLiteStatement statement) {
        mStatement = statement;
    }

    public void bindString(int index, String value) {
        mStatement.bindString(index, value);
    }

    public void bindLong(int index, long value) {
        mStatement.bindLong(index, value);
    }

    public void clearBindings() {
        mStatement.clearBindings();
    }

    public long executeInsert() {
        return mStatement.executeInsert();
    }

    public int executeUpdateDelete() {
        return mStatement.executeUpdateDelete();
    }

    public void close() {
        mStatement.close();
    }
}
