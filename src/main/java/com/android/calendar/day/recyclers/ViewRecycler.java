/*
 * Works last in, first out: recycleView pushes to the front and getView takes from the front,
 * calling the Manager's factory only when the pool is empty.
 */
package com.android.calendar.day.recyclers;

import android.view.View;

import java.util.ArrayDeque;

/**
 * A pool of views of one kind: getView hands out a pooled view or asks the manager for a new one;
 * recycleView returns a view to the pool, keeping at most maxSize of them.
 */
public class ViewRecycler<T extends View> {

    public interface Manager<T extends View> {
        T createNewView();
    }

    private final Manager<T> mManager;
    private final int mMaxSize;
    private final ArrayDeque<T> mPool;

    public ViewRecycler(Manager<T> manager, int maxSize) {
        mManager = manager;
        mMaxSize = maxSize;
        mPool = new ArrayDeque<>(maxSize);
    }

    public T getView() {
        T view = mPool.pollFirst();
        return view != null ? view : mManager.createNewView();
    }

    public void recycleView(T view) {
        // A view still attached to a parent, one already pooled or one arriving when maxSize views
        // are waiting is dropped; contains is a linear scan over at most maxSize views.
        if (view != null && view.getParent() == null && mPool.size() < mMaxSize && !mPool.contains(view)) {
            mPool.addFirst(view);
        }
    }
}
