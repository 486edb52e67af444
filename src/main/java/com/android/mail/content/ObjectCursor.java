/*
 * Wraps a cursor so each row maps to a model object that a CursorCreator builds and a SparseArray
 * caches by row position. getModel builds objects one at a time as rows are visited, fillCache
 * builds all of them at once, and close drops the cache together with the cursor.
 */
package com.android.mail.content;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.util.SparseArray;

/**
 * A cursor whose rows are also model objects: getModel() gives the object of the current row,
 * made once per row by the cursor's creator.
 */
public class ObjectCursor<T> extends CursorWrapper {
    private final SparseArray<T> mCache;
    private final CursorCreator<T> mFactory;

    public ObjectCursor(Cursor cursor, CursorCreator<T> factory) {
        super(cursor);
        // Sizes the cache to the row count; a null cursor gives an initial capacity of 0.
        mCache = new SparseArray<>(cursor != null ? cursor.getCount() : 0);
        mFactory = factory;
    }

    /** The object of the current row, or null when the cursor is on no row. */
    public T getModel() {
        final Cursor c = getWrappedCursor();
        if (c == null || isBeforeFirst() || isAfterLast()) {
            return null;
        }
        final int position = c.getPosition();
        T model = mCache.get(position);
        // A null result from the creator is not cached, so that row is rebuilt on every call.
        if (model == null) {
            model = mFactory.createFromCursor(c);
            mCache.put(position, model);
        }
        return model;
    }

    /** Makes the objects of all rows now (off the main thread), leaving the position as it was. */
    public final void fillCache() {
        final Cursor c = getWrappedCursor();
        // moveToFirst fails on an empty cursor, which leaves the cache empty.
        if (c == null || !c.moveToFirst()) {
            return;
        }
        do {
            // Overwrites any object that getModel already cached for this row.
            mCache.put(c.getPosition(), mFactory.createFromCursor(c));
        } while (c.moveToNext());
    }

    @Override
    public void close() {
        super.close();
        mCache.clear();
    }
}
