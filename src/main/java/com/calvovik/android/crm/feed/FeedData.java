package com.calvovik.android.crm.feed;

import com.calvovik.android.data.network.FeedResponse;
import com.calvovik.dto.client.feed.FeedItemDTO;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter-facing list of feed items, with optional top and bottom indicator rows framing them.
 * Adapter positions count those rows; the data set does not.
 */
public class FeedData {
    private int mTopIndicatorMode = 0;
    private int mBottomIndicatorMode = 0;
    /**
     * Sentinels for the empty state, so the first response always replaces both bounds; clear()
     * restores them.
     */
    private long mOldestTimestamp = Long.MAX_VALUE;
    private long mNewestTimestamp = Long.MIN_VALUE;
    private ArrayList<FeedItemDTO> mDataSet = new ArrayList<>();

    private final long TOP_INDICATOR_ID;
    private final long BOTTOM_INDICATOR_ID;

    public FeedData(long topIndicatorId, long bottomIndicatorId) {
        TOP_INDICATOR_ID = topIndicatorId;
        BOTTOM_INDICATOR_ID = bottomIndicatorId;
    }

    public int getAdapterSize() {
        // Each enabled indicator (any nonzero mode) adds exactly one row.
        return mDataSet.size() + getIndicatorOffset(mTopIndicatorMode) + getIndicatorOffset(mBottomIndicatorMode);
    }

    public int size() {
        return mDataSet.size();
    }

    public boolean isEmpty() {
        return mDataSet.isEmpty();
    }

    public FeedItemDTO getFeedItem(int position) {
        // Shifts adapter position to data-set index; with a top indicator, position 1 maps to
        // index 0.
        int offsetPosition = position - getIndicatorOffset(mTopIndicatorMode);
        return mDataSet.get(offsetPosition);
    }

    public int getItemViewType(int position) {
        // Indicator rows share view type 50 whatever their mode, so they are resolved before any
        // data-set lookup.
        if ((mTopIndicatorMode != 0 && position == 0) ||
                (mBottomIndicatorMode != 0 && position == getAdapterSize() - 1)) {
            return 50;
        }
        FeedItemDTO feedItem = getFeedItem(position);
        String type = feedItem.getType();
        switch (type) {
            case "notification":
                return 0;
            case "tracking_notification":
                return 1;
            case "elm_notification":
                return 2;
            case "suggested_fup":
                return 3;
            default:
                // Item types outside these four are rejected rather than shown with a guessed
                // layout.
                throw new UnsupportedOperationException("Unknown item view type " + type);
        }
    }

    public long getItemId(int position) {
        if (isTopLoadingIndicatorPosition(position)) {
            return TOP_INDICATOR_ID;
        } else if (isBottomLoadingIndicatorPosition(position)) {
            return BOTTOM_INDICATOR_ID;
        }
        // The timestamp doubles as the stable item id, so two items with equal timestamps share an
        // id.
        return getFeedItem(position).getTimestamp();
    }

    private boolean isTopLoadingIndicatorPosition(int position) {
        return isLoadingIndicatorEnabled(mTopIndicatorMode) &&
                position == 0;
    }

    private boolean isBottomLoadingIndicatorPosition(int position) {
        int adapterSize = getAdapterSize();
        return isLoadingIndicatorEnabled(mBottomIndicatorMode) &&
                adapterSize - 1 == position;
    }

    public int addAll(FeedResponse response, ContentsNotifier notifier, int offset) {
        if (response.getOldestTimestamp() < mOldestTimestamp) {
            mOldestTimestamp = response.getOldestTimestamp();
        }
        if (mNewestTimestamp < response.getNewestTimestamp()) {
            mNewestTimestamp = response.getNewestTimestamp();
        }

        List<FeedItemDTO> data = response.getData();
        int lastFeedItemPosition = getLastFeedItemPosition();
        // Read before the add, so it points just past the old last item; the bottom indicator row,
        // if any, ends up after the new items.
        int addPosition = lastFeedItemPosition + 1;
        mDataSet.addAll(data);
        if (notifier != null) {
            // offset moves these positions into the coordinates of an enclosing adapter.
            notifier.notifyItemRangeInserted("Adding feed items", addPosition + offset, data.size());
        }
        return data.size();
    }

    public int clear(ContentsNotifier notifier, int offset) {
        mOldestTimestamp = Long.MAX_VALUE;
        mNewestTimestamp = Long.MIN_VALUE;

        // Captured before the modes are reset so the removal covers the indicator rows too.
        int adapterSize = getAdapterSize();
        mTopIndicatorMode = 0;
        mBottomIndicatorMode = 0;

        mDataSet.clear();

        if (notifier != null) {
            notifier.notifyItemRangeRemoved("Clearing feed items", offset, adapterSize);
        }
        return adapterSize;
    }

    public List<FeedItemDTO> getFeedItems(int start, int end) {
        // Clamps the range to item rows so indicator positions are never passed to subList; the
        // result is a view backed by the data set.
        start = Math.max(getFirstFeedItemPosition(), start);
        end = Math.min(getLastFeedItemPosition() + 1, end);
        int offsetStart = start - getIndicatorOffset(mTopIndicatorMode);
        int offsetEnd = end - getIndicatorOffset(mTopIndicatorMode);
        return mDataSet.subList(offsetStart, offsetEnd);
    }

    public long getOldestTimestamp() {
        return mOldestTimestamp;
    }

    public long getNewestTimestamp() {
        return mNewestTimestamp;
    }

    public int getTopIndicatorMode() {
        return mTopIndicatorMode;
    }

    public int getBottomIndicatorMode() {
        return mBottomIndicatorMode;
    }

    public void setTopIndicatorMode(int topIndicatorMode, ContentsNotifier notifier, int offset, String reason) {
        boolean wasEnabled = mTopIndicatorMode != 0;
        boolean enabled = topIndicatorMode != 0;
        boolean contentsChanged = mTopIndicatorMode != topIndicatorMode;
        mTopIndicatorMode = topIndicatorMode;
        if (contentsChanged) {
            if (enabled && !wasEnabled) {
                // Going from one nonzero mode to another only changes the existing row, so it is
                // not inserted again.
                notifier.notifyItemRangeInserted("Enable top indicator because " + reason, offset, 1);
            } else if (!enabled) {
                notifier.notifyItemRangeRemoved("Remove top indicator because " + reason, offset, 1);
            } else {
                notifier.notifyItemRangeChanged("Change top indicator because " + reason, offset, 1);
            }
        }
    }

    public void setBottomIndicatorMode(int bottomIndicatorMode, ContentsNotifier notifier, int offset, String reason) {
        boolean wasEnabled = mBottomIndicatorMode != 0;
        boolean enabled = bottomIndicatorMode != 0;
        boolean contentsChanged = mBottomIndicatorMode != bottomIndicatorMode;
        //calculate the adapter size before changing the mode.
        int adapterSize = getAdapterSize();
        mBottomIndicatorMode = bottomIndicatorMode;
        if (contentsChanged) {
            if (enabled && !wasEnabled) {
                notifier.notifyItemRangeInserted("Insert bottom indicator for " + reason, adapterSize + offset, 1);
            } else if (!enabled) {
                notifier.notifyItemRangeRemoved("Remove bottom indicator for " + reason, adapterSize + offset - 1, 1);
            } else {
                notifier.notifyItemRangeChanged("Change bottom indicator for " + reason, adapterSize + offset - 1, 1);
            }
        }
    }

    public int getLastFeedItemPosition() {
        // Works out to data-set size minus 1 plus the top indicator row, so it is -1 when empty
        // without a top indicator.
        return getAdapterSize() - 1
                - getIndicatorOffset(mBottomIndicatorMode);
    }

    public int getFirstFeedItemPosition() {
        return getIndicatorOffset(mTopIndicatorMode);
    }

    /**
     * Used to add feed items that were just downloaded to this FeedData, merging with another FeedData.
     * <p/>
     * Handles the following scenarios,
     * <ul>
     * <li>if the other feed data does not overlap the newest end of this feed data,
     * the new items are announced and, if the other feed data is not empty, a tear line indicator is shown.
     * <li>else if the other feed data does not overlap the oldest end of this feed data,
     * its remaining items are appended, it is cleared, and the tear line indicator is removed.
     * <li>otherwise the other feed data is cleared and the data set is invalidated.
     * </ul>
     *
     * @param newFeeds the freshly downloaded feed items
     * @param result   the other feed data to merge with
     * @param notifier receives the change notifications
     */
    public void consolidate(FeedResponse newFeeds, FeedData result, ContentsNotifier notifier) {
        // Added silently; notifications are sent below once the overlap with result is known.
        int listAdded = addAll(newFeeds, null, 0);
        int lower = getStartPosition(result);
        int upper = getEndPosition(result);
        if (lower == -1) {
            //we need to account for the loading indicators in case they were enabled.
            int lastFeedItemPosition = getLastFeedItemPosition();
            // With a top indicator and 5 items of which 2 are new, the last item is at 5, so the
            // range starts at 4.
            notifier.notifyItemRangeInserted("Add new latest feed items above current feed items", lastFeedItemPosition + 1 - listAdded, listAdded);
            //if the result is not empty, the tear line needs to be enabled.
            if (!result.isEmpty()) {
                // Mode 2 marks a gap between this data and result; the offset is 0 because this
                // FeedData sits at the adapter's start.
                setBottomIndicatorMode(2, notifier, 0, "we needed to enable a tear line indicator");
            }
        } else if (upper == -1) {
            // Skips result's items already covered by the overlap and takes the remainder up to
            // its last item.
            List<FeedItemDTO> feedItems = result.getFeedItems(getLastFeedItemPosition() - lower + 1, result.getLastFeedItemPosition() + 1);
            int actuallyAdded = listAdded - (result.size() - feedItems.size());
            notifier.notifyItemRangeInserted("Add latest feed items above current feed items", getAdapterSize() - listAdded, actuallyAdded);
            newFeeds = new FeedResponse(feedItems);
            addAll(newFeeds, null, 0);
            result.clear(null, 0);
            // The gap row is dropped since result's items now continue this list directly.
            setBottomIndicatorMode(0, notifier, 0, "we're merging two FeedData; this indicator was the tear line");
        } else {
            result.clear(null, 0);
            size();
            // Any other overlap is not mapped to ranges; the whole adapter is refreshed instead.
            notifier.notifyDataSetInvalidated();
        }
    }

    /**
     * Finds the first position in this FeedData whose item is not newer than the newest item of `subFeedData`.
     * If either is empty or `subFeedData` is newer than this FeedData,
     * then return -1.
     *
     * @param subFeedData the other feed data
     * @return the position, or -1
     */
    private int getStartPosition(FeedData subFeedData) {
        if (isEmpty() || subFeedData.isEmpty()) {
            return -1;
        }
        // A result newer at its newest end than this data has no lower bound here.
        if (getNewestTimestamp() < subFeedData.getNewestTimestamp()) {
            return -1;
        }
        // Walks from newest to oldest, taking the first item at or below result's newest
        // timestamp.
        for (int i = getFirstFeedItemPosition(); i <= getLastFeedItemPosition(); i++) {
            FeedItemDTO feedItem1 = getFeedItem(i);
            if (feedItem1.getTimestamp() <= subFeedData.getNewestTimestamp()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Finds the last position in this FeedData whose item is not older than the oldest item of `subFeedData`.
     * If either is empty or `subFeedData` is older than this FeedData,
     * then return -1.
     *
     * @param subFeedData the other feed data
     * @return the position, or -1
     */
    private int getEndPosition(FeedData subFeedData) {
        if (isEmpty() || subFeedData.isEmpty()) {
            return -1;
        }
        // A result older than this data's oldest item has no upper bound here.
        if (subFeedData.getOldestTimestamp() < getOldestTimestamp()) {
            return -1;
        }
        // Walks from the oldest end back toward the newest.
        for (int i = getLastFeedItemPosition(); getFirstFeedItemPosition() <= i; i--) {
            FeedItemDTO feedItem1 = getFeedItem(i);
            if (subFeedData.getOldestTimestamp() <= feedItem1.getTimestamp()) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public String toString() {
        StringBuilder str = new StringBuilder();
        str.append('[');
        for (int i = getFirstFeedItemPosition(); i <= getLastFeedItemPosition(); i++) {
            str.append(getFeedItem(i).getTimestamp());
            if (i != getLastFeedItemPosition()) {
                str.append(", ");
            }
        }
        str.append(']');
        return str.toString();
    }

    private boolean isLoadingIndicatorEnabled(int indicatorType) {
        return indicatorType != 0;
    }

    public int getIndicatorOffset(int indicatorMode) {
        return isLoadingIndicatorEnabled(indicatorMode) ? 1 : 0;
    }

}
