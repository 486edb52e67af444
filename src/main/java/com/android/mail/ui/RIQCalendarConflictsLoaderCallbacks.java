/*
 * Connects a LoaderManager to a RIQCalendarConflictsLoader and keeps its latest result for
 * observers. onCreateLoader sets the loading flag and builds the loader from the "messageList"
 * list in the args. onLoadFinished stores the invite conflict map and result status, clears the
 * flag and notifies registered DataSetObservers, which then read the getters.
 */
package com.android.mail.ui;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.Bundle;

import androidx.collection.LongSparseArray;

import com.android.emailcommon.dto.EventConflictDTO;
import com.android.mail.RIQCalendarConflictsLoader;

import java.util.ArrayList;
import java.util.List;

public class RIQCalendarConflictsLoaderCallbacks
        implements LoaderManager.LoaderCallbacks<RIQCalendarConflictsLoader.Result> {

    /**
     * Starts true, so isLoading reports loading even before any loader has been created.
     */
    private boolean mIsLoading = true;
    private DataSetObservable mObservable = new DataSetObservable();
    private LongSparseArray<List<EventConflictDTO>> mInviteConflictsMap;
    private int mResultStatus = 0;
    private Context mContext;

    public RIQCalendarConflictsLoaderCallbacks(Context context) {
        mContext = context;
    }

    @Override
    public Loader<RIQCalendarConflictsLoader.Result> onCreateLoader(int id, Bundle args) {
        mIsLoading = true;
        // The args bundle must not be null; a missing "messageList" entry reaches the loader as
        // null.
        ArrayList itemsList = args.getParcelableArrayList("messageList");
        return new RIQCalendarConflictsLoader(mContext, itemsList);
    }

    @Override
    public void onLoadFinished(Loader<RIQCalendarConflictsLoader.Result> loader,
            RIQCalendarConflictsLoader.Result data) {
        // A null result is ignored: the flag stays set, earlier conflicts and status are kept, and
        // observers are not notified.
        if (data != null) {
            mIsLoading = false;
            mInviteConflictsMap = data.mInviteConflictsMap;
            mResultStatus = data.mResultStatus;
            mObservable.notifyChanged();
        }
    }

    public void registerObserver(DataSetObserver observer) {
        mObservable.registerObserver(observer);
    }

    public void unregisterObserver(DataSetObserver observer) {
        mObservable.unregisterObserver(observer);
    }

    @Override
    public void onLoaderReset(Loader<RIQCalendarConflictsLoader.Result> loader) {
    }

    public boolean isLoading() {
        return mIsLoading;
    }

    public LongSparseArray<List<EventConflictDTO>> getInviteConflictsMap() {
        return mInviteConflictsMap;
    }

    public int getResultStatus() {
        return mResultStatus;
    }

}
