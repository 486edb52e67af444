/*
 * Builds the object graph that supplies the meeting-room view models from a single Application.
 * The factory checks the Application and constructs the component, and the constructor wires every
 * provider in initialize before any getter can run. Coroutine dispatchers, the account provider
 * and the meeting-room repository are cached per component. The calendar API factory, room
 * suggester, suggested-rooms repository, room manager and every view model are created fresh on
 * each request.
 */
package com.calvovik.android.di;

import android.app.Application;

import com.android.calendar.event.rooms.BuildingsViewModel;
import com.android.calendar.event.rooms.MeetingRoomManager;
import com.android.calendar.event.rooms.MeetingRoomRepository;
import com.android.calendar.event.rooms.MeetingRoomRepository_Factory;
import com.android.calendar.event.rooms.MeetingRoomSuggester;
import com.android.calendar.event.rooms.RoomsViewModel;
import com.android.calendar.event.rooms.SelectedMeetingRoomsViewModel;
import com.android.calendar.event.rooms.SuggestedRoomsRepository;
import com.android.common.AccountProvider;
import com.android.common.AccountProvider_Factory;
import com.android.email.mail.store.gmailapi.calendar.GoogleCalendarApi_AssistedFactory;
import com.android.email.mail.store.gmailapi.calendar.GoogleCalendarApi_AssistedFactory_Factory;
import com.calvovik.android.core.CoroutineDispatchers;
import com.calvovik.android.core.CoroutineDispatchers_Factory;

import dagger.internal.DoubleCheck;
import dagger.internal.InstanceFactory;
import dagger.internal.Preconditions;
import dagger.internal.SingleCheck;

import javax.inject.Provider;

public final class DaggerAppComponent implements AppComponent {
  /**
   * Held directly and handed to each view model and to the suggested-rooms repository; the same
   * instance also backs applicationProvider.
   */
  private final Application application;

  private Provider<CoroutineDispatchers> coroutineDispatchersProvider;

  private Provider<GoogleCalendarApi_AssistedFactory> googleCalendarApi_AssistedFactoryProvider;

  private Provider<Application> applicationProvider;

  private Provider<AccountProvider> accountProvider;

  private Provider<MeetingRoomRepository> meetingRoomRepositoryProvider;

  private DaggerAppComponent(Application applicationParam) {
    this.application = applicationParam;
    initialize(applicationParam);
  }

  public static AppComponent.Factory factory() {
    return new Factory();
  }

  private SuggestedRoomsRepository getSuggestedRoomsRepository() {
    return new SuggestedRoomsRepository(application);
  }

  private MeetingRoomSuggester getMeetingRoomSuggester() {
    // A new suggester and suggested-rooms repository are made on each call, but the dispatchers
    // come from the component-wide cached provider.
    return new MeetingRoomSuggester(coroutineDispatchersProvider.get(), getSuggestedRoomsRepository());
  }

  private MeetingRoomManager getMeetingRoomManager() {
    // Each manager gets its own suggester, yet it shares the cached repository and dispatchers
    // with RoomsViewModel and BuildingsViewModel.
    return new MeetingRoomManager(getMeetingRoomSuggester(), meetingRoomRepositoryProvider.get(), coroutineDispatchersProvider.get());
  }

  @SuppressWarnings("unchecked")
  private void initialize(final Application applicationParam) {
    // DoubleCheck caches the first instance behind a lock, so all users share one dispatchers
    // object even when the first calls are concurrent.
    this.coroutineDispatchersProvider = DoubleCheck.provider(CoroutineDispatchers_Factory.create());
    // Assigned before the factories below because they capture this field's value when they are
    // created; moving it later would hand them null.
    this.applicationProvider = InstanceFactory.create(applicationParam);
    this.googleCalendarApi_AssistedFactoryProvider = GoogleCalendarApi_AssistedFactory_Factory.create(applicationProvider);
    // SingleCheck caches one instance without locking, unlike DoubleCheck above.
    this.accountProvider = SingleCheck.provider(AccountProvider_Factory.create(applicationProvider));
    // The three providers it takes must already be assigned at this point.
    this.meetingRoomRepositoryProvider = SingleCheck.provider(MeetingRoomRepository_Factory.create(coroutineDispatchersProvider, (Provider) googleCalendarApi_AssistedFactoryProvider, accountProvider));
  }

  @Override
  public SelectedMeetingRoomsViewModel getSelectedMeetingRoomsViewModel() {
    return new SelectedMeetingRoomsViewModel(application, getMeetingRoomManager());
  }

  @Override
  public RoomsViewModel getRoomsViewModel() {
    return new RoomsViewModel(application, meetingRoomRepositoryProvider.get());
  }

  @Override
  public BuildingsViewModel getBuildingsViewModel() {
    return new BuildingsViewModel(application, meetingRoomRepositoryProvider.get());
  }

  private static final class Factory implements AppComponent.Factory {
    @Override
    public AppComponent create(Application application) {
      // A null Application fails here with an exception rather than producing a component with no
      // context.
      Preconditions.checkNotNull(application);
      return new DaggerAppComponent(application);
    }
  }
}
