package com.android.calendar.day;

import android.view.View;

/**
 * Manages the scrolling between multiple ScrollNotifier objects. Will be notified whenever the
 * scroll position changes OR when the view bounds changes.
 */
public interface ScrollManager extends View.OnLayoutChangeListener {

    /**
     * source is the notifier that scrolled, which is skipped when mirroring; it may be null.
     */
    public void onScrollChanged(ScrollNotifier source, int x, int y, int oldX, int oldY);

    public void add(ScrollNotifier toAdd);

    public void remove(ScrollNotifier toRemove);

    /**
     * Returns the current scroll position of the managed ScrollNotifiers.
     */
    public int getScrollY();
}
