package com.calvovik.android.data.network;

import android.util.Log;

import com.calvovik.dto.client.feed.FeedItemDTO;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the feed response returned from the server.
 * It also holds some information of the actual request, such as the query limit,
 * the original number of records and the oldest and newest timestamps.
 */
public class FeedResponse {
    /**
     * Shared instance for "no data": getData() returns null, isDataAvailable() is false, and the
     * query limit is -1 so didReturnZeroRecords() is false.
     */
    public static final FeedResponse EMPTY = new FeedResponse(null);

    private final List<FeedItemDTO> mData;
    private final long mOldestTimestamp;
    private final long mNewestTimestamp;
    private final int mQueryLimit;
    private final int mOriginalSize;
    private int mNetworkCallStatus;


    public FeedResponse(List<FeedItemDTO> data) {
        // A query limit of -1 means no limit was set, so didReturnZeroRecords() can never be true
        // for responses built this way.
        this(data, -1, 1);
    }

    public FeedResponse(List<FeedItemDTO> data, final int queryLimit, int networkCallStatus) {
        mNetworkCallStatus = networkCallStatus;

        // Start values stay as MAX_VALUE and MIN_VALUE when there are no non-null items, so
        // callers get oldest greater than newest for an empty or null list.
        long oldest = Long.MAX_VALUE;
        long newest = Long.MIN_VALUE;

        if (data != null) {
            mData = new ArrayList<>(data.size());
            // Counts every record the server sent, including null items and items without an
            // object, so it can differ from getData().size().
            mOriginalSize = data.size();
            // Filter out empty records
            for (FeedItemDTO item : data) {
                if (item != null) {
                    if (item.getObject() != null) {
                        mData.add(item);
                    }
                    // Timestamps are taken from every non-null item, even ones dropped for having
                    // no object, so paging bounds still cover the whole server page.
                    if (item.getTimestamp() < oldest) {
                        oldest = item.getTimestamp();
                    }

                    if (newest < item.getTimestamp()) {
                        newest = item.getTimestamp();
                    }
                } else {
                    Log.w("FeedResponse", "FeedItemDTO should not be null");
                }
            }
        } else {
            // A null list is kept as null rather than empty so isDataAvailable() can tell "nothing
            // fetched" apart from "fetched but empty".
            mData = null;
            mOriginalSize = 0;
        }
        mOldestTimestamp = oldest;
        mNewestTimestamp = newest;
        mQueryLimit = queryLimit;
    }

    public List<FeedItemDTO> getData() {
        return mData;
    }

    public long getOldestTimestamp() {
        return mOldestTimestamp;
    }

    public long getNewestTimestamp() {
        return mNewestTimestamp;
    }

    public int getOriginalSize() {
        return mOriginalSize;
    }

    public boolean isDataAvailable() {
       return mData != null;
    }

    public int getNetworkCallStatus() {
        return mNetworkCallStatus;
    }


    /**
     * If the data is returned zero.
     *
     * @return true if a query limit was set and no records were returned
     */
    public boolean didReturnZeroRecords() {
        // A limited query with an empty server page means there is nothing more to page through.
        return mQueryLimit != -1 && mOriginalSize == 0;
    }
}
