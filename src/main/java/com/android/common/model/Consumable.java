/*
 * Wraps a value so it can be taken only once: the first getValueAndConsume call returns it, and
 * every later call returns null, even across threads.
 */
package com.android.common.model;

import java.util.concurrent.atomic.AtomicBoolean;

public class Consumable<T> {

    private T mData;

    private final AtomicBoolean consumed = new AtomicBoolean();

    public Consumable(T data) {
        mData = data;
    }

    public T getValueAndConsume() {
        if (consumed.compareAndSet(false, true)) {
            return mData;
        } else {
            return null;
        }
    }
}
