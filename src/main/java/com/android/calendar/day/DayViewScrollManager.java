/*
 * Keeps the vertical scroll of every registered ScrollNotifier equal to one stored position. A
 * scroll reported by any view, or by a caller with a null source, updates mScrollY and is copied
 * to every other client. A client adopts the stored position when it is added and again on each
 * layout change of that client. Scrolling can also clear the loader's new events and report a
 * direction to an optional listener.
 */
package com.android.calendar.day;

import android.view.View;

import com.android.calendar.ScrollDirectionListener;
import com.android.calendar.day.loaders.AbstractDayViewLoaderManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Coordinates scrolling between the ScrollNotifiers it's managing. This must be notified of the
 * current scroll location and will notify the ScrollNotifiers of the current scroll location and
 * any changes.
 */
public class DayViewScrollManager implements ScrollManager {

    private List<ScrollNotifier> mScrollClients = new ArrayList<>(5);
    private int mScrollY;
    private AbstractDayViewLoaderManager mDayViewLoaderManager;
    private ScrollDirectionListener mScrollDirectionListener;
    /**
     * When true, any vertical scroll discards the loader's new events.
     */
    private boolean mRemoveNewEventOnScroll;

    public DayViewScrollManager(AbstractDayViewLoaderManager dayViewLoaderManager,
                                ScrollDirectionListener scrollDirectionListener,
                                boolean removeNewEventOnScroll) {
        mDayViewLoaderManager = dayViewLoaderManager;
        mScrollDirectionListener = scrollDirectionListener;
        mRemoveNewEventOnScroll = removeNewEventOnScroll;
    }

    @Override
    public void onScrollChanged(ScrollNotifier source, int x, int y, int oldX, int oldY) {
        if (mRemoveNewEventOnScroll) {
            mDayViewLoaderManager.clearNewEvents();
        }
        if (mScrollDirectionListener != null) {
            // A smaller y is reported as onScrollDown and anything else, including no change, as
            // onScrollUp.
            if (y < oldY) {
                mScrollDirectionListener.onScrollDown();
            } else {
                mScrollDirectionListener.onScrollUp();
            }
        }
        // Stored before it is propagated, so clients added later and onLayoutChange both use the
        // latest position.
        mScrollY = y;
        for (ScrollNotifier client : mScrollClients) {
            // The source already has this position, so it is skipped; a null source matches no
            // client, so every client is updated.
            if (client != source) {
                client.setScrollInternal(y, false);
            }
        }
    }

    @Override
    public void add(ScrollNotifier toAdd) {
        // A new client takes the shared position before it starts reporting its own scrolls.
        toAdd.setScrollInternal(mScrollY, false);
        mScrollClients.add(toAdd);
        // Layout changes can reset a view's scroll, so each one triggers a reapply through
        // onLayoutChange.
        toAdd.addOnLayoutChangeListener(this);
        toAdd.setScrollManager(this);
    }

    @Override
    public void remove(ScrollNotifier toRemove) {
        mScrollClients.remove(toRemove);
        toRemove.removeOnLayoutChangeListener(this);
        toRemove.setScrollManager(null);
    }

    @Override
    public int getScrollY() {
        return mScrollY;
    }


    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        ((SyncedScrollView) v).setScrollInternal(mScrollY, false);
    }
}
