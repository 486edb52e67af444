/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteException: thrown by the stand-in when
 * a database cannot be opened with the key given ("file is not a database").
 */
package net.sqlcipher.database;

import net.sqlcipher.SQLException;

public class SQLiteException extends SQLException {
    public SQLiteException(String message) {
        super(message);
    }
}
