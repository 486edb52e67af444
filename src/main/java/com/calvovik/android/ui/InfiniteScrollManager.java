/*
 * Layout manager that calls loadMore once fewer than the buffer size of items remain past the last
 * fully visible one. A scroll listener sums vertical movement and checks only after the list has
 * moved more than a minimum distance since the last check. mIsLoading blocks further calls until
 * the subclass calls onLoadFinished, and setEnabled can turn checks off. init must be called to
 * attach the listener.
 */
package com.calvovik.android.ui;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

public abstract class InfiniteScrollManager extends WorkaroundLinearLayoutManager {
    // When the number of items remaining is lower than this value, new data will
    // be loaded.
    private final int mBufferSize;

    private boolean mIsLoading = false;
    /**
     * Pixel distance read from a dimension resource and truncated to int.
     */
    private final int MINIMUM_DELTA_Y;

    private final RecyclerView.OnScrollListener mOnScrollListener = new RecyclerView.OnScrollListener() {
        // Running sum of dy since the listener was created; it is never reset.
        private int mY;
        private int mLastCheckedYPosition = 0;

        @Override
        public void onScrolled(final RecyclerView recyclerView, final int dx, final int dy) {
            super.onScrolled(recyclerView, dx, dy);

            mY += dy;
            if (MINIMUM_DELTA_Y < Math.abs(mLastCheckedYPosition - mY)) {
                mLastCheckedYPosition = mY;
                loadMoreDataIfNeeded();
            }
        }
    };

    private boolean mEnabled = true;

    public InfiniteScrollManager(final Context context, final int bufferSize) {
        super(context);
        mBufferSize = bufferSize;
        MINIMUM_DELTA_Y = (int) context.getResources().getDimension(R.dimen.infinite_scroll_buffer);
    }

    public InfiniteScrollManager(final Context context) {
        // Default buffer of 20 items.
        this(context, 20);
    }

    public void init(final RecyclerView rv) {
        // setOnScrollListener replaces any listener set earlier through the same method.
        rv.setOnScrollListener(mOnScrollListener);
    }

    private void loadMoreDataIfNeeded() {
        if (mEnabled) {
            // If onLoadFinished is never called, no further load is ever started.
            if (!mIsLoading && getBufferedItemCount() < mBufferSize) {
                mIsLoading = true;
                loadMore();
            }
        }
    }

    public void onLoadFinished() {
        mIsLoading = false;
    }

    public void setEnabled(final boolean enabled) {
        mEnabled = enabled;
    }

    private int getBufferedItemCount() {
        final int lastVisibleItemIndex = findLastCompletelyVisibleItemPosition();
        // Example: with 50 items and index 44 last fully visible, 5 remain. If nothing is fully
        // visible the index is NO_POSITION (-1), so the whole item count counts as remaining.
        return getItemCount() - lastVisibleItemIndex - 1;
    }

    protected abstract void loadMore();
}
