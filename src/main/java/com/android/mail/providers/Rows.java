/*
 * read copies the current cursor row into an array, and write and readParcel carry that array
 * through a Parcel. cursorOf then wraps the array in a one-row cursor already on that row. A
 * constructor that reads columns by index therefore works the same on a live cursor and on a
 * parcelled one, provided the projection handed back has the same column order as the row.
 */
package com.android.mail.providers;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Parcel;

/** Row values of the UI cursors: what the models parcel, and how they read Uri columns. */
final class Rows {
    private Rows() {
    }

    static Object[] read(Cursor c, int columns) {
        Object[] row = new Object[columns];
        for (int i = 0; i < columns; i++) {
            // Each value keeps its stored type, with integers as Long and floats as Double. A null
            // column falls through to default and stays null.
            switch (c.getType(i)) {
                case Cursor.FIELD_TYPE_INTEGER:
                    row[i] = c.getLong(i);
                    break;
                case Cursor.FIELD_TYPE_FLOAT:
                    row[i] = c.getDouble(i);
                    break;
                case Cursor.FIELD_TYPE_BLOB:
                    row[i] = c.getBlob(i);
                    break;
                case Cursor.FIELD_TYPE_STRING:
                    row[i] = c.getString(i);
                    break;
                default:
                    row[i] = null;
            }
        }
        return row;
    }

    /** A cursor on the single row, for the constructors that read cursors. */
    static Cursor cursorOf(String[] projection, Object[] row) {
        MatrixCursor c = new MatrixCursor(projection, 1);
        c.addRow(row);
        // A new cursor starts before its first row, so without this move every getter would throw.
        c.moveToFirst();
        return c;
    }

    static void write(Parcel dest, Object[] row) {
        dest.writeArray(row);
    }

    static Cursor readParcel(Parcel in, String[] projection) {
        return cursorOf(projection, in.readArray(Rows.class.getClassLoader()));
    }

    static Uri uri(Cursor c, int column) {
        String s = c.getString(column);
        return s == null ? null : Uri.parse(s);
    }

    static boolean bool(Cursor c, int column) {
        // Any non-zero integer counts as true.
        return c.getInt(column) != 0;
    }
}
