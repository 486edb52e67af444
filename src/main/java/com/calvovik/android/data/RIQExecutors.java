package com.calvovik.android.data;

import java.util.concurrent.Executor;
import java.util.concurrent.Future;

/**
 * Manages the different types of threads for the RIQ Android app.
 */
public abstract class RIQExecutors<T> {

  /**
   * Disk work and network work use separate executors, so slow network calls don't hold up disk
   * tasks.
   */
  public abstract Executor diskIO();

  public abstract Executor networkIO();

  public abstract void postToMainThread(Runnable runnable);

  public abstract void executeOnDiskIO(Runnable runnable);

  public abstract void executeOnNetworkIO(Runnable runnable);

  /**
   * The type parameter T only shapes this returned Future; a Runnable produces no value of its
   * own.
   */
  public abstract Future<T> submitOnNetworkIO(Runnable runnable);
}
