/*
 * Turns the current cursor row into one model object, which ObjectCursor then caches by row.
 */
package com.android.mail.content;

import android.database.Cursor;

/** Makes a model object of the current row of a cursor. */
public interface CursorCreator<T> {
    T createFromCursor(Cursor c);
}
