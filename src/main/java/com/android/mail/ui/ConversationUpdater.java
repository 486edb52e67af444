/*
 * The operations the list and menus use to change conversations. delete takes a DestructiveAction
 * and runs it after removing the conversations. Actions that need a confirmation dialog are
 * prepared with makeDialogListener and then fetched with getListener, in that order. Observers
 * registered here hear of changes to the conversation list.
 */
package com.android.mail.ui;

import android.content.DialogInterface;
import android.database.DataSetObserver;

import com.android.mail.browse.UndoCallback;
import com.android.mail.providers.Conversation;
import com.android.mail.providers.Folder;

import java.util.Collection;

/**
 * Changes conversations: their flags, their folders, or removes them from the list.
 */
public interface ConversationUpdater {
    /** Sets a boolean column (for example "starred") on each conversation. */
    void updateConversation(Collection<Conversation> target, String columnName, boolean value);

    void markConversationsRead(Collection<Conversation> targets, boolean read, boolean viewed);

    /**
     * Removes the conversations from the list and then runs the action.
     * @param actionId the id of the action, for the undo bar
     */
    void delete(int actionId, Collection<Conversation> target, DestructiveAction action,
            boolean isBatch, boolean showProgress);

    /** Adds or removes folders of the conversations, as the operations say. */
    void assignFolder(Collection<FolderOperation> folderOps, Collection<Conversation> target,
            boolean batch, boolean showUndo, boolean isMoveTo);

    /** The action that carries out actionId on the selected set. */
    DestructiveAction getBatchAction(int action, UndoCallback undoCallback);

    /** The action that removes the folder from the conversations. */
    DestructiveAction getDeferredRemoveFolder(Collection<Conversation> target, Folder toRemove,
            boolean isDestructive, boolean isBatch, boolean showUndo, UndoCallback undoCallback);

    /** Prepares the action the confirmation dialog carries out when the user agrees. */
    void makeDialogListener(int action, boolean isBatch, UndoCallback undoCallback);

    /** The listener {@link #makeDialogListener} prepared, for the dialog's buttons. */
    DialogInterface.OnClickListener getListener();

    void refreshConversationList();

    void registerConversationListObserver(DataSetObserver observer);

    void unregisterConversationListObserver(DataSetObserver observer);
}
