package com.android.mail.ui;

import android.database.DataSetObserver;

import com.android.mail.providers.Folder;

/**
 * A component that handles controlling folders and a folder observer.
 */
public interface FolderController {
    /**
     * Return the currently viewed {@link Folder}.
     */
    Folder getFolder();

    /**
     * Register the observer to be notified when the folder metadata is changed.
     */
    void registerFolderObserver(DataSetObserver observer);

    /**
     * Unregister a previously registered folder observer
     * @see #registerFolderObserver
     */
    void unregisterFolderObserver(DataSetObserver observer);

    /**
     * Tell the application to fetch the latest version of the current folder.
     */
    void requestFolderRefresh();

    /**
     * Returns the inbox folder of the account(s) we are looking at.
     */
    Folder getInboxFolder();
}
