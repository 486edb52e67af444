package com.android.calendar.day;

import android.view.View;

/**
 * Sends updates whenever the scroll position changes and is able to change the view's current
 * scroll position causing it to passively notify the ScrollManager after the internal scroll update.
 */
public interface ScrollNotifier {

    /**
     * Sets the scroll position without reporting it back as a user scroll. animate chooses a
     * smooth move over an immediate one.
     */
    public void setScrollInternal(int scroll, boolean animate);

    public void setScrollManager(ScrollManager manager);

    public void addOnLayoutChangeListener(View.OnLayoutChangeListener listener);

    public void removeOnLayoutChangeListener(View.OnLayoutChangeListener listener);
}
