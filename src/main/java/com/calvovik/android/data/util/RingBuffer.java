/*
 * Keeps the most recent items up to a fixed count, newest at index 0.
 */
package com.calvovik.android.data.util;

import androidx.collection.CircularArray;

public class RingBuffer<T> {
    private CircularArray<T> mBuffer;
    private int mMaxSize;

    public RingBuffer(final int size) {
        mMaxSize = size;
        mBuffer = new CircularArray<>(size);
    }

    /**
     * The oldest item is dropped from the end; with size 2, adding a, b, c leaves [c, b].
     */
    public void add(final T item) {
        mBuffer.addFirst(item);
        if(mBuffer.size() > mMaxSize) {
            mBuffer.removeFromEnd(1);
        }
    }

    public int size() {
        return mBuffer.size();
    }

    public T get(final int i) {
        return mBuffer.get(i);
    }
}
