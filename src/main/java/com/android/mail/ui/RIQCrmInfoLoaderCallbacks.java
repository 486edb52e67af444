/*
 * Runs a loader that fetches a record count for a set of sender addresses and reports the result
 * to observers. Callers set the senders before starting the loader through a LoaderManager.
 * onCreateLoader marks the load as running, and onLoadFinished stores the count and notifies the
 * registered DataSetObservers.
 */
package com.android.mail.ui;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.Bundle;

import com.android.mail.RIQCrmInfoLoader;

import java.util.Set;

public class RIQCrmInfoLoaderCallbacks implements LoaderManager.LoaderCallbacks<RIQCrmInfoLoader.Result> {
    private Context mContext;

    private boolean mIsLoading;

    protected int mRecordCount;

    private final String mOwnEmail;

    private DataSetObservable mObservable = new DataSetObservable();

    protected Set<String> mSenders;

    public RIQCrmInfoLoaderCallbacks(Context context, String ownEmail) {
        mContext = context;
        mOwnEmail = ownEmail;
    }

    @Override
    public Loader<RIQCrmInfoLoader.Result> onCreateLoader(int i, Bundle bundle) {
        // Set before the loader exists, so isLoading reports true at once; only a non-null result
        // clears it.
        mIsLoading = true;
        // The senders are read when the loader is created, so setSenders must be called before the
        // loader starts.
        return new RIQCrmInfoLoader(getContext(), getSenders(), mOwnEmail);
    }

    public Set<String> getSenders() {
        return mSenders;
    }

    public int getRecordCount() {
        return mRecordCount;
    }

    public boolean isLoading() {
        return mIsLoading;
    }

    /**
     * Only the address set is kept; the account argument is not stored.
     */
    public void setSenders(String account, Set<String> addresses) {
        mSenders = addresses;
    }

    @Override
    public void onLoadFinished(Loader<RIQCrmInfoLoader.Result> resultLoader,
                               RIQCrmInfoLoader.Result result) {
                // A null result leaves the loading flag set and the old count in place, and
                // notifies no observers.
                if (result != null) {
                    mIsLoading = false;
                    mRecordCount = result.mRecordCount;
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
    public void onLoaderReset(Loader<RIQCrmInfoLoader.Result> resultLoader) {
                // do nothing
            }

    protected Context getContext() {
        return mContext;
    }
}
