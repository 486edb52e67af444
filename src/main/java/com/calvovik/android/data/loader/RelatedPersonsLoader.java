/*
 * Fetches related persons, grouped in a map keyed by string, for a collection of person ids, using
 * the auth token from NetworkUtil. The map is cached: a start delivers it again and reset clears
 * it. A null from the network is replaced by an empty map, so the cache is filled even after a
 * failed fetch.
 */
package com.calvovik.android.data.loader;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.calvovik.android.data.network.NetworkUtil;
import com.calvovik.dto.client.PersonDTO;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

public class RelatedPersonsLoader extends AsyncTaskLoader<Map<String, Set<PersonDTO>>> {
    /**
     * Null means no result yet or a reset. After any completed load it is non-null.
     */
    private Map<String, Set<PersonDTO>> mRelatedPersonsMap;
    private Collection<String> mPersonIds;

    public RelatedPersonsLoader(Context context, Collection<String> personIds) {
        super(context);
        mPersonIds = personIds;
    }

    @Override
    public Map<String, Set<PersonDTO>> loadInBackground() {
        String authToken = NetworkUtil.authTokenRequested();
        mRelatedPersonsMap = NetworkUtil.fetchRelatedPersonsMap(authToken, mPersonIds, getContext());
        if (mRelatedPersonsMap == null) {
            // The empty map is immutable. Because it is cached, later starts deliver this empty
            // result again instead of retrying, until the loader is reset.
            mRelatedPersonsMap = Collections.emptyMap();
        }
        return mRelatedPersonsMap;
    }

    @Override
    protected void onStartLoading() {
        if (mRelatedPersonsMap != null) {
            // If we currently have a result available, deliver it
            // immediately.
            deliverResult(mRelatedPersonsMap);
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
        // Dropping the cached map makes the next start fetch again.
        mRelatedPersonsMap = null;
    }
}
