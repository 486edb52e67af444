/*
 * Contract by which the day views borrow event views by class and give them back for reuse.
 */
package com.android.calendar.day.recyclers;

import android.view.View;

/**
 * Hands out and takes back the event views of the day views, pooled by view class.
 */
public interface RecyclerManager {
    <T extends View> T getView(Class<T> viewClass);

    void recycleView(View view);
}
