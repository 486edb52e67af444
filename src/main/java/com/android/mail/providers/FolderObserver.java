package com.android.mail.providers;

import android.database.DataSetObserver;

import com.android.mail.ui.FolderController;

/** Told of the current folder each time the controller changes it. */
public abstract class FolderObserver extends DataSetObserver {
    private FolderController mController;

    /** Starts observing; returns the current folder (possibly null). */
    public Folder initialize(FolderController controller) {
        if (controller == null) {
            throw new IllegalArgumentException("FolderObserver initialized with null controller");
        }
        mController = controller;
        mController.registerFolderObserver(this);
        return mController.getFolder();
    }

    @Override
    public final void onChanged() {
        if (mController != null) {
            onChanged(mController.getFolder());
        }
    }

    public abstract void onChanged(Folder newFolder);

    public void unregisterAndDestroy() {
        if (mController != null) {
            mController.unregisterFolderObserver(this);
            mController = null;
        }
    }
}
