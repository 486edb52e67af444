/*
 * Dagger factory that builds a new AccountProvider from the injected Application each time it is
 * asked.
 */
package com.android.common;

import android.app.Application;

import dagger.internal.Factory;

import javax.inject.Provider;

/** {@link AccountProvider} injection helper for Dagger. */
public final class AccountProvider_Factory implements Factory<AccountProvider> {
  private final Provider<Application> contextProvider;

  public AccountProvider_Factory(Provider<Application> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AccountProvider get() {
    // No instance is kept, so every get() gives a new AccountProvider, and the Application is read
    // from the provider at that moment.
    return new AccountProvider(contextProvider.get());
  }

  public static AccountProvider_Factory create(Provider<Application> contextProvider) {
    return new AccountProvider_Factory(contextProvider);
  }
}
