/*
 * Passes one value between threads: get blocks until set is first called, then returns the stored
 * result.
 */
package com.calvovik.android.data;

import java.util.concurrent.CountDownLatch;

public class RIQFuture<T> {
  private volatile T result = null;
  private final CountDownLatch latch = new CountDownLatch(1);
  public T get() throws InterruptedException {
    latch.await();
    return result;
  }
  public void set(T result) {
    // Writing the result before the countdown ensures woken callers of get see it; a later set
    // only overwrites it.
    this.result = result;
    latch.countDown();
  }
}
