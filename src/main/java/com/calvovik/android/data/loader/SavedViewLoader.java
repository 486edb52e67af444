/*
 * Loads one page of members of a saved view of an entity list. It requests an auth token, then
 * calls EntityListsNetworkUtil with the list id, view name, query id and paging values. Each start
 * forces a new request, and nothing is cached.
 */
package com.calvovik.android.data.loader;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.calvovik.android.data.network.EntityListsNetworkUtil;
import com.calvovik.android.data.network.NetworkUtil;
import com.calvovik.dto.client.GridMembersDTO;

public class SavedViewLoader extends AsyncTaskLoader<GridMembersDTO> {
    private final String mListId;
    private final String mSavedViewName;
    private final String mQueryId;
    private final int mLimit;
    private final int mOffset;

    /**
     * In this signature offset comes before limit, and both are passed through unchanged to the
     * network call.
     */
    public SavedViewLoader(final Context context, final String listId, final String savedViewName,
                           final String queryId, final int offset, final int limit) {
        super(context);
        mListId = listId;
        mSavedViewName = savedViewName;
        mOffset = offset;
        mQueryId = queryId;
        mLimit = limit;
    }

    @Override
    public GridMembersDTO loadInBackground() {
        // The token is requested on each load, on the worker thread, before the paged call.
        String iqAuthToken = NetworkUtil.authTokenRequested();

        return EntityListsNetworkUtil.getPagedSavedViewEntityListMembers(iqAuthToken, mListId, mSavedViewName,
                mQueryId, mOffset, mLimit, getContext());
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }
}
