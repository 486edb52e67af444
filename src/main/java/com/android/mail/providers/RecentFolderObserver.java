/*
 * Subclasses receive onChanged calls from a RecentFolderController. initialize registers with the
 * controller and returns its current list, and unregisterAndDestroy detaches again, so initialize
 * must come first.
 */
package com.android.mail.providers;

import android.database.DataSetObserver;

import com.android.mail.ui.RecentFolderController;
import com.android.mail.ui.RecentFolderList;

/** Told each time the controller's recent folders change. */
public abstract class RecentFolderObserver extends DataSetObserver {
    private RecentFolderController mController;

    /** Starts observing; returns the recent folders now known. */
    public RecentFolderList initialize(RecentFolderController controller) {
        if (controller == null) {
            throw new IllegalArgumentException("RecentFolderObserver initialized with null controller");
        }
        mController = controller;
        mController.registerRecentFolderObserver(this);
        return mController.getRecentFolders();
    }

    @Override
    public abstract void onChanged();

    public void unregisterAndDestroy() {
        // A second call, or a call before initialize, does nothing, because the reference is
        // cleared after unregistering.
        if (mController != null) {
            mController.unregisterRecentFolderObserver(this);
            mController = null;
        }
    }
}
