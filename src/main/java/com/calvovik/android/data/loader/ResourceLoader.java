/*
 * Fetches a single resource string for a list member, identified by list id, member id, resource
 * id and timestamp. The result is cached in mResource and delivered again on start. A null result
 * is stored as null, so the next start tries the load again. Reset cancels any running load and
 * clears the cache.
 */
package com.calvovik.android.data.loader;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.calvovik.android.data.network.EntityListsNetworkUtil;
import com.calvovik.android.data.network.NetworkUtil;

public class ResourceLoader extends AsyncTaskLoader<String> {
    /**
     * Null means not loaded yet, reset, or a fetch that returned null. All of these lead to a new
     * load on the next start.
     */
    private String mResource;
    private String mListId;
    private String mMemberId;
    private String mResourceId;
    private long mTimestamp;

    public ResourceLoader(Context context, String listId, String memberId, String resourceId,
                          long timestamp) {
        super(context);
        mListId = listId;
        mMemberId = memberId;
        mResourceId = resourceId;
        mTimestamp = timestamp;
    }

    @Override
    public String loadInBackground() {
        // A token is requested on the background thread for each load instead of being stored in
        // the loader.
        mResource = EntityListsNetworkUtil.getResource(NetworkUtil.authTokenRequested(), mListId,
                mMemberId, mResourceId, mTimestamp, getContext());
        return mResource;
    }

    @Override
    protected void onStartLoading() {
        if (mResource != null) {
            // If we currently have a result available, deliver it
            // immediately.
            deliverResult(mResource);
        } else {
            // Otherwise, force an asynchronous load.
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();

        // Ensure the loader is stopped
        onStopLoading();
        mResource = null;
    }
}
