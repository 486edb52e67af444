/*
 * Holds sender contact info loaded by RIQSenderInfoLoader and serves it through ContactInfoSource.
 * Callers set the senders with setSenders before the loader is created, because onCreateLoader
 * hands the current sender set to the loader along with the "local_only" flag from the args.
 * onLoadFinished stores the returned email-to-contact map and notifies observers, after which
 * getContactInfo and hasCrmData read from it.
 */
package com.android.mail.ui;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.mail.ContactInfoSource;
import com.android.mail.RIQContactInfo;
import com.android.mail.RIQSenderInfoLoader;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class RIQContactLoaderCallbacks implements ContactInfoSource,
        LoaderManager.LoaderCallbacks<ImmutableMap<String, RIQContactInfo>> {

    private Context mContext;
    /**
     * Stays empty until setSenders supplies a non-null set, so a loader created first looks up no
     * senders.
     */
    private Set<String> mSenders = Collections.emptySet();
    private ImmutableMap<String, RIQContactInfo> mContactInfoMap;
    private DataSetObservable mObservable = new DataSetObservable();
    private String mFromSender;
    /**
     * Mirrors the observable's registrations so duplicate registers and unknown unregisters are
     * skipped, since DataSetObservable throws on both.
     */
    private List<DataSetObserver> mObservers;
    private boolean mIsLoading;

    public RIQContactLoaderCallbacks(Context context) {
        mContext = context;
        mObservers = new ArrayList<DataSetObserver>();
    }

    @Override
    public Loader<ImmutableMap<String, RIQContactInfo>> onCreateLoader(int id, Bundle args) {
        mIsLoading = true;
        // Defaults to false when the key is absent; args must not be null.
        final boolean localOnly = args.getBoolean("local_only", false);
        return new RIQSenderInfoLoader(getContext(), getSenders(), localOnly);
    }

    public Set<String> getSenders() {
        return mSenders;
    }

    public String getFromSender() {
        return mFromSender;
    }

    /**
     * True once any loaded contact has a non-empty CRM id; false before a load or when every id is
     * empty.
     */
    public boolean hasCrmData() {
        if (mContactInfoMap != null) {
            Collection<RIQContactInfo> contactInfos = mContactInfoMap.values();
            for (RIQContactInfo contactInfo : contactInfos) {
                if (!TextUtils.isEmpty(contactInfo.getCrmId())) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isLoading() {
        return mIsLoading;
    }

    public void setSenders(String fromSender, Set<String> senders) {
        mFromSender = fromSender;
        // A null set keeps the previous senders, while the from-sender is still replaced.
        if (senders != null) {
            mSenders = senders;
        }
    }

    @Override
    public void onLoadFinished(Loader<ImmutableMap<String, RIQContactInfo>> loader,
            ImmutableMap<String, RIQContactInfo> data) {
        // Null results are ignored, leaving the loading flag and the earlier map untouched.
        if(data!=null) {
            mIsLoading = false;
            mContactInfoMap = data;
            mObservable.notifyChanged();
        }
    }

    @Override
    public RIQContactInfo getContactInfo(String email) {
        // Null until the first non-null load, so every lookup returns null before then.
        if (mContactInfoMap == null) {
            return null;
        } else {
            return mContactInfoMap.get(email);
        }
    }

    @Override
    public void registerObserver(DataSetObserver observer) {
        synchronized (this) {
            if (!mObservers.contains(observer)) {
                mObservable.registerObserver(observer);
                mObservers.add(observer);
            }
        }
    }

    @Override
    public void unregisterObserver(DataSetObserver observer) {
        synchronized (this) {
            if (mObservers.contains(observer)) {
                mObservable.unregisterObserver(observer);
                mObservers.remove(observer);
            }
        }
    }

    protected Context getContext() {
        return mContext;
    }

    @Override
    public void onLoaderReset(Loader<ImmutableMap<String, RIQContactInfo>> loader) {
    }

}
