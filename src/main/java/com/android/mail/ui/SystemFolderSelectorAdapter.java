/*
 * Folder selector adapter that narrows the base adapter's folders to inbox folders only.
 */
package com.android.mail.ui;

import android.content.Context;
import android.database.Cursor;

import com.android.mail.providers.Folder;

public final class SystemFolderSelectorAdapter extends FolderSelectorAdapter {
    public SystemFolderSelectorAdapter(Context context, Cursor data, int position, Folder folder) {
        super(context, data, position, folder);
    }

    @Override // com.android.mail.ui.FolderSelectorAdapter
    protected boolean meetsRequirements(Folder folder) {
        return folder.isInbox();
    }
}
