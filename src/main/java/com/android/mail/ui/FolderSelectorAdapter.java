/*
 * Builds a sorted list of picker rows from a folder cursor and binds each row to a view. Each
 * constructor reads every cursor row into a Folder. It keeps a folder only if it passes
 * meetsRequirements and is not the excluded folder, and marks it selected when its URI string is
 * in the given set. The rows are then sorted by path, or by name where there is no path. The rows
 * are built once and the cursor is not kept. getView fills either a checkable button or a plain
 * label, depending on which of the two ids the row layout contains.
 */
package com.android.mail.ui;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.android.mail.providers.Folder;
import com.android.mail.providers.UIProvider;
import com.calvovik.android.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * The folders of a cursor that meet the subclass's requirements, as rows of a folder picker,
 * sorted by name. Rows of folders in the selected set start checked.
 */
public class FolderSelectorAdapter extends BaseAdapter {

    /** One folder of the picker. */
    public static class FolderRow implements Comparable<FolderRow> {
        private final Folder mFolder;
        private final boolean mIsSelected;
        /** The folder's path in the hierarchy, for example "a/b/c", or null at the top. */
        public final String mPathName;

        public FolderRow(Folder folder, boolean isSelected) {
            mFolder = folder;
            mIsSelected = isSelected;
            mPathName = folder.hierarchicalDesc;
        }

        public Folder getFolder() {
            return mFolder;
        }

        public boolean isSelected() {
            return mIsSelected;
        }

        @Override
        public int compareTo(FolderRow another) {
            // A row without a path sorts by its plain name, so top-level and nested folders
            // interleave. For example "Archive" comes before "Inbox/Work", which comes before
            // "Receipts".
            final String mine = mPathName != null ? mPathName : mFolder.name;
            final String other = another.mPathName != null ? another.mPathName : another.mFolder.name;
            // Case is ignored, so "inbox" and "Inbox" compare equal. Collections.sort is stable,
            // so such ties keep their cursor order.
            return String.CASE_INSENSITIVE_ORDER.compare(mine, other);
        }
    }

    /**
     * The sorted rows. An index into this list is the adapter position and also the item id.
     */
    protected final List<FolderRow> mFolderRows = new ArrayList<FolderRow>();
    private final LayoutInflater mInflater;
    private final int mLayout;
    /**
     * Null when built by the first constructor, which excludes nothing.
     */
    private final Folder mExcludedFolder;

    /**
     * @param layout the layout of a row
     */
    public FolderSelectorAdapter(Context context, Cursor folders, Set<String> selected,
            int layout) {
        mInflater = LayoutInflater.from(context);
        mLayout = layout;
        mExcludedFolder = null;
        createFolderRows(folders, selected);
    }

    /**
     * @param layout the layout of a row
     * @param excludedFolder the folder the conversations are in, left out of the picker
     */
    public FolderSelectorAdapter(Context context, Cursor folders, int layout,
            Folder excludedFolder) {
        mInflater = LayoutInflater.from(context);
        mLayout = layout;
        mExcludedFolder = excludedFolder;
        // No row starts checked here, because the selected set passed on is null.
        createFolderRows(folders, null);
    }

    private void createFolderRows(Cursor folders, Set<String> selected) {
        // A null or empty cursor leaves the adapter with no rows. moveToFirst also rewinds a
        // cursor that was already moved, so every row is read.
        if (folders == null || !folders.moveToFirst()) {
            return;
        }
        do {
            final Folder folder = new Folder(folders);
            // meetsRequirements runs before the exclusion test, so a subclass override sees every
            // folder of the cursor. The excluded folder is matched by URI equality, not by object
            // identity.
            if (meetsRequirements(folder) && (mExcludedFolder == null
                    || !folder.folderUri.equals(mExcludedFolder.folderUri))) {
                // The selected set holds URI strings, so its entries must be in the same form as
                // folderUri.toString().
                final boolean isSelected = selected != null
                        && selected.contains(folder.folderUri.toString());
                mFolderRows.add(new FolderRow(folder, isSelected));
            }
        } while (folders.moveToNext());
        // Sorting happens once, after all rows are added, using FolderRow.compareTo.
        Collections.sort(mFolderRows);
    }

    /** Whether the folder belongs in this picker; here every folder that can take conversations. */
    protected boolean meetsRequirements(Folder folder) {
        return folder.supportsCapability(UIProvider.FolderCapabilities.CAN_ACCEPT_MOVED_MESSAGES);
    }

    @Override
    public int getCount() {
        return mFolderRows.size();
    }

    @Override
    public Object getItem(int position) {
        return mFolderRows.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they only identify a row within this adapter's current list.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused as it is, because all rows share one layout and one view type.
        final View view = convertView != null ? convertView
                : mInflater.inflate(mLayout, parent, false);
        final FolderRow row = mFolderRows.get(position);
        // A layout with a checkbox id shows the selection state. Any other layout must contain a
        // TextView with the folder_name id.
        final CompoundButton checkBox = (CompoundButton) view.findViewById(R.id.checkbox);
        if (checkBox != null) {
            checkBox.setText(row.getFolder().name);
            checkBox.setChecked(row.isSelected());
        } else {
            ((TextView) view.findViewById(R.id.folder_name)).setText(row.getFolder().name);
        }
        return view;
    }
}
