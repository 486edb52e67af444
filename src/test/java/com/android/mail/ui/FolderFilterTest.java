/*
 * Checks the two folder filters of AddableFolderSelectorAdapter against one fixed cursor of four
 * folders. folders() builds the rows through addFolder, each filter's result is turned into folder
 * names by names(), and the test compares the list's string form. Only Inbox and Projects carry
 * the capability to accept moved messages, so the move filter must keep just those two. The type
 * filter, given a set holding only the snooze type, must keep Snoozed alone.
 */
package com.android.mail.ui;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.MatrixCursor;

import com.android.mail.providers.Folder;
import com.android.mail.providers.UIProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** J10 (list side): the move and snooze pickers offer the right folders. */
@RunWith(RobolectricTestRunner.class)
public class FolderFilterTest {

    /**
     * Each call builds a fresh cursor, since the filters and names() move its position. Snoozed
     * and Outbox get zero capabilities, so neither can pass the move filter.
     */
    private static MatrixCursor folders() {
        final MatrixCursor c = new MatrixCursor(UIProvider.FOLDERS_PROJECTION);
        addFolder(c, 1, "Inbox", UIProvider.FolderType.INBOX,
                UIProvider.FolderCapabilities.CAN_ACCEPT_MOVED_MESSAGES);
        addFolder(c, 2, "Projects", UIProvider.FolderType.DEFAULT,
                UIProvider.FolderCapabilities.CAN_ACCEPT_MOVED_MESSAGES);
        addFolder(c, 3, "Snoozed", UIProvider.FolderType.SNOOZE, 0);
        addFolder(c, 4, "Outbox", UIProvider.FolderType.OUTBOX, 0);
        return c;
    }

    private static void addFolder(MatrixCursor c, int id, String name, int type, int capabilities) {
        // The row is sized to the full projection so the column constants can index it; columns
        // not set here stay null.
        final Object[] row = new Object[UIProvider.FOLDERS_PROJECTION.length];
        row[UIProvider.FOLDER_ID_COLUMN] = id;
        row[UIProvider.FOLDER_URI_COLUMN] = "content://test/uifolder/" + id;
        row[UIProvider.FOLDER_NAME_COLUMN] = name;
        row[UIProvider.FOLDER_TYPE_COLUMN] = type;
        row[UIProvider.FOLDER_CAPABILITIES_COLUMN] = capabilities;
        c.addRow(row);
    }

    private static List<String> names(Cursor c) {
        final List<String> names = new ArrayList<>();
        // Starting at -1 makes the first moveToNext land on row 0, so every row is read even if
        // the cursor was moved before. An empty cursor gives an empty list.
        for (c.moveToPosition(-1); c.moveToNext(); ) {
            names.add(new Folder(c).name);
        }
        return names;
    }

    @Test
    public void movePickerOffersFoldersThatTakeMovedMail() {
        // The exact string also fixes the order: Inbox comes before Projects, as the rows were
        // added.
        assertEquals("[Inbox, Projects]",
                names(AddableFolderSelectorAdapter.filterFolders(folders())).toString());
    }

    @Test
    public void snoozePickerOffersOnlyFoldersOfTheGivenType() {
        assertEquals("[Snoozed]", names(AddableFolderSelectorAdapter.filterFolderByType(folders(),
                Collections.singleton(UIProvider.FolderType.SNOOZE))).toString());
    }
}
