/*
 * Declares the one call that switches the mail screen to a folder.
 */
package com.android.mail.ui;

import com.android.mail.providers.Folder;

/**
 * Switches the mail screen to a folder.
 */
public interface FolderSelector {
    void onFolderSelected(Folder folder);
}
