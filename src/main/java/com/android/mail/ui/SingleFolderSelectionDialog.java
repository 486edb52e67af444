/*
 * Shows a dialog listing folders and moves the current conversations into the tapped folder.
 * onCreate starts a cursor loader for the account's folder list. Its callback fills the shared
 * sectioned adapter with a system-folder section followed by a user-folder section.
 * onListItemClick then turns the tapped row into a remove-current, add-new pair of folder
 * operations.
 */
package com.android.mail.ui;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.android.mail.providers.Folder;
import com.android.mail.providers.UIProvider;
import com.android.mail.utils.Utils;
import com.calvovik.android.R;

import java.util.ArrayList;

public class SingleFolderSelectionDialog extends FolderSelectionDialog {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTitleId = R.string.move_to_selection_dialog_title;
        mHasPositiveButton = false;

        Bundle outArgs = new Bundle(1);
        // Prefers the full folder list URI and falls back to the regular list when the full one is
        // empty.
        final Uri uri = (!Utils.isEmpty(mAccount.fullFolderListUri)? mAccount.fullFolderListUri : mAccount.folderListUri);
        outArgs.putParcelable("folderQueryUri", uri);
        // The application context keeps the loader from holding the activity.
        final Context loaderContext = getActivity().getApplicationContext();
        LoaderManager.LoaderCallbacks<Cursor> callback = new LoaderManager.LoaderCallbacks<Cursor>() {

            @Override
            public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                final Uri uri = (Uri) args.getParcelable("folderQueryUri");
                return new CursorLoader(loaderContext, uri, UIProvider.FOLDERS_PROJECTION,
                        null, null, null);
            }

            @Override
            public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
                final Activity act = getActivity();
                // Results that arrive after the fragment lost its activity, or while the dialog is
                // not shown, are ignored.
                if (data == null || act == null) {
                    return;
                }
                final AlertDialog dialog = (AlertDialog) getDialog();
                if (dialog == null) {
                    return;
                }
                // The adapter is detached before its sections are rebuilt and attached again
                // afterwards, so the list re-reads counts and view types from the new sections.
                dialog.getListView().setAdapter(null);

                mAdapter.clearSections();
                final FolderSelectorAdapter systemFolders =
                        new SystemFolderSelectorAdapter(act, data, R.layout.single_folders_view,
                                mCurrentFolder);
                // Empty sections are left out, so the position walk in the sectioned adapter only
                // sees populated sections.
                if (systemFolders.getCount() > 0) {
                    mAdapter.addSection(systemFolders);
                }
                final FolderSelectorAdapter userFolders =
                        new UserFolderHierarchicalFolderSelectorAdapter(act,
                                AddableFolderSelectorAdapter.filterFolders(data),
                                R.layout.single_folders_view, mCurrentFolder);
                if (userFolders.getCount() > 0) {
                    mAdapter.addSection(userFolders);
                }

                dialog.getListView().setAdapter(mAdapter);
            }

            @Override
            public void onLoaderReset(Loader<Cursor> loader) {
                mAdapter.clearSections();
            }

        };
        // Loader id 0 is reused if a loader with that id already exists, so a recreated dialog
        // receives the existing cursor instead of starting a new query.
        getLoaderManager().initLoader(0, outArgs, callback);
    }

    @Override
    protected void onListItemClick(int position) {
        Object clicked = mAdapter.getItem(position);
        // Only folder rows act on a tap; any other item leaves the dialog open.
        if (clicked instanceof FolderSelectorAdapter.FolderRow) {
            FolderSelectorAdapter.FolderRow f = (FolderSelectorAdapter.FolderRow) clicked;
            Folder newFolder = f.getFolder();
            final ArrayList<FolderOperation> ops = new ArrayList<FolderOperation>();
            // Removing the current folder and adding the chosen one is what makes this a move
            // rather than an extra label.
            ops.add(new FolderOperation(mCurrentFolder, false));
            ops.add(new FolderOperation(newFolder, true));
            getConversationUpdater().assignFolder(ops, mTarget, mBatch, true, true);
            dismiss();
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }

}
