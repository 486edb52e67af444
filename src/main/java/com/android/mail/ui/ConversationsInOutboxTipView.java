/*
 * A tip shown in any folder except the outbox while unsent mail waits there. bind supplies the
 * account and the folder selector; bindFragment then starts a loader over the account's folder
 * list, and each load result finds the outbox and its total count. shouldShow combines that count
 * with the current folder. A tap on the text switches to the outbox and dismisses the tip for this
 * screen only.
 */
package com.android.mail.ui;

import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.util.AttributeSet;

import com.android.mail.providers.Account;
import com.android.mail.providers.Folder;
import com.android.mail.providers.UIProvider;
import com.calvovik.android.R;

/**
 * Tells the user that mail waits unsent in the outbox; a tap opens the outbox.
 */
public class ConversationsInOutboxTipView extends ConversationTipView
        implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Loader id of this tip within the loader manager it is given.
     */
    private static final int LOADER_FOLDER_LIST = 10;

    private Account mAccount;
    private FolderSelector mFolderSelector;
    private Folder mOutbox;
    private int mOutboxCount;

    public ConversationsInOutboxTipView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void bind(Account account, FolderSelector folderSelector) {
        mAccount = account;
        mFolderSelector = folderSelector;
    }

    @Override
    public void bindFragment(LoaderManager loaderManager, Bundle savedInstanceState) {
        // bind must run first: without an account or a folder list URI no loader starts, and the
        // tip never shows.
        if (mAccount != null && mAccount.folderListUri != null) {
            loaderManager.initLoader(LOADER_FOLDER_LIST, null, this);
        }
    }

    @Override
    protected boolean shouldShow() {
        // Not in the outbox itself.
        final boolean show = mOutbox != null && mOutboxCount > 0 && mFolder != null
                && !mFolder.isType(UIProvider.FolderType.OUTBOX);
        if (show) {
            // Example: with 3 conversations in the outbox, the text is the unsent-messages string
            // formatted with "3".
            mText.setText(getResources().getString(R.string.unsent_messages_in_outbox,
                    String.valueOf(mOutboxCount)));
        }
        return show;
    }

    @Override
    protected boolean isDismissalPersistent() {
        return false;
    }

    @Override
    protected void onTextClicked() {
        if (mFolderSelector != null && mOutbox != null) {
            // Switches to the outbox first and then hides the tip; the dismissal is not stored.
            mFolderSelector.onFolderSelected(mOutbox);
        }
        dismiss();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(getContext(), mAccount.folderListUri,
                UIProvider.FOLDERS_PROJECTION, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Reset before scanning, so an outbox that has gone or emptied no longer shows the tip.
        mOutbox = null;
        mOutboxCount = 0;
        if (data != null && data.moveToFirst()) {
            do {
                final Folder folder = new Folder(data);
                if (folder.isType(UIProvider.FolderType.OUTBOX)) {
                    mOutbox = folder;
                    mOutboxCount = folder.totalCount;
                    // Only the first outbox row counts.
                    break;
                }
            } while (data.moveToNext());
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // With the data gone, the tip hides.
        mOutbox = null;
        mOutboxCount = 0;
    }
}
