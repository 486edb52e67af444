/*
 * Loads the activity stream for one member of an entity list, in one of two modes. The grouped
 * mode is filtered by event types, collaborators and points of contact and begins at a start time;
 * the other mode returns a single event by its key. loadInBackground picks the network call by
 * whether an event key is set and stores the result in mStream. onStartLoading redelivers mStream
 * instead of reloading until onReset clears it.
 */
package com.calvovik.android.data.loader;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.loader.content.AsyncTaskLoader;

import com.calvovik.android.data.network.EntityListsNetworkUtil;
import com.calvovik.android.data.network.NetworkUtil;
import com.calvovik.dto.client.StreamViewDTO;

import java.util.List;

public class StreamLoader extends AsyncTaskLoader<StreamViewDTO> {
    private final static String TAG = "StreamLoader";

    private final String mMemberId;
    private final String mListId;
    private List<String> mEventTypes;
    private List<String> mCollaborators;
    private List<String> mPointsOfContacts;
    private final String mEventKey;

    private StreamViewDTO mStream;
    /**
     * The single-event constructor sets this to -1, and that branch never sends it; getStartTime
     * exposes the start time a grouped load used.
     */
    private final long mStartTime;

    public StreamLoader(final Context context, String listId, String memberId, List<String> eventTypes,
                        List<String> collaborators, List<String> pointsOfContacts, long startTime) {
        super(context);
        this.mListId = listId;
        this.mMemberId = memberId;
        this.mStartTime = startTime;
        mEventTypes = eventTypes;
        mPointsOfContacts = pointsOfContacts;
        mCollaborators = collaborators;
        mEventKey = null;
    }

    // Stream for a single event, do not group events
    public StreamLoader(final Context context, String listId, String memberId, String eventKey) {
        // The filter lists stay null here; they are read only in the grouped branch, which runs
        // when the event key is empty.
        super(context);
        this.mListId = listId;
        this.mMemberId = memberId;
        this.mEventKey = eventKey;
        mStartTime = -1;
    }

    @Override
    public StreamViewDTO loadInBackground() {
        String iqAuthToken = NetworkUtil.authTokenRequested();

        // Missing ids skip the network call and return whatever stream is cached, which is null on
        // a first load.
        if (TextUtils.isEmpty(mMemberId)) {
            Log.e(TAG, "Member ID required");
            return mStream;
        }
        if (TextUtils.isEmpty(mListId)) {
            Log.e(TAG, "List ID required");
            return mStream;
        }
        // Grouped requests ask for 20 items per page; the single-event call takes no page size.
        int pageSize = 20;
        if (TextUtils.isEmpty(mEventKey)) {
            mStream = EntityListsNetworkUtil.getEntityListMemberGroupedStream(iqAuthToken, mListId, mMemberId,
                    mEventTypes, mCollaborators, mPointsOfContacts, pageSize, mStartTime, getContext());
        } else {
            mStream = EntityListsNetworkUtil.getSingleEventStream(iqAuthToken, mListId, mMemberId, mEventKey,
                    getContext());
        }
        return mStream;
    }

    @Override
    protected void onStartLoading() {
        if (mStream != null) {
            deliverResult(mStream);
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
        mStream = null;
    }

    public long getStartTime() {
        return mStartTime;
    }
}
