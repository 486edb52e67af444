/*
 * Builds the two models the event editor works on, and checks whether meeting rooms can be
 * offered. fetchEditEventInfo returns a LiveData at once in the loading state, then fills an
 * original and a current CalendarEventModel on the disk thread. They come either from an existing
 * event with its attendees and reminders, or from the chosen writable calendar plus the caller's
 * new-event details, and the result is success or error code 4. checkConferenceRoomPermission
 * likewise answers on the network thread, mapping the status returned by the server for Gmail API
 * accounts to a ConferenceRoomPermissionResult.
 */
package com.android.calendar.repository;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.provider.CalendarContract;
import android.text.TextUtils;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.android.calendar.CalendarEventModel;
import com.android.calendar.CalendarUIProvider;
import com.android.calendar.Utils;
import com.android.calendar.event.model.AttendeeInfo;
import com.android.calendar.event.model.CalendarEditEventInfo;
import com.android.calendar.event.model.ConferenceRoomPermissionRequest;
import com.android.calendar.event.model.ConferenceRoomPermissionResponse;
import com.android.calendar.event.model.ConferenceRoomPermissionResult;
import com.android.calendar.event.model.RequestedEventInfo;
import com.android.email.mail.store.gmailapi.calendar.GoogleCalendarApi;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.Account;
import com.calvovik.android.R;
import com.calvovik.android.data.AppExecutors;
import com.calvovik.android.data.model.Resource;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Loads the event being edited (or the defaults of a new one) from CalendarContract, and asks the
 * calendar server whether meeting rooms may be booked for an account.
 */
public class CalendarEditEventRepository {

    /**
     * loadNewEvent reads columns by these positions, so reordering the array shifts every getter
     * there.
     */
    private static final String[] CALENDAR_PROJECTION = {
            CalendarContract.Calendars._ID,                     // 0
            CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,   // 1
            CalendarContract.Calendars.OWNER_ACCOUNT,           // 2
            CalendarContract.Calendars.CALENDAR_COLOR,          // 3
            CalendarContract.Calendars.ACCOUNT_NAME,            // 4
            CalendarContract.Calendars.ACCOUNT_TYPE,            // 5
            CalendarContract.Calendars.MAX_REMINDERS,           // 6
            CalendarContract.Calendars.ALLOWED_REMINDERS,       // 7
            CalendarContract.Calendars.ALLOWED_ATTENDEE_TYPES,  // 8
            CalendarContract.Calendars.ALLOWED_AVAILABILITY,    // 9
    };
    /**
     * Only calendars the user can at least contribute to, and that are synced, can hold a new
     * event; the access level is bound as a query argument.
     */
    private static final String WRITABLE_CALENDARS = CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL + ">=? AND "
            + CalendarContract.Calendars.SYNC_EVENTS + "=1";
    /**
     * Holds an account name, which loadNewEvent compares with the ACCOUNT_NAME column.
     */
    static final String PREF_DEFAULT_CALENDAR = "preference_defaultCalendar";

    private final Application mApplication;

    public CalendarEditEventRepository(Application application) {
        mApplication = application;
    }

    /**
     * Loads the event eventId, or for -1 a new event in calendar calendarId (-1: the default
     * calendar) filled from newEventInfo. Error 4 when the event or a writable calendar is missing.
     */
    public LiveData<Resource<CalendarEditEventInfo>> fetchEditEventInfo(final ContentResolver resolver, final long eventId,
            final long calendarId, final RequestedEventInfo.NewEventInfo newEventInfo) {
        final MutableLiveData<Resource<CalendarEditEventInfo>> result = new MutableLiveData<>();
        // Set synchronously so observers see loading before the disk thread starts.
        result.setValue(Resource.<CalendarEditEventInfo>loading(null));
        AppExecutors.getInstance().executeOnDiskIO(() -> {
            try {
                CalendarEditEventInfo info = new CalendarEditEventInfo();
                // Each model gets its own load, so the two are separate objects; && skips the
                // second load when the first found nothing.
                boolean found = eventId != -1
                        ? loadEvent(resolver, eventId, info.mOriginalModel) && loadEvent(resolver, eventId, info.mCurrentModel)
                        : loadNewEvent(resolver, calendarId, newEventInfo, info.mOriginalModel)
                        && loadNewEvent(resolver, calendarId, newEventInfo, info.mCurrentModel);
                result.postValue(found ? Resource.success(info) : Resource.<CalendarEditEventInfo>error(4, null, null));
            } catch (SecurityException e) {
                // A SecurityException from the provider, as when calendar permission is missing,
                // is reported as the same error 4 as a missing event.
                result.postValue(Resource.<CalendarEditEventInfo>error(4, null, null));
            }
        });
        return result;
    }

    private boolean loadEvent(ContentResolver resolver, long eventId, CalendarEventModel model) {
        // A null cursor or no row ends the load with false, before attendees or reminders are
        // read.
        try (Cursor c = resolver.query(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId),
                CalendarUIProvider.EVENT_PROJECTION, null, null, null)) {
            if (c == null || !c.moveToFirst()) {
                return false;
            }
            model.mId = c.getLong(0);
            model.mTitle = c.getString(1);
            model.mRrule = c.getString(2);
            model.mAllDay = c.getInt(3) != 0;
            model.mCalendarId = c.getLong(4);
            model.mStart = c.getLong(5);
            model.mSyncId = c.getString(6);
            model.mTimezone = c.getString(7);
            model.mDescription = c.getString(8);
            model.mLocation = c.getString(9);
            model.setCalendarColor(c.getInt(11));
            // A null event colour falls back to the calendar colour, so an event colour is set
            // either way.
            model.setEventColor(c.isNull(12) ? c.getInt(11) : c.getInt(12));
            model.mOrganizer = c.getString(14);
            model.mHasAlarm = c.getInt(15) != 0;
            model.mCalendarMaxReminders = c.getInt(16);
            model.mCalendarAllowedReminders = c.getString(17);
            // When column 20 is null, the end is the start plus the duration string in column 21;
            // e.g. a start of 1,000,000 and a duration of 3,600,000 ms give an end of 4,600,000.
            model.mEnd = c.isNull(20) ? model.mStart + durationMillis(c.getString(21)) : c.getLong(20);
            model.mAvailability = c.getInt(23);
            model.mAccessLevel = c.getInt(24);
            model.mSelfAttendeeStatus = c.getInt(25);
            model.mCalendarDisplayName = c.getString(26);
            model.mOwnerAccount = c.getString(27);
            model.mCalendarAccountName = c.getString(29);
            model.mCalendarAccountType = c.getString(30);
            model.mCalendarAllowedAttendeeTypes = c.getString(31);
            model.mCalendarAllowedAvailability = c.getString(32);
            // The user is the organizer when the organizer equals the calendar's owner account;
            // two nulls also count as equal.
            model.mIsOrganizer = TextUtils.equals(model.mOrganizer, model.mOwnerAccount);
            model.mOriginalStart = model.mStart;
            model.mOriginalEnd = model.mEnd;
        }
        try (Cursor c = resolver.query(CalendarContract.Attendees.CONTENT_URI, CalendarUIProvider.ATTENDEES_PROJECTION,
                CalendarContract.Attendees.EVENT_ID + "=?", new String[]{String.valueOf(eventId)}, null)) {
            while (c != null && c.moveToNext()) {
                CalendarEventModel.Attendee attendee = new CalendarEventModel.Attendee(c.getInt(0), c.getString(1),
                        c.getString(2), c.getInt(4), c.getString(5), c.getString(6), c.getInt(3), c.getInt(7));
                if (TextUtils.isEmpty(attendee.mEmail)) {
                    continue;
                }
                // Resource attendees are rooms and go to mMeetingRoomMap keyed by email, where a
                // repeated email keeps the last row. Other attendees are guests, except the
                // calendar owner, who is matched case-insensitively.
                if (attendee.mType == CalendarContract.Attendees.TYPE_RESOURCE) {
                    model.mMeetingRoomMap.put(attendee.mEmail, attendee);
                } else if (!attendee.mEmail.equalsIgnoreCase(model.mOwnerAccount)) {
                    model.addAttendee(attendee);
                }
            }
        }
        // Reminders come sorted by minutes, ascending, and mReminders keeps that order.
        try (Cursor c = resolver.query(CalendarContract.Reminders.CONTENT_URI,
                new String[]{CalendarContract.Reminders.MINUTES, CalendarContract.Reminders.METHOD},
                CalendarContract.Reminders.EVENT_ID + "=?", new String[]{String.valueOf(eventId)},
                CalendarContract.Reminders.MINUTES)) {
            while (c != null && c.moveToNext()) {
                model.mReminders.add(CalendarEventModel.ReminderEntry.valueOf(c.getInt(0), c.getInt(1)));
            }
        }
        // An event with no attendees or reminders still loads.
        return true;
    }

    /**
     * A parse failure gives 0, so the event ends where it starts.
     */
    private static long durationMillis(String duration) {
        com.android.calendarcommon2.Duration d = new com.android.calendarcommon2.Duration();
        try {
            d.parse(duration);
            return d.getMillis();
        } catch (com.android.calendarcommon2.DateException e) {
            return 0;
        }
    }

    /** A new event in the requested, the preferred or else the first writable calendar. */
    private boolean loadNewEvent(ContentResolver resolver, long calendarId,
            RequestedEventInfo.NewEventInfo newEventInfo, CalendarEventModel model) {
        // Null when the key is unset, in which case no preferred calendar is matched.
        String preferred = Utils.getSharedPreferences(mApplication).getString(PREF_DEFAULT_CALENDAR, null);
        try (Cursor c = resolver.query(CalendarContract.Calendars.CONTENT_URI, CALENDAR_PROJECTION, WRITABLE_CALENDARS,
                new String[]{String.valueOf(CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR)}, null)) {
            // Positions rather than ids are stored, so the chosen row can be revisited after the
            // scan; -1 means not seen.
            int first = -1, preferredPos = -1, requestedPos = -1;
            while (c != null && c.moveToNext()) {
                if (first == -1) {
                    first = c.getPosition();
                }
                // The requested calendar is used only when it is writable, since only writable
                // rows are scanned.
                if (calendarId != -1 && c.getLong(0) == calendarId) {
                    requestedPos = c.getPosition();
                }
                // Only the first calendar of the preferred account is taken.
                if (preferredPos == -1 && preferred != null && preferred.equals(c.getString(4))) {
                    preferredPos = c.getPosition();
                }
            }
            // Priority is requested, then preferred, then first. For example, rows id 3 (account
            // P) and id 7 (account Q), with preference Q and calendarId -1, choose id 7;
            // calendarId 3 would choose id 3.
            int chosen = requestedPos != -1 ? requestedPos : preferredPos != -1 ? preferredPos : first;
            // A null cursor also ends here, because the loop never ran, so c is not used when
            // null.
            if (chosen == -1) {
                return false;
            }
            c.moveToPosition(chosen);
            model.mCalendarId = c.getLong(0);
            model.mCalendarDisplayName = c.getString(1);
            model.mOwnerAccount = c.getString(2);
            model.setCalendarColor(c.getInt(3));
            model.mCalendarAccountName = c.getString(4);
            model.mCalendarAccountType = c.getString(5);
            model.mCalendarMaxReminders = c.getInt(6);
            model.mCalendarAllowedReminders = c.getString(7);
            model.mCalendarAllowedAttendeeTypes = c.getString(8);
            model.mCalendarAllowedAvailability = c.getString(9);
        }
        // Without details, the new event gets only calendar fields.
        if (newEventInfo != null) {
            model.mTitle = newEventInfo.mTitle;
            model.mLocation = newEventInfo.mLocation;
            model.mSourceEventTitle = newEventInfo.mSourceEventTitle;
            model.mSourceEventStartTimeInMillis = newEventInfo.mSourceEventStartDateMillis;
            if (newEventInfo.mAttendees != null) {
                for (AttendeeInfo attendee : newEventInfo.mAttendees) {
                    // Guests without an email, and the owner's own address, are skipped, ignoring
                    // case.
                    if (!TextUtils.isEmpty(attendee.email) && !attendee.email.equalsIgnoreCase(model.mOwnerAccount)) {
                        model.addAttendee(new CalendarEventModel.Attendee(attendee.name, attendee.email));
                    }
                }
            }
        }
        return true;
    }

    /**
     * Whether the account may look up and book meeting rooms: only Gmail API accounts of an
     * organization whose directory lets it read calendar resources.
     */
    public LiveData<Resource<ConferenceRoomPermissionResponse>> checkConferenceRoomPermission(
            final ConferenceRoomPermissionRequest request) {
        final MutableLiveData<Resource<ConferenceRoomPermissionResponse>> result = new MutableLiveData<>();
        // Answered at once with error 4 and no loading state, so no thread is started.
        if (request == null || TextUtils.isEmpty(request.getAccountEmail())) {
            result.setValue(Resource.<ConferenceRoomPermissionResponse>error(4, null, null));
            return result;
        }
        result.setValue(Resource.<ConferenceRoomPermissionResponse>loading(null));
        AppExecutors.getInstance().executeOnNetworkIO(() -> {
            String email = request.getAccountEmail();
            ConferenceRoomPermissionResult permission = ConferenceRoomPermissionResult.NOT_AVAILABLE;
            // With the enableConferenceRooms resource off, no account is looked up and the answer
            // is NOT_AVAILABLE.
            Account account = mApplication.getResources().getBoolean(R.bool.enableConferenceRooms)
                    ? Account.restoreAccountWithAddress(mApplication, email) : null;
            // Accounts of other protocols, or addresses with no account, also succeed with
            // NOT_AVAILABLE rather than an error.
            if (account != null && mApplication.getString(R.string.protocol_gmail_api).equals(account.getProtocol(mApplication))) {
                try {
                    permission = toPermission(new GoogleCalendarApi(mApplication, account).getConferenceRoomPermission());
                } catch (IOException | MessagingException e) {
                    // Network or mail errors post error 6 and return, so no success follows.
                    result.postValue(Resource.<ConferenceRoomPermissionResponse>error(6, null, null));
                    return;
                }
            }
            // The response carries the requested email together with the result.
            result.postValue(Resource.success(new ConferenceRoomPermissionResponse(email, null, permission)));
        });
        return result;
    }

    /** 200: allowed; 401/403: the account may not read resources; anything else: no rooms. */
    static ConferenceRoomPermissionResult toPermission(int httpStatus) {
        // For example, 200 gives ALLOWED, 403 gives NOT_AUTHORIZED, and 404 or 500 give
        // NOT_AVAILABLE.
        if (httpStatus == HttpURLConnection.HTTP_OK) {
            return ConferenceRoomPermissionResult.ALLOWED;
        } else if (httpStatus == HttpURLConnection.HTTP_UNAUTHORIZED || httpStatus == HttpURLConnection.HTTP_FORBIDDEN) {
            return ConferenceRoomPermissionResult.NOT_AUTHORIZED;
        }
        return ConferenceRoomPermissionResult.NOT_AVAILABLE;
    }
}
