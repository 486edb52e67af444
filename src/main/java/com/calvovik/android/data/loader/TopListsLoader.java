/*
 * Fetches the top entity lists of an organisation through NetworkUtil.getTopLists with a freshly
 * requested auth token. It forces a new load on every start and keeps no cached result.
 */
package com.calvovik.android.data.loader;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.calvovik.android.data.network.NetworkUtil;
import com.calvovik.dto.client.EntityListDTO;

import java.util.List;

public class TopListsLoader extends AsyncTaskLoader<List<EntityListDTO>> {
    private String mOrgId;

    public TopListsLoader(final Context context, final String orgId) {
        super(context);
        mOrgId = orgId;
    }

    @Override
    public List<EntityListDTO> loadInBackground() {
        final String iqAuthToken = NetworkUtil.authTokenRequested();
        // The org id is passed through without checks.
        return NetworkUtil.getTopLists(iqAuthToken, mOrgId, getContext());
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }
}
