/*
 * Only a holder for the drop-handler interface, and it cannot be created. The handler first says
 * whether a drag fits a folder, then takes the drop.
 */
package com.android.mail.ui;

import android.view.DragEvent;

import com.android.mail.providers.Folder;

/**
 * Folder rows of the drawer; the row view itself is {@link RIQFolderItemView}.
 */
public final class FolderItemView {
    private FolderItemView() {
    }

    /** Accepts conversations dragged onto a folder row. */
    public interface DropHandler {
        boolean supportsDrag(DragEvent event, Folder folder);

        void handleDrop(DragEvent event, Folder folder);
    }
}
