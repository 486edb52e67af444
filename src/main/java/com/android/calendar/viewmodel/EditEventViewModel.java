/*
 * Holds the state of an event edit screen and exposes it as LiveData chains. A request posted
 * through setRequestedEventInfo is loaded by the edit-event repository and adjusted: times,
 * default color, missing fields, URI and Salesforce log models. When needed, it is then enriched
 * on a network thread with an existing Salesforce related record. The adjusted current model
 * becomes mCalendarEventModel, the shared state that the fragment callbacks change directly.
 * Attendee and room changes call updateEventFreeTime, whose request drives the free-time chain,
 * which writes unavailable attendees back into the model. Because switchMap and map are lazy, each
 * chain runs only while its getter's LiveData is observed.
 */
package com.android.calendar.viewmodel;

import android.app.Application;
import android.content.ContentUris;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.arch.core.util.Function;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;

import com.android.calendar.CalendarAddAttendeeFragment;
import com.android.calendar.CalendarEventModel;
import com.android.calendar.CalendarItem;
import com.android.calendar.CalendarTemplateListFragment;
import com.android.calendar.FindFreeTimeListFragment;
import com.android.calendar.event.EditEventAddAttendeesFragment;
import com.android.calendar.event.EditEventHelper;
import com.android.calendar.event.EditEventSelectCalendarFragment;
import com.android.calendar.event.model.CalendarEditEventInfo;
import com.android.calendar.event.model.ConferenceRoomPermissionRequest;
import com.android.calendar.event.model.ConferenceRoomPermissionResponse;
import com.android.calendar.event.model.FreeTimeInfoRequestDTO;
import com.android.calendar.event.model.RequestedEventInfo;
import com.android.calendar.event.model.SalesforceLogEventModel;
import com.android.calendar.event.model.SalesforceRecordInfo;
import com.android.calendar.repository.CalendarEditEventRepository;
import com.android.calendar.repository.FindFreeTimeRepository;
import com.android.common.model.Consumable;
import com.android.emailcommon.dto.CalendarFreeTimeDTO;
import com.android.mail.compose.AbstractInsertLocationFragment;
import com.calvovik.android.crm.prefs.RIQDefaultSharedPreferences;
import com.calvovik.android.data.AppExecutors;
import com.calvovik.android.data.model.ConsumableResource;
import com.calvovik.android.data.model.Recipient;
import com.calvovik.android.data.model.Resource;
import com.calvovik.android.data.util.RIQLogTracer;
import com.calvovik.android.salesforce.SalesforceLogEventRequest;
import com.calvovik.android.salesforce.SalesforceLogEventResponse;
import com.calvovik.android.salesforce.SalesforceMetadata;
import com.calvovik.android.salesforce.SalesforcePrimaryRecordRepository;
import com.calvovik.crmprovider.dto.client.CrmEventDTO;
import com.calvovik.crmprovider.dto.client.CrmPersonDTO;
import com.calvovik.dto.client.AbstractDTO;
import com.calvovik.dto.client.EmailTemplateDTO;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ViewModel for editing a calendar event. It provides the CalendarEventModel, free times and Salesforce logging state.
 */
public class EditEventViewModel extends AndroidViewModel implements CalendarAddAttendeeFragment.CalendarAddAttendeeListener, EditEventAddAttendeesFragment.EditEventAddAttendeesListener,
        EditEventSelectCalendarFragment.SelectedCalendarFragmentListener, AbstractInsertLocationFragment.Listener, CalendarTemplateListFragment.CalendarEmailTemplateListListener, FindFreeTimeListFragment.FindFreeTimeListener {

    private static final String TAG_LOG = "EditEventViewModel";

    static {
        // Registers the class for logging trace.
        new RIQLogTracer(TAG_LOG, 70);
    }

    /**
     * Starts as an empty model, so callbacks that arrive before loading change this placeholder;
     * the loaded current model replaces it once the event result is adjusted.
     */
    private CalendarEventModel mCalendarEventModel = new CalendarEventModel();
    private final CalendarEditEventRepository mEditEventRepository;
    private final FindFreeTimeRepository mFindFreeTimeRepository;
    /**
     * Current Salesforce log model, set when the log models are built during loading and again by
     * onLogEventModelChanged.
     */
    private SalesforceLogEventModel mLogEventModel;

    private final MutableLiveData<RequestedEventInfo> mEventRequestInfo = new MutableLiveData<>();
    /**
     * Emits the loaded event, adjusted in the inner map and possibly enriched in the outer
     * switchMap; it is recomputed for every new request value.
     */
    private final LiveData<Resource<CalendarEditEventInfo>> mModelResult;

    private final MutableLiveData<FreeTimeInfoRequestDTO> mFindFreeTimeRequestInfo = new MutableLiveData<>();
    /**
     * Free-time result; its mapping also copies unavailable attendees into mCalendarEventModel.
     */
    private final LiveData<CalendarFreeTimeDTO> mFindFreeTimeResult;

    /**
     * Carries a fragment index: 1 after onAddEmailTemplate, 0 after onInsertEmailTemplate, 2 after
     * a free-time pick.
     */
    private final MutableLiveData<Consumable<Integer>> mShowWhichFragmentLiveData = new MutableLiveData<>();
    /**
     * Emits the model's own attendee map instance each time an attendee is added or removed.
     */
    private final MutableLiveData<LinkedHashMap<String, CalendarEventModel.Attendee>> mUpdatedAttendeeLiveData = new MutableLiveData<>();
    private final MutableLiveData<ConferenceRoomPermissionRequest> mConferenceRoomPermissionRequest = new MutableLiveData<>();
    /**
     * Permission result for the request set by checkMeetingRoomPermission.
     */
    private final LiveData<Resource<ConferenceRoomPermissionResponse>> mConferenceRoomPermission;

    /**
     * Current log model for observers, set during loading and by onLogEventModelChanged.
     */
    private final MutableLiveData<SalesforceLogEventModel> mLogEventInfo = new MutableLiveData<>();

    private final MutableLiveData<SalesforceLogEventRequest> mLogEventRequest = new MutableLiveData<>();
    /**
     * Result of the last log or update request; switchMap drops the previous call's LiveData when
     * a new request arrives.
     */
    private final LiveData<ConsumableResource<SalesforceLogEventResponse>> mLogEventResponse;

    public EditEventViewModel(@NonNull Application application) {
        super(application);

        // Both repositories are created per view model with the application context.
        mEditEventRepository = new CalendarEditEventRepository(application);
        mFindFreeTimeRepository = new FindFreeTimeRepository(application);

        // A null request maps to a LiveData that never emits, so observers see nothing instead of
        // a stale response.
        mLogEventResponse = Transformations.switchMap(mLogEventRequest, (Function<SalesforceLogEventRequest, LiveData<ConsumableResource<SalesforceLogEventResponse>>>) input -> {
            if (input != null) {
                return SalesforcePrimaryRecordRepository.updateOrLogEvent(getApplication(), input.eventDTO, input.shouldUpdate, input.originalEventDTO);
            } else {
                return new MutableLiveData<>();
            }
        });

        // Every new request value starts a repository check; checkMeetingRoomPermission is what
        // keeps repeated requests for the same account from reaching here.
        mConferenceRoomPermission = Transformations.switchMap(mConferenceRoomPermissionRequest, (Function<ConferenceRoomPermissionRequest, LiveData<Resource<ConferenceRoomPermissionResponse>>>) input ->
                mEditEventRepository.checkConferenceRoomPermission(input)
        );

        // Each free-time request replaces the previous fetch; the request's account, window,
        // duration and email list are passed through unchanged.
        mFindFreeTimeResult = Transformations.switchMap(mFindFreeTimeRequestInfo, (Function<FreeTimeInfoRequestDTO, LiveData<CalendarFreeTimeDTO>>) input -> {

            LiveData<CalendarFreeTimeDTO> data = mFindFreeTimeRepository.fetchFreeTimes(input.mCalendarAccountName, input.mFreeTimeStart,
                    input.mFreeTimeEnd, input.mDurationInMinutes, input.mEmailList, true);

            // The result is posted from the background request, so it is read when it arrives.
            return Transformations.map(data, (Function<CalendarFreeTimeDTO, CalendarFreeTimeDTO>) freeTime -> {
                // Only the first free-time item's unavailable attendees are copied, and only when
                // the list is non-empty; an empty or missing result leaves the model's list as it
                // was.
                if (freeTime != null && freeTime.freeTimeItems != null && !freeTime.freeTimeItems.isEmpty()) {
                    mCalendarEventModel.mUnavailableAttendees = new ArrayList<>(freeTime.freeTimeItems.get(0).unavailableAttendees);
                }
                return freeTime;
            });
        });

        // Two stages: the inner switchMap loads and adjusts the event info, and the outer
        // switchMap may delay the result while a related record is fetched.
        mModelResult = Transformations.switchMap(Transformations.switchMap(mEventRequestInfo, (Function<RequestedEventInfo, LiveData<Resource<CalendarEditEventInfo>>>) input -> Transformations.map(mEditEventRepository.fetchEditEventInfo(getApplication().getContentResolver(), input.mEventId, input.mCalendarId, input.mNewEventInfo), (Function<Resource<CalendarEditEventInfo>, Resource<CalendarEditEventInfo>>) input1 -> {

            // Adjustments run only when the resource status is 1 and data is present; any other
            // resource passes through untouched.
            if (input1 != null && input1.mStatus == 1 && input1.getData() != null) {
                // Both times must be given, since -1 means unset; then they override the start and
                // end of the current model and also its original start and end, e.g. a requested
                // 09:00 to 10:00 replaces stored times on both.
                if (input.mStartMillis != -1 && input.mEndMillis != -1) {
                    input1.getData().mCurrentModel.mStart = input.mStartMillis;
                    input1.getData().mCurrentModel.mEnd = input.mEndMillis;
                    input1.getData().mCurrentModel.mOriginalStart = input.mStartMillis;
                    input1.getData().mCurrentModel.mOriginalEnd = input.mEndMillis;

                    // The occurrence counts as first in its series when the requested start equals
                    // the stored event's start.
                    input1.getData().mCurrentModel.mIsFirstEventInSeries = (input.mStartMillis == input1.getData().mOriginalModel.mStart);

                    // A zero end gets one hour after the start, e.g. start 1,000,000 ms gives end
                    // 4,600,000 ms.
                    if (input1.getData().mCurrentModel.mEnd == 0) {
                        input1.getData().mCurrentModel.mEnd = input.mStartMillis + DateUtils.HOUR_IN_MILLIS;
                    }
                }

                // No valid start time yet: use the default start and end times
                if (input1.getData().mCurrentModel.mStart <= 0) {
                    // With no positive start, default start and end times are derived from the
                    // current clock through EditEventHelper.
                    long startTime = EditEventHelper.constructDefaultStartTime(System.currentTimeMillis());
                    input1.getData().mCurrentModel.mStart = startTime;
                    input1.getData().mCurrentModel.mEnd = EditEventHelper.constructDefaultEndTime(startTime);
                }

                // A color of -1 means none was set, so the calendar's color is used.
                if (input1.getData().mCurrentModel.getEventColor() == -1) {
                    // Use calendar color if not already specified
                    input1.getData().mCurrentModel.setEventColor(input1.getData().mCurrentModel.getCalendarColor());
                }

                // Unforced permission check for the event's account; it is skipped when the last
                // request was for the same account.
                checkMeetingRoomPermission(input1.getData().mCurrentModel.mCalendarAccountName, input1.getData().mCurrentModel.mCalendarAccountType, false);

                // Log models are built only for a Salesforce organization without event capture;
                // original and current get separate instances, so edits to the current one leave
                // the original intact.
                if (RIQDefaultSharedPreferences.getInstance(getApplication()).isSalesforceOrganization() && !SalesforceMetadata.isEventCaptureEnabled(getApplication())) {
                    // Salesforce org without event capture: initialize the log related records models.
                    SalesforceLogEventModel originalLogModel = new SalesforceLogEventModel();
                    input1.getData().mOriginalModel.mLogEventModel = originalLogModel;

                    SalesforceLogEventModel currentLogModel = new SalesforceLogEventModel();
                    input1.getData().mCurrentModel.mLogEventModel = currentLogModel;
                    mLogEventModel = currentLogModel;

                    if (input.mRecordInfo != null) {
                        if (TextUtils.equals(input.mRecordInfo.mType, "Lead") || TextUtils.equals(input.mRecordInfo.mType, "Contact")) {
                            // If the requested record is a lead or contact, use it as "who"
                            ArrayList<SalesforceRecordInfo> leadRecords = new ArrayList<>();
                            leadRecords.add(input.mRecordInfo);
                            // The current model gets its own copy of the list, so changing its
                            // whos does not alter the original's.
                            originalLogModel.setDisplayWhos(leadRecords);
                            currentLogModel.setDisplayWhos(new ArrayList<>(leadRecords));

                            // An existing event (id not -1) opened with a lead or contact record
                            // is marked as already logged.
                            if (input1.getData().mOriginalModel.mId != -1) {
                                currentLogModel.setAlreadyLogged(true);
                            }
                        } else if (!TextUtils.equals(input.mRecordInfo.mType, "User")) {
                            // If the requested record is any other type except user, use it as "what"
                            originalLogModel.setDisplayWhat(input.mRecordInfo);
                            currentLogModel.setDisplayWhat(input.mRecordInfo);

                            if (input1.getData().mOriginalModel.mId != -1) {
                                currentLogModel.setAlreadyLogged(true);
                            }
                        } // User records are not used as related records
                    }

                    // Transformations callbacks run on the main thread, which allows setValue
                    // here.
                    mLogEventInfo.setValue(input1.getData().mCurrentModel.mLogEventModel);
                }

                // Keep only the missing fields that are shown
                if (input.mMissingFields != null) {
                    // Keeps only the location and description flags; conferenceLinkMissing and
                    // unknown names are dropped, e.g. locationMissing plus conferenceLinkMissing
                    // gives just locationMissing. If nothing remains, the model's missing fields
                    // are left unchanged.
                    Set<String> viewableFields = new HashSet<>();
                    for (String field : input.mMissingFields) {
                        switch (field) {
                            case "locationMissing":
                            case "descriptionMissing":
                                viewableFields.add(field);
                                break;
                            case "conferenceLinkMissing":
                                break;
                        }
                    }

                    if (!viewableFields.isEmpty()) {
                        input1.getData().mCurrentModel.mMissingFields = viewableFields;
                    }
                }

                if (input.mEventId != -1) {
                    // Existing events get their content URI, built from the events table URI and
                    // the event id, in both models.
                    Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, input.mEventId);
                    input1.getData().mOriginalModel.mUri = uri.toString();
                    input1.getData().mCurrentModel.mUri = uri.toString();
                }

                // From here on, every callback changes the loaded current model rather than the
                // placeholder.
                mCalendarEventModel = input1.getData().mCurrentModel;

            }

            return input1;
        })), (Function<Resource<CalendarEditEventInfo>, LiveData<Resource<CalendarEditEventInfo>>>) input -> {
            // A fresh LiveData per emission, so a pending fetch for an older result cannot update
            // the new one.
            MutableLiveData<Resource<CalendarEditEventInfo>> result = new MutableLiveData<>();

            if (input != null && input.mStatus == 1 && input.getData() != null) {
                CalendarEventModel originalModel = input.getData().mOriginalModel;
                final CalendarEventModel currentModel = input.getData().mCurrentModel;

                // A fetch happens for an existing event whose original log model lacks a CRM what,
                // or for a new event whose current log model lacks one and which has a source
                // event start and title. Log models exist only if the Salesforce branch above ran;
                // every other case is emitted at once.
                if (originalModel.mId != -1 &&
                        originalModel.mLogEventModel != null && originalModel.mLogEventModel.getCrmWhat() == null) {
                    // If editing an existing event, and no CRM related record, fetch what related record
                } else if (originalModel.mId == -1 &&
                        currentModel.mLogEventModel != null && currentModel.mLogEventModel.getCrmWhat() == null &&
                        currentModel.mSourceEventStartTimeInMillis > 0 && currentModel.mSourceEventTitle != null) {
                    // If creating a new event, and no CRM related record, fetch what related record
                } else {
                    // otherwise, return result
                    result.setValue(input);
                    return result;
                }

                // Observers first see loading, then the success posted from the network thread.
                result.setValue(Resource.loading(null));

                // The source event's start and title are preferred for the lookup, falling back to
                // the current model's values.
                final long startTime = (currentModel.mSourceEventStartTimeInMillis <= 0) ? currentModel.mStart : currentModel.mSourceEventStartTimeInMillis;
                final String title = (currentModel.mSourceEventTitle == null) ? currentModel.mTitle : currentModel.mSourceEventTitle;
                // Runs on the network executor, so results must be delivered with postValue.
                AppExecutors.getInstance().executeOnNetworkIO(() -> {
                    // Fetch and populate related record, and post result
                    Resource<String> primaryRecordData = SalesforcePrimaryRecordRepository.getExistingSalesforceEvent(title, startTime);

                    // On status 1 with a non-empty JSON body, the parsed record becomes the what
                    // of both log models.
                    if (primaryRecordData.mStatus == 1) {
                        // Update what and alreadyLogged
                        String jsonString = primaryRecordData.getData();
                        if (!TextUtils.isEmpty(jsonString)) {
                            try {
                                JSONObject jsonObject = new JSONObject(jsonString);

                                SalesforceRecordInfo recordInfo = SalesforceRecordInfo.parseRecordInfoFromJSONObject(jsonObject);
                                originalModel.mLogEventModel.setDisplayWhat(recordInfo);
                                currentModel.mLogEventModel.setDisplayWhat(recordInfo);

                                // Already-logged is set only for an existing event whose JSON has
                                // an eventId key.
                                currentModel.mLogEventModel.setAlreadyLogged(originalModel.mId != -1 && jsonObject.has("eventId"));
                            } catch (JSONException e) {
                                // A parse failure is only logged; the result below is still posted
                                // with the data unchanged.
                                Log.e(TAG_LOG, "Could not parse related record", e);
                            }
                        }
                    } else {
                        // A failed fetch is logged and the result below is still posted as success
                        // with the data unchanged.
                        Log.w(TAG_LOG, "Fetching primary record error " + primaryRecordData.getError());
                    }

                    // Success is posted whatever the fetch outcome, with the same data object,
                    // which may have been enriched.
                    result.postValue(Resource.success(input.getData()));
                });
            } else {
                result.setValue(input);
            }

            return result;
        });
    }

    /**
     * getEventModel emits only after this is called, and each call reloads and readjusts the
     * event.
     */
    public void setRequestedEventInfo(RequestedEventInfo requestInfo) {
        mEventRequestInfo.setValue(requestInfo);
    }

    public LiveData<Resource<CalendarEditEventInfo>> getEventModel() {
        return mModelResult;
    }

    public LiveData<CalendarFreeTimeDTO> fetchFreeTime() {
        return mFindFreeTimeResult;
    }

    public LiveData<LinkedHashMap<String, CalendarEventModel.Attendee>> getUpdatedAttendeeInfo() {
        return mUpdatedAttendeeLiveData;
    }

    public LiveData<Consumable<Integer>> getShowWhichFragmentLiveData() {
        return mShowWhichFragmentLiveData;
    }

    /**
     * A new request is sent only when none exists, the account email differs, or forceUpdate is
     * set; e.g. two unforced calls for the same account send one request.
     */
    public void checkMeetingRoomPermission(String accountName, String accountType, boolean forceUpdate) {
        ConferenceRoomPermissionRequest lastRequest = mConferenceRoomPermissionRequest.getValue();
        if (lastRequest == null || !TextUtils.equals(lastRequest.getAccountEmail(), accountName) || forceUpdate) {
            mConferenceRoomPermissionRequest.setValue(new ConferenceRoomPermissionRequest(accountName, accountType, forceUpdate));
        }
    }

    public LiveData<Resource<ConferenceRoomPermissionResponse>> getConferenceRoomPermission() {
        return mConferenceRoomPermission;
    }

    public void updateEventFreeTime() {
        // Queries availability for every attendee email plus every meeting-room key, over the
        // model's current start and end, with duration 0.
        ArrayList<String> emailList = new ArrayList<>(mCalendarEventModel.mAttendeeMap.keySet());
        emailList.addAll(mCalendarEventModel.mMeetingRoomMap.keySet()); // duration is 0
        mFindFreeTimeRequestInfo.setValue(new FreeTimeInfoRequestDTO(emailList, mCalendarEventModel.mCalendarAccountName, mCalendarEventModel.mStart, mCalendarEventModel.mEnd, 0));
    }

    /**
     * Updates the stored model and republishes it to observers of getLogEventModel.
     */
    public void onLogEventModelChanged(SalesforceLogEventModel model) {
        mLogEventModel = model;
        mLogEventInfo.setValue(mLogEventModel);
    }

    public LiveData<SalesforceLogEventModel> getLogEventModel() {
        return mLogEventInfo;
    }

    public LiveData<ConsumableResource<SalesforceLogEventResponse>> getLogEventResponse() {
        return mLogEventResponse;
    }

    /**
     * Switching calendars copies its identity, color and limits, resets the event color to the
     * calendar color, and replaces the reminders with the model's defaults. It then sets the alarm
     * flag from whether any reminder remains, clears meeting rooms, and re-runs the permission
     * check for the new account.
     */
    @Override
    public void onCalendarItemSelected(CalendarItem calendarItem) {
        // update CalendarEventModel
        mCalendarEventModel.mCalendarId = calendarItem.mCalendarId;
        mCalendarEventModel.setCalendarColor(calendarItem.mCalendarColor);
        mCalendarEventModel.setEventColor(mCalendarEventModel.getCalendarColor());
        mCalendarEventModel.mCalendarAccountName = calendarItem.mAccountName;
        mCalendarEventModel.mCalendarDisplayName = calendarItem.mCalendarName;
        mCalendarEventModel.mCalendarAccountType = calendarItem.mCalendarAccountType;
        mCalendarEventModel.mOwnerAccount = calendarItem.mAccountName;
        mCalendarEventModel.mCalendarMaxReminders = calendarItem.mMaxReminders;
        mCalendarEventModel.mCalendarAllowedReminders = calendarItem.mAllowedReminderTypes;
        mCalendarEventModel.mCalendarAllowedAttendeeTypes = calendarItem.mAllowedAttendeeTypes;
        mCalendarEventModel.mCalendarAllowedAvailability = calendarItem.mAllowedAvailability;
        mCalendarEventModel.mReminders.clear();

        mCalendarEventModel.mReminders.addAll(mCalendarEventModel.mDefaultReminders);
        mCalendarEventModel.mHasAlarm = !mCalendarEventModel.mReminders.isEmpty();

        mCalendarEventModel.mMeetingRoomMap.clear();

        checkMeetingRoomPermission(mCalendarEventModel.mCalendarAccountName, mCalendarEventModel.mCalendarAccountType, false);
    }

    @Override
    public void onShortcutAutocompleteEnabled(boolean enabled) {

    }

    @Override
    public void onLocationInserted(String crmLocation, @Nullable String insertedLocation) {
        // The CRM location is kept unless the inserted text extends it, e.g. Office with Office
        // Room 4 gives Office Room 4, while Office with Room 4 gives Office, Room 4; a null insert
        // keeps Office.
        String location = crmLocation;

        if (insertedLocation != null) {
            if (insertedLocation.startsWith(location)) {
                location = insertedLocation;
            } else {
                location += ", " + insertedLocation;
            }
        }

        mCalendarEventModel.mLocation = location.trim();
    }

    @Override
    public void onAttendeeRemoved(String email) {
        // Removes the attendee by email, republishes the map and refreshes free times.
        mCalendarEventModel.mAttendeeMap.remove(email);
        mUpdatedAttendeeLiveData.setValue(mCalendarEventModel.mAttendeeMap);

        updateEventFreeTime();
    }

    @Override
    public void onInviteEmailClicked(String email) {
        // Attendees invited by email alone get an empty name.
        mCalendarEventModel.addAttendee(new CalendarEventModel.Attendee("", email));
        mUpdatedAttendeeLiveData.setValue(mCalendarEventModel.mAttendeeMap);

        updateEventFreeTime();
    }

    @Override
    public void onPersonClicked(AbstractDTO personDTO, int type) {
        // Type 2 adds a CRM person and type 0 adds a recipient, which is also stored as a recent
        // email; other types change nothing.
        switch (type) {
            case 2:
                CrmPersonDTO crmPersonDTO = (CrmPersonDTO) personDTO;
                mCalendarEventModel.addAttendee(new CalendarEventModel.Attendee(crmPersonDTO.getName(), crmPersonDTO.getEmail()));
                mUpdatedAttendeeLiveData.setValue(mCalendarEventModel.mAttendeeMap);

                updateEventFreeTime();
                break;
            case 0:
                Recipient recipient = (Recipient) personDTO;
                RIQDefaultSharedPreferences.getInstance(getApplication()).addRecentEmail(recipient);
                mCalendarEventModel.addAttendee(new CalendarEventModel.Attendee(recipient.getName(), recipient.getEmail()));
                mUpdatedAttendeeLiveData.setValue(mCalendarEventModel.mAttendeeMap);

                updateEventFreeTime();
                break;
        }
    }

    @Override
    public void onFreeTimeItemSelected(long start, long end, List<String> unavailableAttendees) {
        // Adopts the chosen slot and its unavailable attendees, refreshes free times for the new
        // window, then posts fragment index 2.
        mCalendarEventModel.mStart = start;
        mCalendarEventModel.mEnd = end;
        mCalendarEventModel.mUnavailableAttendees = (ArrayList<String>) unavailableAttendees;
        updateEventFreeTime();
        mShowWhichFragmentLiveData.setValue(new Consumable<>(2));
    }

    @Override
    public void onAddEmailTemplate() {
        mShowWhichFragmentLiveData.setValue(new Consumable<>(1));
    }

    @Override
    public void onInsertEmailTemplate(String htmlBody) {
        // The template's HTML body replaces the whole description before index 0 is posted.
        mCalendarEventModel.mDescription = htmlBody;
        mShowWhichFragmentLiveData.setValue(new Consumable<>(0));
    }

    @Override
    public void onEditEmailTemplate(EmailTemplateDTO template) {

    }

    /**
     * Each call replaces the pending request; the log-response chain then starts a new log or
     * update call.
     */
    public void setLogEventRequest(CrmEventDTO eventDTO, boolean shouldUpdate, @Nullable CrmEventDTO originalEventDTO) {
        final SalesforceLogEventRequest salesforceLogEventRequest = new SalesforceLogEventRequest(eventDTO, shouldUpdate, originalEventDTO);
        mLogEventRequest.setValue(salesforceLogEventRequest);
    }

    public void setMeetingRooms(Map<String, CalendarEventModel.Attendee> meetingRooms) {
        // Rooms are replaced wholesale, not merged, before free times are refreshed.
        mCalendarEventModel.mMeetingRoomMap.clear();
        mCalendarEventModel.mMeetingRoomMap.putAll(meetingRooms);

        updateEventFreeTime();
    }
}
