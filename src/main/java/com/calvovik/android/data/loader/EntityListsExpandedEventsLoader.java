/*
 * Loader that fetches the expanded event list for one event stub through the entity-lists network
 * utility, using a freshly requested auth token, and reloads on every start.
 */
package com.calvovik.android.data.loader;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.calvovik.android.data.network.EntityListsNetworkUtil;
import com.calvovik.android.data.network.NetworkUtil;
import com.calvovik.dto.client.EventStubDTO;

import java.util.List;

public class EntityListsExpandedEventsLoader extends AsyncTaskLoader<List<EventStubDTO>> {

    private EventStubDTO mEventStubDTO;

    public EntityListsExpandedEventsLoader(Context context, EventStubDTO eventStubDTO) {
        super(context);
        mEventStubDTO = eventStubDTO;
    }

    @Override
    protected void onStartLoading() {
        // Nothing is cached, so each start makes a new request.
        forceLoad();  // Kick off async load
    }

    @Override
    public List<EventStubDTO> loadInBackground() {
        // The token is requested on the loader's background thread just before the fetch.
        String authToken = NetworkUtil.authTokenRequested();
        return EntityListsNetworkUtil.getExpandedEvents(authToken,
                                                        mEventStubDTO,
                                                        getContext());
    }
}
