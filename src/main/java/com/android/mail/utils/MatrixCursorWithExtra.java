/*
 * Carries a Bundle of extras alongside in-memory cursor rows, because a plain MatrixCursor returns
 * no extras.
 */
package com.android.mail.utils;

import android.database.MatrixCursor;
import android.os.Bundle;

/** A MatrixCursor that carries extras (for example the loading flag of a documents provider). */
public class MatrixCursorWithExtra extends MatrixCursor {
    /**
     * Starts as Bundle.EMPTY, so getExtras on a cursor built with only column names is non-null.
     */
    private Bundle mExtras = Bundle.EMPTY;

    public MatrixCursorWithExtra(String[] columnNames) {
        super(columnNames);
    }

    public MatrixCursorWithExtra(String[] columnNames, int initialCapacity, Bundle extras) {
        super(columnNames, initialCapacity);
        mExtras = extras;
    }

    @Override
    public Bundle getExtras() {
        return mExtras;
    }

    @Override
    public void setExtras(Bundle extras) {
        // A null argument is stored as Bundle.EMPTY.
        mExtras = extras == null ? Bundle.EMPTY : extras;
    }
}
