/*
 * Supplies a loader with a sender list and holds the resulting map of sender address to image URL,
 * notifying registered DataSetObservers when a new map arrives. setSenders must be called before
 * the loader is created, since onCreateLoader passes the current list to the loader.
 */
package com.android.mail.ui;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.Bundle;

import com.calvovik.android.data.loader.ContactIQImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactIQLoaderCallbacks implements LoaderManager.LoaderCallbacks<Map<String, String>> {
    private DataSetObservable mObservable = new DataSetObservable();
    private List<String> mSenders;
    private Map<String, String> mContactIQImageSource;
    private Context mContext;
    /**
     * Mirrors the observable's registrations, because DataSetObservable throws when an observer is
     * registered twice or unregistered while absent.
     */
    private List<DataSetObserver> mObservers;

    public ContactIQLoaderCallbacks(Context context) {
        this.mContext = context;
        mContactIQImageSource = new HashMap<>();
        mObservers = new ArrayList<>();
    }

    public void setSenders(List<String> senders) {
        mSenders = senders;
    }

    @Override
    public Loader<Map<String, String>> onCreateLoader(int i, Bundle bundle) {
        return new ContactIQImageLoader(mContext, mSenders);
    }

    @Override
    public void onLoadFinished(Loader<Map<String, String>> loader, Map<String, String> imageSource) {
        // A null result keeps the previous map and sends no notification.
        if (imageSource != null) {
            mContactIQImageSource = imageSource;
            mObservable.notifyChanged();
        }
    }

    @Override
    public void onLoaderReset(Loader<Map<String, String>> loader) {

    }

    public void registerObserver(DataSetObserver observer) {
        if (!mObservers.contains(observer)) {
            mObservable.registerObserver(observer);
            mObservers.add(observer);
        }
    }

    public void unregisterObserver(DataSetObserver observer) {
        if (mObservers.contains(observer)) {
            mObservable.unregisterObserver(observer);
            mObservers.remove(observer);
        }
    }

    /**
     * Returns null for a sender with no entry, including before any load has finished.
     */
    public String getContactIQImageUrl(String senderAddress) {
        return mContactIQImageSource.get(senderAddress);
    }
}
