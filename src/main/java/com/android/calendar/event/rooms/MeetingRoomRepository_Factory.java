/*
 * Builds a MeetingRoomRepository for dependency injection from three providers: coroutine
 * dispatchers, a Google Calendar API factory and an account provider. The providers are stored at
 * construction and only asked for values when get is called.
 */
package com.android.calendar.event.rooms;

import com.android.common.AccountProvider;
import com.android.email.mail.store.gmailapi.calendar.GoogleCalendarApi;
import com.calvovik.android.core.CoroutineDispatchers;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class MeetingRoomRepository_Factory implements Factory<MeetingRoomRepository> {
  private final Provider<CoroutineDispatchers> dispatchersProvider;

  private final Provider<GoogleCalendarApi.Factory> networkFactoryProvider;

  private final Provider<AccountProvider> accountProvider;

  public MeetingRoomRepository_Factory(Provider<CoroutineDispatchers> dispatchersProvider,
      Provider<GoogleCalendarApi.Factory> networkFactoryProvider,
      Provider<AccountProvider> accountProvider) {
    this.dispatchersProvider = dispatchersProvider;
    this.networkFactoryProvider = networkFactoryProvider;
    this.accountProvider = accountProvider;
  }

  @Override
  public MeetingRoomRepository get() {
    return new MeetingRoomRepository(dispatchersProvider.get(), networkFactoryProvider.get(), accountProvider.get());
  }

  /**
   * Static entry point that wraps the three providers in a new factory without calling any of
   * them.
   */
  public static MeetingRoomRepository_Factory create(
      Provider<CoroutineDispatchers> dispatchersProvider,
      Provider<GoogleCalendarApi.Factory> networkFactoryProvider,
      Provider<AccountProvider> accountProvider) {
    return new MeetingRoomRepository_Factory(dispatchersProvider, networkFactoryProvider, accountProvider);
  }
}
