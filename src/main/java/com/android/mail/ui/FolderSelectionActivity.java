/*
 * Picker for launcher shortcuts. onCreate reads the account from the intent and starts a loader
 * over its folder list. Each load rebuilds the list of folder names shown in the list view, kept
 * in the same order as the Folder objects. Picking a row returns a shortcut intent for that folder
 * as the activity's result and finishes.
 */
package com.android.mail.ui;

import android.app.ListActivity;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.android.mail.providers.Account;
import com.android.mail.providers.Folder;
import com.android.mail.providers.UIProvider;
import com.calvovik.android.R;
import com.calvovik.android.crm.MainActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the folders of the account in "account-shortcut" and hands back a home-screen shortcut
 * that opens the folder picked.
 */
public class FolderSelectionActivity extends ListActivity
        implements LoaderManager.LoaderCallbacks<Cursor> {
    private Account mAccount;
    /**
     * Parallel to the adapter's names: list position n is entry n of mFolders.
     */
    private final List<Folder> mFolders = new ArrayList<Folder>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAccount = getIntent().getParcelableExtra("account-shortcut");
        if (mAccount == null) {
            setResult(RESULT_CANCELED);
            // Returns before starting the loader, which would read the folder list URI of the
            // missing account.
            finish();
            return;
        }
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(this, mAccount.folderListUri, UIProvider.FOLDERS_PROJECTION,
                null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Each load replaces the whole list, so a changed folder list shows without duplicates.
        mFolders.clear();
        final List<String> names = new ArrayList<String>();
        if (data != null && data.moveToFirst()) {
            do {
                final Folder folder = new Folder(data);
                mFolders.add(folder);
                names.add(folder.name);
            } while (data.moveToNext());
        }
        // A new adapter for each load keeps the names in step with mFolders.
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mFolders.clear();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        final Folder folder = mFolders.get(position);
        setResult(RESULT_OK, createShortcutIntent(folder));
        finish();
    }

    /** The launcher's shortcut: opens the main screen on the folder. */
    private Intent createShortcutIntent(Folder folder) {
        // The shortcut views the folder's full URI in the main activity, with the account URI
        // passed as a string extra.
        final Intent open = new Intent(Intent.ACTION_VIEW, folder.folderUri.fullUri);
        open.setClass(this, MainActivity.class);
        open.putExtra(MainActivity.EXTRA_ACCOUNT_URI, mAccount.uri.toString());
        // New task because the launcher starts it; clear top removes any screens above an already
        // open main activity.
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        final Intent shortcut = new Intent();
        // These extras are the fields a launcher reads from a shortcut result: the intent to run,
        // the label and the icon.
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, open);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, folder.name);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                Intent.ShortcutIconResource.fromContext(this, R.drawable.ic_launcher));
        return shortcut;
    }
}
