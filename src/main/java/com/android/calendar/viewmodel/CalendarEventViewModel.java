/*
 * Loads one calendar event by id, changes its attendee status or location, and publishes every
 * outcome as LiveData for the UI. A requested event flows through switchMap into the repository
 * fetch, is adjusted, cached in mCalendarEventInfoResource and published on one mediator, which
 * also receives the results of later field updates. A loaded event also selects its primary
 * record, either supplied directly or looked up by title and start time. Field updates read the
 * cached event, so they can only succeed after setRequestedEventInfo has produced a loaded event.
 */
package com.android.calendar.viewmodel;

import android.app.Application;
import android.util.Pair;

import androidx.arch.core.util.Function;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.Transformations;

import com.android.calendar.CalendarEventModel;
import com.android.calendar.event.model.CalendarEventInfo;
import com.android.calendar.event.model.CalendarFieldUpdateRequestDTO;
import com.android.calendar.event.model.CalendarFieldUpdateResponseDTO;
import com.android.calendar.event.model.ConferenceDialInDTO;
import com.android.calendar.event.model.RequestedEventInfo;
import com.android.calendar.event.model.SalesforceRecordInfo;
import com.android.calendar.repository.CalendarEventRepository;
import com.android.calendar.repository.ConferenceCallRepository;
import com.android.common.repository.RIQContactInfoRepository;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHost;
import com.calvovik.android.core.LucidAndroidApplication;
import com.calvovik.android.data.model.Resource;
import com.calvovik.android.data.viewmodel.SingleLiveEvent;
import com.salesforce.chatter.reactnative.InboxReactFragment;

import java.util.ArrayList;

/**
 * Field type 1 changes the owner's attendee status and field type 2 the location; other types are
 * passed to the repository without touching the cached event.
 */
public class CalendarEventViewModel extends AndroidViewModel {
    private final CalendarEventRepository mCalendarEventRepository;
    private final ConferenceCallRepository mConferenceCallRepository;
    /**
     * Every value set here starts a new fetch, including the same value set again, which
     * reloadEvent relies on.
     */
    private final MutableLiveData<RequestedEventInfo> mRequestedInfo = new MutableLiveData<>();
    private final MutableLiveData<String> mConferenceCallRequest = new MutableLiveData<>();
    /**
     * Carries update requests handed back to the UI with selection 0, so the user can pick how a
     * repeating or attendee-changing update applies.
     */
    private final SingleLiveEvent<CalendarFieldUpdateRequestDTO> mUpdateEventRequest = new SingleLiveEvent<>();
    /**
     * Pairs the field type with whether its update succeeded.
     */
    private final SingleLiveEvent<Pair<Integer, Boolean>> mUpdateEventResult = new SingleLiveEvent<>();
    /**
     * Merges two inputs: fetched events and events patched after a successful update.
     */
    private final MediatorLiveData<Resource<CalendarEventInfo>> mCalendarEventResult = new MediatorLiveData<>();
    /**
     * The latest published event. Update observers change it in place and publish it again, so it
     * has to be the same object the mediator last emitted.
     */
    private Resource<CalendarEventInfo> mCalendarEventInfoResource;
    private final MutableLiveData<RequestedPrimaryRecord> mRequestedPrimaryRecord = new MutableLiveData<>();
    /**
     * A new message replaces the earlier fetch, so only the latest request's dial-in data is
     * delivered.
     */
    private final LiveData<ConferenceDialInDTO> mParsedConferenceCallData = Transformations.switchMap(mConferenceCallRequest, new Function<String, LiveData<ConferenceDialInDTO>>() {
        @Override
        public LiveData<ConferenceDialInDTO> apply(String request) {
            return mConferenceCallRepository.fetchConferenceCallInfo(request);
        }
    });
    private final LiveData<Resource<SalesforceRecordInfo>> mPrimaryRecordLiveData;
    // Selection made by the user in the dialog for editing repeating events; 0 when none is pending.
    private int mEventSelection = 0;

    public CalendarEventViewModel(Application application) {
        super(application);
        mCalendarEventRepository = new CalendarEventRepository(application, new RIQContactInfoRepository());
        mConferenceCallRepository = new ConferenceCallRepository();
        // The switchMap drops the previous fetch when a new request arrives, so a slow earlier
        // load cannot overwrite a newer event.
        mCalendarEventResult.addSource(Transformations.switchMap(mRequestedInfo, new Function<RequestedEventInfo, LiveData<Resource<CalendarEventInfo>>>() {
            @Override
            public LiveData<Resource<CalendarEventInfo>> apply(final RequestedEventInfo input) {
                return Transformations.map(mCalendarEventRepository.fetchEventInfo(input.mEventId), new Function<Resource<CalendarEventInfo>, Resource<CalendarEventInfo>>() {
                    @Override
                    public Resource<CalendarEventInfo> apply(Resource<CalendarEventInfo> resource) {
                        // Only resources with status 1 and data are adjusted. Any other resource
                        // is passed through unchanged and does not select a primary record.
                        if (resource != null && resource.mStatus == 1 && resource.getData() != null) {
                            // The requested times override the stored ones only when both are
                            // nonzero. For example, start 0 and end 5000 keep the repository's
                            // times.
                            if (input.mStartMillis != 0L && input.mEndMillis != 0L) {
                                resource.getData().mStartMillis = input.mStartMillis;
                                resource.getData().mEndMillis = input.mEndMillis;
                            }
                            // A record supplied with the request wins. Otherwise the lookup uses
                            // the title and the start time, which may have been overridden just
                            // above.
                            if (input.mRecordInfo != null) {
                                mRequestedPrimaryRecord.setValue(RequestedPrimaryRecord.forRecord(input.mRecordInfo));
                            } else {
                                mRequestedPrimaryRecord.setValue(RequestedPrimaryRecord.forEvent(resource.getData().mTitle, resource.getData().mStartMillis));
                            }
                        }
                        return resource;
                    }
                });
            }
        }), new Observer<Resource<CalendarEventInfo>>() {
            @Override
            public void onChanged(Resource<CalendarEventInfo> resource) {
                // Cached before publishing so that an update started from an observer already sees
                // this event.
                mCalendarEventInfoResource = resource;
                mCalendarEventResult.setValue(mCalendarEventInfoResource);
            }
        });
        mPrimaryRecordLiveData = Transformations.switchMap(mRequestedPrimaryRecord, new Function<RequestedPrimaryRecord, LiveData<Resource<SalesforceRecordInfo>>>() {
            @Override
            public LiveData<Resource<SalesforceRecordInfo>> apply(RequestedPrimaryRecord input) {
                // A null request yields a LiveData that never emits.
                if (input != null) {
                    if (input.recordInfo != null) {
                        MutableLiveData<Resource<SalesforceRecordInfo>> data = new MutableLiveData<>();
                        // A record already known is emitted as a success at once, without asking
                        // the repository.
                        data.setValue(Resource.success(input.recordInfo));
                        return data;
                    } else {
                        return CalendarEventRepository.fetchPrimarySalesforceRecordForEvent(getApplication(), input.title, input.startMillis);
                    }
                } else {
                    return new MutableLiveData<>();
                }

            }
        });
    }

    public void setRequestedEventInfo(RequestedEventInfo eventInfo) {
        mRequestedInfo.setValue(eventInfo);
    }

    /**
     * Sets the current request again to force a new fetch. The mapping reads input.mEventId, so a
     * request must have been set first.
     */
    public void reloadEvent() {
        mRequestedInfo.setValue(mRequestedInfo.getValue());
    }

    /**
     * Fails with (field, false) when no event is loaded, or when field 1 is requested and the
     * event has no owner attendee.
     */
    public void updateEventField(int field, int selfAttendeeStatus, String location, ArrayList<CalendarEventModel.Attendee> newAttendees) {
        if (mCalendarEventInfoResource == null || mCalendarEventInfoResource.getData() == null) {
            mUpdateEventResult.setValue(new Pair<Integer, Boolean>(field, false));
            return;
        }
        if (field == 1 && mCalendarEventInfoResource.getData().mOwnerAttendee == null) {
            mUpdateEventResult.setValue(new Pair<Integer, Boolean>(field, false));
            return;
        }

        // Without a pending selection, repeating events and updates carrying attendees are handed back
        // as a request so the user can choose; otherwise the event is updated directly.
        if (mEventSelection == 0 || newAttendees != null) {
            // For example, an event with an rrule and no pending selection emits a request with
            // selection 0. An event without an rrule or attendees is updated at once with
            // selection 1.
            if (mCalendarEventInfoResource.getData().mRrule != null || newAttendees != null) {
                mUpdateEventRequest.setValue(new CalendarFieldUpdateRequestDTO(field, 0, selfAttendeeStatus, location, newAttendees));
            } else {
                updateEvent(new CalendarFieldUpdateRequestDTO(field, 1, selfAttendeeStatus, location, null));
            }
        } else {
            // The pending choice is used once and reset to 0, so the next edit asks again.
            updateEvent(new CalendarFieldUpdateRequestDTO(field, mEventSelection, selfAttendeeStatus, location, null));
            mEventSelection = 0;
        }
    }

    /**
     * Only field 1 needs the owner's attendee id and account email; for other fields the
     * repository receives -1 and null.
     */
    private void updateEvent(final CalendarFieldUpdateRequestDTO updateRequest) {
        if (mCalendarEventInfoResource == null || mCalendarEventInfoResource.getData() == null) {
            mUpdateEventResult.setValue(new Pair<Integer, Boolean>(updateRequest.fieldType, false));
        }
        long attendeeId = -1;
        String accountEmail = null;
        if (updateRequest.fieldType == 1) {
            if (mCalendarEventInfoResource.getData() == null || mCalendarEventInfoResource.getData().mOwnerAttendee == null) {
                mUpdateEventResult.setValue(new Pair<Integer, Boolean>(updateRequest.fieldType, false));
            } else {
                attendeeId = mCalendarEventInfoResource.getData().mOwnerAttendee.mId;
                accountEmail = mCalendarEventInfoResource.getData().mOwnerAccount;
            }
        }
        final CalendarEventInfo data = mCalendarEventInfoResource.getData();
        // The returned LiveData is observed through the mediator, so the update's result is
        // handled only while the mediator has an active observer.
        final LiveData<CalendarFieldUpdateResponseDTO> updateStatus = mCalendarEventRepository
                .updateField(getApplication(), updateRequest.fieldType, updateRequest.eventSelection,
                        data.mEventId, attendeeId, data.mStartMillis, updateRequest.attendeeStatus,
                        accountEmail, updateRequest.location);
        mCalendarEventResult.addSource(updateStatus, new Observer<CalendarFieldUpdateResponseDTO>() {
            @Override
            public void onChanged(CalendarFieldUpdateResponseDTO calendarFieldUpdateResponseDTO) {
                if (calendarFieldUpdateResponseDTO != null) {
                    if (calendarFieldUpdateResponseDTO.success) {
                        // The change is applied to the cache only while it still holds a
                        // successful event.
                        if (mCalendarEventInfoResource != null && mCalendarEventInfoResource.mStatus == 1 && mCalendarEventInfoResource.getData() != null) {
                            switch (updateRequest.fieldType) {
                                case 1:
                                    mCalendarEventInfoResource.getData().mSelfAttendeeStatus = updateRequest.attendeeStatus;
                                    mCalendarEventInfoResource.getData().mOwnerAttendee.mStatus = updateRequest.attendeeStatus;
                                    break;
                                case 2:
                                    mCalendarEventInfoResource.getData().mLocation = updateRequest.location;
                            }
                            // With selection 3 the edited occurrence becomes its own event: the
                            // recurrence is cleared and the id, owner attendee and attendees come
                            // from the response.
                            if (updateRequest.eventSelection == 3) {
                                mCalendarEventInfoResource.getData().mRrule = null;
                                mCalendarEventInfoResource.getData().mEventId = calendarFieldUpdateResponseDTO.exceptionId;
                                mCalendarEventInfoResource.getData().mOwnerAttendee = calendarFieldUpdateResponseDTO.ownerAttendee;
                                mCalendarEventInfoResource.getData().mAttendees = calendarFieldUpdateResponseDTO.attendees;
                            }
                            mCalendarEventResult.setValue(mCalendarEventInfoResource);
                        }
                    }
                    // Reported for every non-null response, successful or not. The source is then
                    // removed, so later emissions from this update are ignored.
                    mUpdateEventResult.setValue(new Pair<Integer, Boolean>(updateRequest.fieldType, calendarFieldUpdateResponseDTO.success));
                    mCalendarEventResult.removeSource(updateStatus);
                    // Inform React Native code of new update
                    ReactNativeHost reactNativeHost = ((LucidAndroidApplication) getApplication()).getReactNativeHost();
                    // The React Native side is told that calendar data changed only when both a
                    // host and an instance manager exist.
                    if (reactNativeHost != null) {
                        ReactInstanceManager reactInstanceManager = reactNativeHost.getReactInstanceManager();
                        if (reactInstanceManager != null) {
                            InboxReactFragment.sendEvent(reactInstanceManager.getCurrentReactContext(),
                                    "CalendarDbUpdate", null);
                        }
                    }
                }
            }
        });
    }

    /**
     * Stores the user's choice from the repeating-event dialog, which the next updateEventField
     * without attendees consumes.
     */
    public void setEventSelection(int eventSelection) {
        this.mEventSelection = eventSelection;
    }

    /**
     * Replaces the record chosen from the event, and it is emitted at once as a success.
     */
    public void setPrimaryRecord(SalesforceRecordInfo recordInfo) {
        mRequestedPrimaryRecord.setValue(RequestedPrimaryRecord.forRecord(recordInfo));
    }

    public LiveData<Resource<CalendarEventInfo>> getCalendarData() {
        return mCalendarEventResult;
    }

    public SingleLiveEvent<Pair<Integer, Boolean>> getUpdateStatus() {
        return mUpdateEventResult;
    }

    public SingleLiveEvent<CalendarFieldUpdateRequestDTO> getUpdateEventRequest() {
        return mUpdateEventRequest;
    }

    /**
     * Each message triggers a new dial-in parse through mParsedConferenceCallData.
     */
    public void setConferenceCallRequest(String message) {
        mConferenceCallRequest.setValue(message);
    }

    public LiveData<ConferenceDialInDTO> getConferenceCallData() {
        return mParsedConferenceCallData;
    }

    /**
     * Emits nothing until a primary record has been requested, either by a loaded event or by
     * setPrimaryRecord.
     */
    public LiveData<Resource<SalesforceRecordInfo>> getPrimaryRecordData() {
        return mPrimaryRecordLiveData;
    }
}
