/*
 * Base fragment for folder pickers. getInstance packs the account, target conversations, batch
 * flag and current folder into the fragment's arguments, and onCreate reads them back, so they
 * survive the fragment being recreated. A subclass fills mAdapter, may set mTitleId and
 * mHasPositiveButton before the dialog is built, and handles taps in onListItemClick.
 * getConversationUpdater reaches the host's updater to carry out the change.
 */
package com.android.mail.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.AdapterView;

import androidx.appcompat.app.AlertDialog;

import com.android.mail.providers.Account;
import com.android.mail.providers.Conversation;
import com.android.mail.providers.Folder;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A dialog listing folders to move or add conversations to. The subclass fills the list and
 * acts on a tap.
 */
public abstract class FolderSelectionDialog extends DialogFragment
        implements DialogInterface.OnClickListener {
    private static final String ARG_ACCOUNT = "account";
    private static final String ARG_TARGET = "target";
    private static final String ARG_BATCH = "batch";
    private static final String ARG_CURRENT_FOLDER = "currentFolder";

    protected final SeparatedFolderListAdapter mAdapter = new SeparatedFolderListAdapter();
    protected Account mAccount;
    protected Collection<Conversation> mTarget;
    protected boolean mBatch;
    protected Folder mCurrentFolder;
    protected int mTitleId;
    /**
     * When false, only the cancel button is offered.
     */
    protected boolean mHasPositiveButton = true;

    /**
     * The dialog for the move, or null when the move is not a "move to": only single-folder
     * moves are offered.
     */
    public static FolderSelectionDialog getInstance(Account account,
            Collection<Conversation> target, boolean isBatch, Folder currentFolder,
            boolean isMoveTo) {
        // Returns null both for requests that are not move-to and for a null account, so callers
        // must check before showing.
        if (!isMoveTo || account == null) {
            return null;
        }
        final FolderSelectionDialog dialog = new SingleFolderSelectionDialog();
        final Bundle args = new Bundle(4);
        args.putParcelable(ARG_ACCOUNT, account);
        // The arguments need an ArrayList, so any collection is copied into one.
        args.putParcelableArrayList(ARG_TARGET, new ArrayList<Conversation>(target));
        args.putBoolean(ARG_BATCH, isBatch);
        args.putParcelable(ARG_CURRENT_FOLDER, currentFolder);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        mAccount = args.getParcelable(ARG_ACCOUNT);
        final ArrayList<Conversation> target = args.getParcelableArrayList(ARG_TARGET);
        mTarget = target;
        mBatch = args.getBoolean(ARG_BATCH);
        mCurrentFolder = args.getParcelable(ARG_CURRENT_FOLDER);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // setAdapter gets no listener, so a tap does not go through the dialog's own item
        // handling.
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(mTitleId)
                .setNegativeButton(android.R.string.cancel, this)
                .setAdapter(mAdapter, null);
        if (mHasPositiveButton) {
            builder.setPositiveButton(android.R.string.ok, this);
        }
        final AlertDialog dialog = builder.create();
        // The dialog's list view exists once it is shown, so the item listener is attached then.
        // Each tap goes to onListItemClick, and the dialog stays open unless the subclass closes
        // it.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, android.view.View view,
                            int position, long id) {
                        onListItemClick(position);
                    }
                });
            }
        });
        return dialog;
    }

    protected ConversationUpdater getConversationUpdater() {
        final Activity activity = getActivity();
        // Null when the fragment is detached or the host does not implement ControllableActivity;
        // callers must handle null.
        if (!(activity instanceof ControllableActivity)) {
            return null;
        }
        return ((ControllableActivity) activity).getConversationUpdater();
    }

    /** A row of the list was tapped. */
    protected abstract void onListItemClick(int position);
}
