package com.calvovik.android.data;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

/** A set of utilities for working with LiveData. */
public class LiveDataUtils {

  /**
   * Removes the observer from the {@link LiveData} and observes it again with the provided
   * {@code LifecycleOwner}, so an observer already attached under another owner can be reattached.
   */
  public static <T> void reObserve(LiveData<T> liveData, LifecycleOwner lifecycleOwner, Observer<T> observer) {
    // Removing first matters because LiveData rejects one observer instance bound to two different
    // owners; an observer that isn't attached is simply ignored here.
    liveData.removeObserver(observer);
    liveData.observe(lifecycleOwner, observer);
  }
}
