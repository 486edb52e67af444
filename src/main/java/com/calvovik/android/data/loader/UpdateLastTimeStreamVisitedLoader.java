package com.calvovik.android.data.loader;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.calvovik.android.data.network.EntityListsNetworkUtil;
import com.calvovik.android.data.network.NetworkUtil;

/**
 * Records when a stream was last visited, for either a list or a list member.
 */
public class UpdateLastTimeStreamVisitedLoader extends AsyncTaskLoader<Boolean> {
    private final String mMemberId;
    private final String mListId;
    private final int mItemType;
    private final long mLastTimeStreamVisited;

    public UpdateLastTimeStreamVisitedLoader(final Context context, final int itemType,
                                             final String listId, final String memberId,
                                             final long lastTimeStreamVisited) {
        super(context);
        // Only item types 1 (list) and 2 (list member) are supported; anything else becomes 0
        mItemType = itemType == 1 ||
                itemType == 2 ?
                itemType : 0;
        mListId = listId;
        mMemberId = memberId;
        mLastTimeStreamVisited = lastTimeStreamVisited;
    }

    @Override
    public Boolean loadInBackground() {
        final String iqAuthToken = NetworkUtil.authTokenRequested();
        // An item type of 0, meaning an unsupported value, makes no request and returns false.
        switch(mItemType) {
            case 1:
                // Updates the last visited time for both the list and the list member
                return EntityListsNetworkUtil.updateListAndMemberLastTimeStreamVisited(iqAuthToken, mListId, mMemberId, mLastTimeStreamVisited, getContext());
            case 2:
                // Updates only the member's visit time.
                return EntityListsNetworkUtil.updateMemberLastTimeStreamVisited(iqAuthToken, mListId, mMemberId, mLastTimeStreamVisited, getContext());
        }
        return false;
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    @Override
    protected void onReset() {
        // Nothing is cached here, so a reset only cancels any running load.
        super.onReset();

        // Ensure the loader is stopped
        onStopLoading();
    }
}
