/*
 * Stand-in for SQLCipher's net.sqlcipher.SQLException (net.zetetic:android-database-sqlcipher):
 * an SQL error of the encrypted database. Not a subclass of android.database.SQLException, as
 * in the library. See database/SQLiteDatabase.java for the stand-in as a whole.
 */
package net.sqlcipher;

public class SQLException extends RuntimeException {
    public SQLException() {
    }

    public SQLException(String message) {
        super(message);
    }

    public SQLException(String message, Throwable cause) {
        super(message, cause);
    }
}
