/*
 * Dagger factory that makes a GoogleCalendarApi_AssistedFactory from the Application provider.
 * get() and newInstance both build a new assisted factory each time. The provider itself is passed
 * on rather than its value, so the Application is only resolved when create(Account) runs.
 */
package com.android.email.mail.store.gmailapi.calendar;

import android.app.Application;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Dagger factory of GoogleCalendarApi_AssistedFactory; each get() makes a new assisted factory.
 */
public final class GoogleCalendarApi_AssistedFactory_Factory implements Factory<GoogleCalendarApi_AssistedFactory> {
  private final Provider<Application> contextProvider;

  public GoogleCalendarApi_AssistedFactory_Factory(Provider<Application> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public GoogleCalendarApi_AssistedFactory get() {
    // Passes the provider, not the Application, so resolving the context is put off until the
    // assisted factory builds an api.
    return newInstance(contextProvider);
  }

  public static GoogleCalendarApi_AssistedFactory_Factory create(Provider<Application> contextProvider) {
    return new GoogleCalendarApi_AssistedFactory_Factory(contextProvider);
  }

  /**
   * Static form used where the provider is at hand without a Factory instance.
   */
  public static GoogleCalendarApi_AssistedFactory newInstance(Provider<Application> context) {
    return new GoogleCalendarApi_AssistedFactory(context);
  }
}
