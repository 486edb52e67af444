/*
 * Holds up to ten recently opened folders, keyed by folder uri, in a LinkedHashMap. The map's
 * insertion order runs oldest to newest, and the list it returns is reversed to newest first.
 */
package com.android.mail.ui;

import com.android.mail.providers.Folder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The folders the user opened last, newest first, at most MAX_RECENT_FOLDERS.
 */
public final class RecentFolderList {
    private static final int MAX_RECENT_FOLDERS = 10;

    private final LinkedHashMap<String, Folder> mFolders = new LinkedHashMap<String, Folder>();

    /** Records that the folder was opened. */
    public void touchFolder(Folder folder) {
        final String key = folder.folderUri.toString();
        // Removing the key first is needed because putting an existing key again keeps its old
        // place in a LinkedHashMap; after the remove, the folder goes to the end as the newest.
        mFolders.remove(key);
        mFolders.put(key, folder);
        if (mFolders.size() > MAX_RECENT_FOLDERS) {
            // The first key in iteration order is the oldest entry, so adding an eleventh folder
            // drops the one touched longest ago.
            mFolders.remove(mFolders.keySet().iterator().next());
        }
    }

    /** The recent folders, newest first, leaving out the one given. */
    public List<Folder> getRecentFolderList(Folder exclude) {
        final ArrayList<Folder> list = new ArrayList<Folder>();
        for (Folder folder : mFolders.values()) {
            if (exclude == null || !folder.folderUri.equals(exclude.folderUri)) {
                // Inserting at index 0 reverses the oldest-first map order, so for touches A, B, C
                // with B excluded the list is C, A.
                list.add(0, folder);
            }
        }
        return list;
    }
}
