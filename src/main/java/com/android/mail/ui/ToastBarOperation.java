/*
 * Describes a conversation action for the snackbar. It keeps only the menu id and the type.
 * getDescription maps the menu id to a string resource.
 */
package com.android.mail.ui;

import android.content.Context;

import com.android.mail.providers.Folder;
import com.calvovik.android.R;

/**
 * An action on conversations that the snackbar describes and offers to undo.
 */
public class ToastBarOperation {
    /**
     * The value getType returns when the snackbar should offer undo.
     */
    public static final int UNDO = 0;

    private final int mAction;
    private final int mType;

    /**
     * @param count how many conversations the action touched
     * @param menuId the id of the action (R.id.archive, R.id.delete, ...)
     * @param type UNDO, or another kind the snackbar offers no undo for
     * @param batch whether it ran on the selected set
     * @param operationFolder the folder the action ran in
     */
    public ToastBarOperation(int count, int menuId, int type, boolean batch,
            Folder operationFolder) {
        mAction = menuId;
        mType = type;
    }

    public int getType() {
        return mType;
    }

    /** The snackbar text for the action. */
    public String getDescription(Context context) {
        final int resId;
        // Several discard actions share the "deleted" text.
        if (mAction == R.id.delete || mAction == R.id.discard_outbox
                || mAction == R.id.discard_drafts) {
            resId = R.string.deleted;
        } else if (mAction == R.id.remove_folder) {
            resId = R.string.folder_removed;
        } else if (mAction == R.id.move_to || mAction == R.id.move_to_inbox) {
            resId = R.string.conversation_folder_moved;
        } else if (mAction == R.id.snooze) {
            resId = R.string.snoozed;
        } else {
            resId = R.string.archived;
        }
        return context.getString(resId);
    }
}
