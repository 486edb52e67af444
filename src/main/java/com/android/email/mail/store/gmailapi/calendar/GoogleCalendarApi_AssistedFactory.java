/*
 * Builds a GoogleCalendarApi for a given account, taking the Application from its provider on each
 * call.
 */
package com.android.email.mail.store.gmailapi.calendar;

import android.app.Application;

import com.android.emailcommon.provider.Account;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * Assisted-injection factory of GoogleCalendarApi: the application context is injected, the
 * account is given per call.
 */
public final class GoogleCalendarApi_AssistedFactory implements GoogleCalendarApi.Factory {
  private final Provider<Application> context;

  @Inject
  public GoogleCalendarApi_AssistedFactory(Provider<Application> context) {
    this.context = context;
  }

  @Override
  public GoogleCalendarApi create(Account account) {
    // Each call makes a new api object, reading the Application from the provider at that moment.
    return new GoogleCalendarApi(context.get(), account);
  }
}
