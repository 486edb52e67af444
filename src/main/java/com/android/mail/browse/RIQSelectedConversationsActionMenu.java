/*
 * Drives a contextual action mode whose title tracks how many conversations are selected, and
 * tears the selection down when the mode ends. activate starts the mode only while the set is in
 * selection mode; onCreateActionMode then registers this object as an observer of the set and
 * keeps the mode. Each set change rewrites the title with the count, so selecting three
 * conversations shows "3". Either an emptied set or an action mode closed while still activated
 * leads to destroy, which exits the mode, unregisters, clears the selection and refreshes the
 * list.
 */
package com.android.mail.browse;

import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.view.ActionMode;

import com.android.mail.ui.ControllableActivity;
import com.android.mail.ui.ConversationListCallbacks;
import com.android.mail.ui.ConversationSelectionSet;
import com.android.mail.ui.ConversationSetObserver;
import com.android.mail.ui.ConversationUpdater;
import com.android.mail.utils.LogTag;
import com.android.mail.utils.LogUtils;

public class RIQSelectedConversationsActionMenu implements ActionMode.Callback,
        ConversationSetObserver {

    private static final String LOG_TAG = LogTag.getLogTag();

    private final ControllableActivity mActivity;
    protected final ConversationSelectionSet mSelectionSet;
    private boolean mActivated = false;
    private final ConversationListCallbacks mListController;
    private ActionMode mActionMode;
    private final ConversationUpdater mUpdater;

    public RIQSelectedConversationsActionMenu(final ControllableActivity activity,
            ConversationSelectionSet set) {
        mActivity = activity;
        mListController = activity.getListHandler();
        mSelectionSet = set;
        mUpdater = activity.getConversationUpdater();
    }

    /** Clear the selected conversations. */
    private void clearSelection() {
        mSelectionSet.clear();
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mSelectionSet.addObserver(this);
        mActionMode = mode;
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        mode.setTitle(String.valueOf(mSelectionSet.size()));
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        mActionMode = null;
        // mActivated is still true only when the mode was closed without going through deactivate,
        // so the selection still has to be torn down here.
        if (mActivated) {
            destroy();
        }
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // No menu items are handled here, so every item click is reported as not consumed.
        return false;
    }

    @Override
    public void onSetEmpty() {
        LogUtils.d(LOG_TAG, "onSetEmpty called.");
        destroy();
    }

    @Override
    public void onSetPopulated(ConversationSelectionSet set) {
    }

    @Override
    public void onSetChanged(ConversationSelectionSet set) {
        // The title is only updated while the action mode is running; after onDestroyActionMode
        // has cleared mActionMode there is no title to update.
        if (mActionMode != null) {
            mActionMode.setTitle(String.valueOf(set.size()));
        }
    }

    public void activate() {
        if (!mSelectionSet.isInSelectionMode()) {
            return;
        }

        mListController.onCabModeEntered();
        mActivated = true;

        // Start an action mode only if none is running yet.
        if (mActionMode == null) {
            mActivity.startSupportActionMode(this);
        }
    }

    public void deactivate() {
        mListController.onCabModeExited();
        if (null != mActionMode) {
            // Cleared before finish, which triggers onDestroyActionMode, so that callback does not
            // run destroy a second time.
            mActivated = false;
            mActionMode.finish();
        }
    }

    private void destroy() {
        deactivate();
        // Unregistering before clearing means any notification caused by the clear no longer
        // reaches this object.
        mSelectionSet.removeObserver(this);
        clearSelection();
        // Refresh the conversation list once the selection has been cleared.
        mUpdater.refreshConversationList();
    }
}
