package com.calvovik.android.core;

import dagger.internal.Factory;

/** {@link CoroutineDispatchers} injection helper for Dagger. */
public final class CoroutineDispatchers_Factory implements Factory<CoroutineDispatchers> {
  /**
   * The factory holds no state, so one shared instance is enough; get() still makes a new
   * CoroutineDispatchers on every call.
   */
  private static final CoroutineDispatchers_Factory INSTANCE = new CoroutineDispatchers_Factory();

  @Override
  public CoroutineDispatchers get() {
    return new CoroutineDispatchers();
  }

  /** Returns the {@link Factory} for {@link CoroutineDispatchers} that yields new instances. */
  public static CoroutineDispatchers_Factory create() {
    return INSTANCE;
  }
}
