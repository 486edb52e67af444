/*
 * Loads the persons in scope of an entity list for a user picker, sorted in the DTO's natural
 * order. The list is kept in userPicker, so later starts redeliver it instead of fetching again
 * until onReset clears it.
 */
package com.calvovik.android.data.loader;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.calvovik.android.data.network.EntityListsNetworkUtil;
import com.calvovik.android.data.network.NetworkUtil;
import com.calvovik.dto.client.UserPickerViewDTO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UserPickerLoader extends AsyncTaskLoader<List<UserPickerViewDTO>> {
    private String mListId;
    private List<UserPickerViewDTO> userPicker;

    public UserPickerLoader(final Context context, final String listId) {
        super(context);
        mListId = listId;
    }

    @Override
    public List<UserPickerViewDTO> loadInBackground() {
        final String iqAuthToken = NetworkUtil.authTokenRequested();

        userPicker = EntityListsNetworkUtil.getEntityListScopedPersons(iqAuthToken, mListId, getContext());
        // A null response becomes an empty list, so sorting and caching never see null, and an
        // empty result is cached rather than fetched again.
        if (userPicker == null) {
            userPicker = new ArrayList<>();
        }
        // The sort happens in place and relies on UserPickerViewDTO being Comparable; the list
        // that is cached and delivered is the sorted one.
        Collections.sort(userPicker);
        return userPicker;
    }

    @Override
    protected void onStartLoading() {
        if (userPicker != null) {
            deliverResult(userPicker);
        } else {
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
        userPicker = null;
    }
}
