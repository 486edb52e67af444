/*
 * Fetches contact info for a set of senders on a background thread and returns it as an immutable
 * map from String to RIQContactInfo, built by RIQContactInfoRepository. The localOnly flag is
 * passed straight to the repository.
 */
package com.android.mail;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.android.common.repository.RIQContactInfoRepository;
import com.google.common.collect.ImmutableMap;

import java.util.Set;

public class RIQSenderInfoLoader extends AsyncTaskLoader<ImmutableMap<String, RIQContactInfo>> {

    /**
     * Each loader builds its own repository instance.
     */
    private RIQContactInfoRepository mRepository = RIQContactInfoRepository.newInstance();

    private final Set<String> mSenders;
    private final boolean mLocalOnly;

    public RIQSenderInfoLoader(Context context, Set<String> senders, boolean localOnly) {
        super(context);
        mSenders = senders;
        mLocalOnly = localOnly;
    }

    @Override
    protected void onStartLoading() {
        // Every start forces a new fetch, and nothing from an earlier load is reused.
        forceLoad();
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public ImmutableMap<String, RIQContactInfo> loadInBackground() {
        return mRepository.fetchContactInfoSynchronous(
                getContext().getContentResolver(), mSenders, getContext(), mLocalOnly);
    }
}
