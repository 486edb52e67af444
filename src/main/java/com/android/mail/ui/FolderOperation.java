/*
 * An immutable pair of a folder and whether to add conversations to it (true) or remove them
 * (false).
 */
package com.android.mail.ui;

import com.android.mail.providers.Folder;

/**
 * Adding conversations to, or removing them from, one folder.
 */
public class FolderOperation {
    public final Folder mFolder;
    public final boolean mAdd;

    public FolderOperation(Folder folder, boolean add) {
        mFolder = folder;
        mAdd = add;
    }
}
