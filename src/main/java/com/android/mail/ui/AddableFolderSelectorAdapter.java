/*
 * Builds a new in-memory cursor with the same columns, holding only the folder rows that pass a
 * test. With no type set, the test keeps folders that can take moved messages; with a type set, it
 * keeps folders matching any listed type. The source cursor is walked from its first row, so
 * whatever position it had before is lost.
 */
package com.android.mail.ui;

import android.database.Cursor;
import android.database.MatrixCursor;

import com.android.mail.providers.Folder;
import com.android.mail.providers.UIProvider;

import java.util.Set;

/**
 * Picks, from a folder cursor, the folders that conversations can be added to.
 */
public final class AddableFolderSelectorAdapter {
    private AddableFolderSelectorAdapter() {
    }

    /** The rows of folders that can take moved conversations. */
    public static Cursor filterFolders(Cursor folderCursor) {
        // A null type set makes filter use the capability test.
        return filter(folderCursor, null);
    }

    /** The rows of folders of one of the types. */
    public static Cursor filterFolderByType(Cursor folderCursor, Set<Integer> types) {
        return filter(folderCursor, types);
    }

    private static boolean isOfType(Folder folder, Set<Integer> types) {
        // Returns on the first matching type, so an empty set keeps no folder.
        for (int type : types) {
            if (folder.isType(type)) {
                return true;
            }
        }
        return false;
    }

    private static Cursor filter(Cursor folderCursor, Set<Integer> types) {
        final int projectionSize = folderCursor.getColumnCount();
        final MatrixCursor cursor = new MatrixCursor(folderCursor.getColumnNames(),
                folderCursor.getCount());
        // An empty source skips the loop and returns an empty cursor that still has the full
        // column list.
        if (folderCursor.moveToFirst()) {
            do {
                // A Folder is built from the current row only to run the test; the raw row is what
                // gets copied.
                final Folder folder = new Folder(folderCursor);
                final boolean keep = types != null ? isOfType(folder, types)
                        : folder.supportsCapability(
                                UIProvider.FolderCapabilities.CAN_ACCEPT_MOVED_MESSAGES);
                if (keep) {
                    final Object[] row = new Object[projectionSize];
                    for (int i = 0; i < projectionSize; i++) {
                        switch (folderCursor.getType(i)) {
                            case Cursor.FIELD_TYPE_NULL:
                                row[i] = null;
                                break;
                            case Cursor.FIELD_TYPE_INTEGER:
                                row[i] = folderCursor.getLong(i);
                                break;
                            case Cursor.FIELD_TYPE_FLOAT:
                                row[i] = folderCursor.getDouble(i);
                                break;
                            case Cursor.FIELD_TYPE_BLOB:
                                row[i] = folderCursor.getBlob(i);
                                break;
                            default:
                                // Strings, and any type not listed above, are copied with
                                // getString.
                                row[i] = folderCursor.getString(i);
                        }
                    }
                    cursor.addRow(row);
                }
            } while (folderCursor.moveToNext());
        }
        return cursor;
    }
}
