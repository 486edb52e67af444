/*
 * Gives access to the recent-folder list and registers or unregisters observers of its changes.
 */
package com.android.mail.ui;

import android.database.DataSetObserver;

public interface RecentFolderController {
    public RecentFolderList getRecentFolders();
    public void registerRecentFolderObserver(final DataSetObserver obs);
    public void unregisterRecentFolderObserver(final DataSetObserver obs);
}
