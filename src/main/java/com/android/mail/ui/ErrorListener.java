package com.android.mail.ui;

import com.android.mail.providers.Folder;

/**
 * This is a listener for errors that happen in the UI.
 */
public interface ErrorListener {
    /**
     * Handles an error for the given folder.
     * @param folder The folder in which the error occurred
     * @param replaceMap
     */
    void onError(Folder folder, boolean replaceMap);
}
