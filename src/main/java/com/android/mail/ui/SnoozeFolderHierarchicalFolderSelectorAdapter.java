/*
 * Extends the user-folder selector so that snooze folders are always listed, while every other
 * folder still has to pass the parent adapter's usual requirements.
 */
package com.android.mail.ui;

import android.content.Context;
import android.database.Cursor;

import com.android.mail.providers.Folder;

public class SnoozeFolderHierarchicalFolderSelectorAdapter extends UserFolderHierarchicalFolderSelectorAdapter {
    public SnoozeFolderHierarchicalFolderSelectorAdapter(
        Context context,
        Cursor cursor,
        int resourceId,
        Folder currentFolder) {
        super(context, cursor, resourceId, currentFolder);
    }

    @Override
    protected boolean meetsRequirements(Folder f) {
        if (f.isSnooze()) {
            return true;
        }

        return super.meetsRequirements(f);
    }

}
