/*
 * Shows folder rows whose labels reflect each folder's place in a folder hierarchy, building on
 * the rows FolderSelectorAdapter produces. getView lets the superclass create and bind each row,
 * then replaces its label with either the folder's plain name or a shortened path from
 * truncateHierarchy. truncateHierarchy splits a slash-separated path and keeps at most the top
 * folder, the direct parent and the last folder, colouring the ancestor part differently. The
 * context stored by both constructors supplies the format strings and the colour.
 */
package com.android.mail.ui;

import android.content.Context;
import android.database.Cursor;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.android.mail.providers.Folder;
import com.calvovik.android.R;

import java.util.Set;

public class HierarchicalFolderSelectorAdapter extends FolderSelectorAdapter {

    /**
     * Used only for resource lookups in truncateHierarchy; both constructors set it from the same
     * context they pass to the superclass.
     */
    private Context mContext;

    public HierarchicalFolderSelectorAdapter(Context context, Cursor cursor,
            Set<String> selectedFolders, int checkboxRestriction) {
        super(context, cursor, selectedFolders, checkboxRestriction);
        mContext = context;
    }

    public HierarchicalFolderSelectorAdapter(Context context, Cursor cursor,
            int checkboxRestriction, Folder currentFolder) {
        super(context, cursor, checkboxRestriction, currentFolder);
        mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The superclass inflates or reuses the row and binds it, so only the label text is
        // overwritten here.
        final View view = super.getView(position, convertView, parent);

        final FolderSelectorAdapter.FolderRow row = (FolderSelectorAdapter.FolderRow) getItem(
                position);

        final Folder folder = row.getFolder();
        final CompoundButton checkBox = (CompoundButton) view.findViewById(R.id.checkbox);
        final TextView textView = (TextView) view.findViewById(R.id.folder_name);

        // A row without a path name shows the folder's own name; any other row shows the shortened
        // path, which is never null here because truncateHierarchy returns null only for an empty
        // path.
        CharSequence folderString =
                TextUtils.isEmpty(row.mPathName) ? folder.name : truncateHierarchy(row.mPathName);

        // Rows that have a checkbox carry the label on the checkbox itself; otherwise the
        // folder_name view gets it. SPANNABLE keeps the colour span that truncateHierarchy adds.
        if (checkBox != null) {
            checkBox.setText(
                    TextUtils.isEmpty(row.mPathName) ? folder.name : truncateHierarchy(row.mPathName),
                    TextView.BufferType.SPANNABLE);
        } else {
            textView.setText(folderString, TextView.BufferType.SPANNABLE);
        }

        return view;
    }

    protected SpannableStringBuilder truncateHierarchy(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }

        // split drops trailing empty pieces, so "a/b/" gives two parts and "/" gives none, which
        // leaves the builder empty.
        String[] endFolders = path.split("/");
        SpannableStringBuilder sb = new SpannableStringBuilder();
        String topFolder = null;
        String parentFolder = null;
        String endFolder = null;

        if (endFolders != null && endFolders.length > 0) {
            // Example: "a/b/c/d" has four parts, so top is "a", parent "c" and end "d"; "a/b/c"
            // gives top "a", parent "b" and end "c"; "a/b" gives top "a" and end "b".
            if (endFolders.length > 2) {
                // Show both the top level folder and direct parent
                topFolder = endFolders[0];
                parentFolder = endFolders[endFolders.length - 2];
                endFolder = endFolders[endFolders.length - 1];
            } else if (endFolders.length > 1) {
                // Show just the top level folder
                topFolder = endFolders[0];
                endFolder = endFolders[endFolders.length - 1];
            } else {
                // Show just the end folder
                endFolder = endFolders[0];
            }

            // A parent exists only with three or more parts, and more than three means folders
            // were skipped between top and parent, so the ellipsis format is used. A path such as
            // "/a" yields an empty top, so no prefix is added at all.
            if (!TextUtils.isEmpty(parentFolder)) {
                String formattedHierarchyText;
                if (endFolders.length > 3) {
                    formattedHierarchyText = mContext.getResources().getString(
                            R.string.hierarchical_folder_parent_top_ellip, topFolder, parentFolder);
                } else {
                    formattedHierarchyText = mContext.getResources().getString(
                            R.string.hierarchical_folder_parent_top, topFolder, parentFolder);
                }

                sb.append(formattedHierarchyText);
            } else if (!TextUtils.isEmpty(topFolder)) {
                sb.append(
                        mContext.getResources()
                                .getString(R.string.hierarchical_folder_top, topFolder));
            }

            // The span is set before the end folder is appended, and with exclusive bounds it does
            // not grow over text added at its end, so only the ancestor prefix is coloured.
            if (sb.length() > 0) {
                sb.setSpan(
                        new ForegroundColorSpan(
                                mContext.getResources().getColor(
                                        R.color.hierarchical_folder_parent_color)),
                        0, sb.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            sb.append(endFolder);
        }
        return sb;
    }
}
