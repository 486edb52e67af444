/*
 * Limits the hierarchical folder picker to folders of the DEFAULT type, then applies the parent
 * adapter's own rules to them.
 */
package com.android.mail.ui;

import android.content.Context;
import android.database.Cursor;

import com.android.mail.providers.Folder;
import com.android.mail.providers.UIProvider;

/**
 * Folder picker of the user's own folders, shown with their place in the hierarchy.
 */
public class UserFolderHierarchicalFolderSelectorAdapter extends HierarchicalFolderSelectorAdapter {
    public UserFolderHierarchicalFolderSelectorAdapter(Context context, Cursor cursor, int layout,
            Folder currentFolder) {
        super(context, cursor, layout, currentFolder);
    }

    @Override
    protected boolean meetsRequirements(Folder folder) {
        // System folders and the inbox are in the picker's other section.
        if (!folder.isType(UIProvider.FolderType.DEFAULT)) {
            return false;
        }
        return super.meetsRequirements(folder);
    }
}
