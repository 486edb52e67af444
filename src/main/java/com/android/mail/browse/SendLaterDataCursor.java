package com.android.mail.browse;

import android.database.Cursor;
import android.database.MatrixCursor;

/**
 * The send-later folder's conversations, built from the server's scheduled emails; the provider
 * answers queries of that folder with it.
 */
public final class SendLaterDataCursor {
    private static MatrixCursor sCursor;

    private SendLaterDataCursor() {
    }

    public static synchronized void setCursor(MatrixCursor cursor) {
        sCursor = cursor;
    }

    /** The scheduled emails as conversation rows, or null before the first load. */
    public static synchronized Cursor getCursor() {
        return sCursor;
    }
}
