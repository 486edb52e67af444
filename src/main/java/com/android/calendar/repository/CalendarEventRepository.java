/*
 * Reads one calendar event, its attendees and its extended properties from the calendar content
 * provider into a CalendarEventInfo, and writes attendee responses, locations and
 * single-occurrence exceptions back. fetchEventInfo runs the event query, then loadAttendeeData,
 * then loadExtraProperties on the disk-IO executor under the repository's lock, and all three
 * write into the shared mEventInfo field. When attendee rows exist, names and photos are filled in
 * later: loadAttendeeData returns at once and, once contact info arrives, re-emits the caller's
 * LiveData on the main thread. updateField routes each write to an in-place update or an exception
 * insert, and posts the outcome to LiveData from a background thread.
 */
package com.android.calendar.repository;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.android.calendar.CalendarEventModel;
import com.android.calendar.CalendarUIProvider;
import com.android.calendar.event.model.CalendarEventInfo;
import com.android.calendar.event.model.CalendarFieldUpdateResponseDTO;
import com.android.calendar.event.model.SalesforceRecordInfo;
import com.android.common.repository.RIQContactInfoRepository;
import com.android.mail.RIQContactInfo;
import com.google.common.collect.ImmutableMap;
import com.calvovik.android.data.AppExecutors;
import com.calvovik.android.data.model.Resource;
import com.salesforce.network.Listener;
import com.salesforce.network.SalesforcePrimaryRecordSource;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class CalendarEventRepository {

  // Column indices into CalendarUIProvider.EVENT_PROJECTION.
  private static final int EVENT_COLUMN_ID = 0;
  private static final int EVENT_COLUMN_TITLE = 1;
  private static final int EVENT_COLUMN_RRULE = 2;
  private static final int EVENT_COLUMN_ALL_DAY = 3;
  private static final int EVENT_COLUMN_CALENDAR_ID = 4;
  private static final int EVENT_COLUMN_DTSTART = 5;
  /**
   * Indices skip positions, such as 6 to 7 and 15 to 19, because only these projection columns are
   * read here.
   */
  private static final int EVENT_COLUMN_DESCRIPTION = 8;
  private static final int EVENT_COLUMN_EVENT_LOCATION = 9;
  private static final int EVENT_COLUMN_ACCESS_LEVEL = 10;
  private static final int EVENT_COLUMN_CALENDAR_COLOR = 11;
  private static final int EVENT_COLUMN_EVENT_CALENDAR_COLOR = 12;
  private static final int EVENT_COLUMN_HAS_ATTENDEE_DATA = 13;
  private static final int EVENT_COLUMN_ORGANIZER = 14;
  private static final int EVENT_COLUMN_DTEND = 20;
  private static final int EVENT_COLUMN_DURATION = 21;
  private static final int EVENT_COLUMN_AVAILABILITY = 23;
  private static final int EVENT_COLUMN_SELF_ATTENDEE_STATUS = 25;
  private static final int EVENT_COLUMN_CALENDAR_DISPLAY_NAME = 26;
  private static final int EVENT_COLUMN_OWNER_ACCOUNT = 27;
  private static final int EVENT_COLUMN_ORGANIZER_CAN_RESPOND = 28;

  // Column indices into CalendarUIProvider.ATTENDEES_PROJECTION.
  private static final int ATTENDEE_COLUMN_ID = 0;
  private static final int ATTENDEE_COLUMN_NAME = 1;
  private static final int ATTENDEE_COLUMN_EMAIL = 2;
  private static final int ATTENDEE_COLUMN_EVENT_CONTACT_STATUS_COLUMN = 3;
  private static final int ATTENDEE_COLUMN_STATUS = 4;
  private static final int ATTENDEE_COLUMN_PHOTO_URI = 5;
  private static final int ATTENDEE_COLUMN_CONTACT_ID_COLUMN = 6;
  private static final int ATTENDEE_COLUMN_TYPE = 7;

  /**
   * The selection has one placeholder, bound to the event id as a string in loadAttendeeData. The
   * sort orders attendees by name with email breaking ties, so attendeeList keeps that order.
   */
  private static final String ATTENDEES_WHERE = "event_id=?";
  private static final String ATTENDEES_SORT_ORDER = "attendeeName ASC, attendeeEmail ASC";

  /**
   * Event id reported in response DTOs when no new event row was made: every failure and every
   * in-place update.
   */
  private static final long EVENT_ID_NONE = -1L;

  /**
   * updateType values for updateField: 1 and 2 both go to updateEvent, which changes the existing
   * row; 3 inserts an exception for one occurrence; any other value fails at once.
   */
  private static final int THIS_INSTANCE_ONLY = 1;
  private static final int THE_AND_ALL_FOLLOWING_EVENT = 2;
  private static final int THIS_INSTANCE_ONLY_CANCEL = 3;

  private static final int SET_EVENT_LOCATION = 2;

  /**
   * Column names written through ContentValues as plain strings, so each must match the provider's
   * column name exactly.
   */
  private static final String ORIGINAL_INSTANCE_TIME = "originalInstanceTime";
  private static final String EVENT_STATUS = "eventStatus";
  private static final String EVENT_LOCATION = "eventLocation";
  private static final String SELF_ATTENDEE_STATUS = "selfAttendeeStatus";
  private static final String ATTENDEE_EMAIL = "attendeeEmail";
  private static final String ATTENDEE_STATUS = "attendeeStatus";
  private static final String ATTENDEE_EVENT_ID = "event_id";

  private Context mContext;
  /**
   * Supplies the contact names and photos used to fill in attendees after the attendee query.
   */
  private RIQContactInfoRepository mContactInfoRepo;
  /**
   * A new instance is made for each fetch; fetches run one at a time while filling it.
   */
  private CalendarEventInfo mEventInfo = new CalendarEventInfo();

  public CalendarEventRepository(Context context, RIQContactInfoRepository riqContactInfoRepo) {
    this.mContext = context;
    this.mContactInfoRepo = riqContactInfoRepo;
  }

  /**
   * Returns at once with a loading resource; the rest runs on the disk-IO executor, which posts
   * either an error or a success. When attendee rows exist, the contact lookup later re-sets the
   * same value, so observers can get onChanged more than once for one fetch.
   */
  public LiveData<Resource<CalendarEventInfo>> fetchEventInfo(final long eventId) {
    MediatorLiveData<Resource<CalendarEventInfo>> result = new MediatorLiveData<>();
    // setValue, unlike the postValue calls below, needs the caller to be on the main thread.
    result.setValue(Resource.<CalendarEventInfo>loading(null));

    // Without READ_CALENDAR the result gets error code 4 right away and no query runs; the same
    // code is used below when the event row is missing.
    if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_CALENDAR)
        != PackageManager.PERMISSION_GRANTED) {
      result.setValue(
          Resource.<CalendarEventInfo>error(4, null, null));
      return result;
    }

    AppExecutors.getInstance().executeOnDiskIO(() -> {
      // Locks on the repository so a second fetch cannot replace mEventInfo while this fetch is
      // still writing event, attendee or extended-property data into it.
      synchronized (this) {
      mEventInfo = new CalendarEventInfo();

      Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId);
      boolean hasAttendee;
      // Try-with-resources closes the event cursor before the attendee and extended-property
      // queries run, including on the early error return.
      try (Cursor eventCursor = mContext.getContentResolver()
          .query(uri, CalendarUIProvider.EVENT_PROJECTION, null, null, null)) {

        // A null cursor or an empty result, meaning no event with this id, ends the fetch with
        // error 4; returning from the lambda also releases the lock.
        if (eventCursor == null || !eventCursor.moveToFirst()) {
          result.postValue(
              Resource.<CalendarEventInfo>error(4, null, null));
          return;
        }

        mEventInfo.mCalendarId = eventCursor.getLong(EVENT_COLUMN_CALENDAR_ID);
        mEventInfo.mEventId = eventCursor.getInt(EVENT_COLUMN_ID);
        mEventInfo.mStartMillis = eventCursor.getLong(EVENT_COLUMN_DTSTART);
        mEventInfo.mEndMillis = eventCursor.getLong(EVENT_COLUMN_DTEND);
        mEventInfo.mTitle = eventCursor.getString(EVENT_COLUMN_TITLE);
        mEventInfo.mRrule = eventCursor.getString(EVENT_COLUMN_RRULE);
        mEventInfo.mDescription = eventCursor.getString(EVENT_COLUMN_DESCRIPTION);
        mEventInfo.mLocation = eventCursor.getString(EVENT_COLUMN_EVENT_LOCATION);
        mEventInfo.mDuration = eventCursor.getString(EVENT_COLUMN_DURATION);
        mEventInfo.mIsAllDayEvent = eventCursor.getInt(EVENT_COLUMN_ALL_DAY);
        // Prefers the event's own color column and falls back to the calendar's color only when
        // that column is NULL. Example: event color NULL and calendar color 0xFF3366CC give
        // 0xFF3366CC.
        mEventInfo.mCalendarColor = eventCursor.isNull(EVENT_COLUMN_EVENT_CALENDAR_COLOR)
            ? eventCursor.getInt(EVENT_COLUMN_CALENDAR_COLOR)
            : eventCursor.getInt(EVENT_COLUMN_EVENT_CALENDAR_COLOR);
        mEventInfo.mAvailability = eventCursor.getInt(EVENT_COLUMN_AVAILABILITY);
        mEventInfo.mSelfAttendeeStatus = eventCursor.getInt(EVENT_COLUMN_SELF_ATTENDEE_STATUS);
        mEventInfo.mCalendarDisplayName = eventCursor.getString(EVENT_COLUMN_CALENDAR_DISPLAY_NAME);
        mEventInfo.mOwnerAccount = eventCursor.getString(EVENT_COLUMN_OWNER_ACCOUNT);
        mEventInfo.mAccessLevel = eventCursor.getInt(EVENT_COLUMN_ACCESS_LEVEL);
        mEventInfo.mOrganizerCanRespond = eventCursor.getInt(EVENT_COLUMN_ORGANIZER_CAN_RESPOND) != 0;
        final String organizerAddress = eventCursor.getString(EVENT_COLUMN_ORGANIZER);
        // The user counts as organizer only when the organizer address is non-empty and equals the
        // owner account, ignoring case, so two addresses that differ only in letter case still
        // match.
        mEventInfo.mIsOrganizer = !TextUtils.isEmpty(organizerAddress) &&
            organizerAddress.equalsIgnoreCase(mEventInfo.mOwnerAccount);

        // Captured before the cursor closes, because the attendee query has to wait until after
        // the try block.
        hasAttendee = eventCursor.getInt(EVENT_COLUMN_HAS_ATTENDEE_DATA) != 0;
      }

      // Events without attendee data skip the attendee query, so the fresh CalendarEventInfo keeps
      // its attendee fields as constructed.
      if (hasAttendee) {
        // Must run after mOwnerAccount is set above, since loadAttendeeData matches the owner
        // attendee against it.
        Pair<List<CalendarEventModel.Attendee>, CalendarEventModel.Attendee> attendeeInfo =
            loadAttendeeData(result, eventId);

        mEventInfo.setAttendees(attendeeInfo.first);
        mEventInfo.mOwnerAttendee = attendeeInfo.second;
      }
      // Extended properties are read last and may fill the conference fields; the success post
      // comes after, so observers see them in the first success value.
      loadExtraProperties(eventId);
      result.postValue(Resource.success(mEventInfo));
      }
    });
    return result;
  }

  /**
   * Queries the attendees of eventId, builds the list synchronously and returns it paired with the
   * owner attendee, or null. When rows exist it also starts a contact lookup and adds it as a
   * source of result on the main thread. Each lookup update changes the same Attendee objects
   * returned here and re-sets result's current value. No rows gives an empty list, a null owner
   * and no source.
   */
  @SuppressLint("MissingPermission")
  public Pair<List<CalendarEventModel.Attendee>, CalendarEventModel.Attendee> loadAttendeeData(
      MediatorLiveData result, long eventId) {

    try (Cursor attendeeCursor = mContext.getContentResolver()
        .query(CalendarContract.Attendees.CONTENT_URI, CalendarUIProvider.ATTENDEES_PROJECTION, ATTENDEES_WHERE,
            new String[]{Long.toString(eventId)}, ATTENDEES_SORT_ORDER)) {

      List<CalendarEventModel.Attendee> attendeeList = new ArrayList<>();
      CalendarEventModel.Attendee ownerAttendee = null;
      // A set, so each email is looked up once even when several rows share it.
      Set<String> emails = new HashSet<>();

      if (attendeeCursor != null && attendeeCursor.moveToFirst()) {
        do {
          final CalendarEventModel.Attendee attendee =
              new CalendarEventModel.Attendee(attendeeCursor.getInt(ATTENDEE_COLUMN_ID),
                  attendeeCursor.getString(ATTENDEE_COLUMN_NAME),
                  attendeeCursor.getString(ATTENDEE_COLUMN_EMAIL),
                  attendeeCursor.getInt(ATTENDEE_COLUMN_STATUS),
                  attendeeCursor.getString(ATTENDEE_COLUMN_PHOTO_URI),
                  attendeeCursor.getString(ATTENDEE_COLUMN_CONTACT_ID_COLUMN),
                  attendeeCursor.getInt(ATTENDEE_COLUMN_EVENT_CONTACT_STATUS_COLUMN),
                  attendeeCursor.getInt(ATTENDEE_COLUMN_TYPE));
          attendeeList.add(attendee);
          emails.add(attendee.mEmail);
          // There is no break, so when several rows match the owner account the last one in sort
          // order wins.
          if (!TextUtils.isEmpty(attendee.mEmail) && attendee.mEmail.equalsIgnoreCase(mEventInfo.mOwnerAccount)) {
            ownerAttendee = attendee;
          }
        } while (attendeeCursor.moveToNext());

        // The lookup is keyed by email, and its result is matched back to attendees by exact email
        // key below.
        LiveData<Resource<ImmutableMap<String, RIQContactInfo>>> contactInfo =
            mContactInfoRepo.fetchContactInfoAsynchronous(mContext.getContentResolver(), emails, mContext, false);

        // addSource has to run on the main thread, while this method runs on the disk-IO executor,
        // so the registration is posted there.
        AppExecutors.getInstance().postToMainThread(
            () -> result.addSource(contactInfo,
                new Observer<Resource<ImmutableMap<String, RIQContactInfo>>>() {
                  @Override
                  public void onChanged(@Nullable Resource<ImmutableMap<String, RIQContactInfo>> contactInfos) {
                    // Only a resource with status 1 and non-null data is applied; any other update
                    // still reaches the re-emit below.
                    if (contactInfos != null && contactInfos.mStatus == 1 &&
                        contactInfos.getData() != null) {
                      for (final CalendarEventModel.Attendee a : attendeeList) {
                        RIQContactInfo info = contactInfos.getData().get(a.mEmail);
                        if (info != null) {
                          // Keeps a provider name that is non-empty and differs from the email,
                          // otherwise takes the contact's name. Example: a stored name equal to
                          // the email is replaced by the contact name.
                          a.mName = !TextUtils.isEmpty(a.mName) && !TextUtils.equals(a.mEmail, a.mName)
                              ? a.mName : info.name;
                          // The photo comes from the contact info whenever a match exists, even
                          // when the stored name is kept.
                          a.mPhotoUrl = info.photoUrl;
                        }
                      }
                    }
                    // Setting the same value again makes LiveData notify its observers, so they
                    // redraw attendees changed in place; nothing new is stored.
                    result.setValue(result.getValue());
                  }
                }));
      }
      // Returned before contact info arrives; names and photos may change later on these same
      // objects.
      return new Pair<>(attendeeList, ownerAttendee);
    }
  }

  /**
   * Reads the event's extended properties and copies three known keys into mEventInfo; other names
   * are ignored, and a later row with the same name overwrites an earlier one. It writes to the
   * shared mEventInfo, so it depends on fetchEventInfo's lock.
   */
  @SuppressLint("MissingPermission")
  private void loadExtraProperties(long eventId) {

    Cursor cursor = null;
    try {
      cursor = mContext.getContentResolver()
          .query(CalendarContract.ExtendedProperties.CONTENT_URI, null, "event_id=?", new String[]{
              Long.toString(eventId)
          }, null);

      if (cursor != null && cursor.moveToFirst()) {
        do {
          // Columns are looked up by name because the query passes a null projection, which
          // returns every column.
          final String name = cursor.getString(cursor.getColumnIndex(CalendarContract.ExtendedProperties.NAME));
          final String value = cursor.getString(cursor.getColumnIndex(CalendarContract.ExtendedProperties.VALUE));

          if ("hangoutLink".equals(name)) {
            // A parse failure is logged and leaves mConferenceUri unchanged, so the remaining keys
            // and rows are still read.
            try {
              mEventInfo.mConferenceUri = Uri.parse(value);
            } catch (Exception e) {
              Log.e("CalendarEventRepository", "Error parsing conf call Uri", e);
            }
          }

          if ("hangoutPhoneNumber".equals(name)) {
            mEventInfo.mHangoutPhoneEntry = value;
          }

          if ("hangoutMoreNumbers".equals(name)) {
            mEventInfo.mHangoutMoreNumbersEntry = value;
          }
        } while (cursor.moveToNext());
      }
    } finally {
      // Closed in finally, so the cursor is released even when a read inside the loop throws.
      if (cursor != null) {
        cursor.close();
      }
    }
  }

  public LiveData<CalendarFieldUpdateResponseDTO> updateField(Context context, int todoOnEvents, int updateType,
                                                              long eventId, long attendeeId, long eventDate, int response,
                                                              String attendeeEmail, String eventLocation) {

    ContentResolver resolver = context.getContentResolver();
    MediatorLiveData<CalendarFieldUpdateResponseDTO> result = new MediatorLiveData<>();

    if (updateType == THIS_INSTANCE_ONLY || updateType ==
        THE_AND_ALL_FOLLOWING_EVENT) {
      updateEvent(resolver, todoOnEvents, result, eventId, attendeeId, response, attendeeEmail, eventLocation);
    } else if (updateType == THIS_INSTANCE_ONLY_CANCEL) {
      createException(resolver, todoOnEvents, result, eventId, eventDate, response, eventLocation);
    } else {
      // An unknown updateType gives a failure with no event id, set synchronously, so this path
      // also needs the main thread.
      result.setValue(new CalendarFieldUpdateResponseDTO(false, EVENT_ID_NONE, null, null));
    }

    return result;
  }

  /**
   * Inserts an exception row that overrides one occurrence of eventId, the one whose original
   * start is eventDate, then loads the new row's attendees. On success the DTO carries the new
   * event id and those attendees; a null insert result gives a failure with EVENT_ID_NONE.
   */
  private void createException(ContentResolver resolver,
                               int todoOnEvents,
                               MediatorLiveData<CalendarFieldUpdateResponseDTO> result,
                               long eventId, long eventDate, int response, String eventLocation) {

    ContentValues values = new ContentValues();
    // The original instance time ties the exception to one occurrence, and the row is marked
    // confirmed.
    values.put(ORIGINAL_INSTANCE_TIME, eventDate);
    values.put(EVENT_STATUS, CalendarContract.Events.STATUS_CONFIRMED);
    if (todoOnEvents == SET_EVENT_LOCATION) {
      values.put(EVENT_LOCATION, eventLocation);
    } else {
      values.put(SELF_ATTENDEE_STATUS, response);
    }

    AppExecutors.getInstance().executeOnDiskIO(() -> {
      Uri uri = Uri.withAppendedPath(CalendarContract.Events.CONTENT_EXCEPTION_URI, String.valueOf(eventId));
      final Uri resultUri = resolver.insert(uri, values);
      if (resultUri != null) {
        // The provider's returned URI ends in the new row id; a URI whose last segment is 512
        // gives id 512.
        long newEventId = Long.valueOf(resultUri.getLastPathSegment());
        // Passing result lets the contact lookup re-emit this DTO once attendee names and photos
        // arrive.
        final Pair<List<CalendarEventModel.Attendee>, CalendarEventModel.Attendee> attendeeInfo =
            loadAttendeeData(result, newEventId);
        result.postValue(new CalendarFieldUpdateResponseDTO(true, newEventId, attendeeInfo.first, attendeeInfo.second));
      } else {
        result.postValue(new CalendarFieldUpdateResponseDTO(false, EVENT_ID_NONE, null, null));
      }
    });
  }

  /**
   * Updates one existing row in place: the event row for a location change, otherwise attendee row
   * attendeeId with its status, event id and, when given, email. Success means at least one row
   * changed, and the DTO carries no event id and no attendees.
   */
  private void updateEvent(ContentResolver resolver,
                           int todoOnEvents,
                           MutableLiveData<CalendarFieldUpdateResponseDTO> result,
                           long eventId, long attendeeId, int response, String attendeeEmail,
                           String eventLocation) {
    ContentValues values = new ContentValues();

    final Uri uri;
    if (todoOnEvents == SET_EVENT_LOCATION) {
      uri = Uri.withAppendedPath(CalendarContract.Events.CONTENT_URI, String.valueOf(eventId));
      values.put(EVENT_LOCATION, eventLocation);
    } else {
      uri = Uri.withAppendedPath(CalendarContract.Attendees.CONTENT_URI, String.valueOf(attendeeId));
      // An empty email is left out, so the update keeps the stored address.
      if (!TextUtils.isEmpty(attendeeEmail)) {
        values.put(ATTENDEE_EMAIL, attendeeEmail);
      }
      values.put(ATTENDEE_STATUS, response);
      values.put(ATTENDEE_EVENT_ID, eventId);
    }

    AppExecutors.getInstance().executeOnDiskIO(() -> {
      // The null selection limits the update to the row whose id is appended to uri.
      int updatedCount = resolver.update(uri, values, null, null);
      result.postValue(new CalendarFieldUpdateResponseDTO(updatedCount != 0, EVENT_ID_NONE, null, null));
    });
  }

  /**
   * Asks the primary-record source for the record of userId and quipId and reports through a fresh
   * LiveData that starts in the loading state. onSuccess posts the parsed record, or error 5 when
   * the JSON cannot be parsed.
   */
  public static LiveData<Resource<SalesforceRecordInfo>> fetchPrimarySalesforceRecordForEvent(Context context,
                                                                                              String userId,
                                                                                              long quipId) {

    final MutableLiveData<Resource<SalesforceRecordInfo>> record = new MutableLiveData<>();
    record.setValue(Resource.<SalesforceRecordInfo>loading(null));

    //Get primary SF Record
    SalesforcePrimaryRecordSource.getInstance(context).getPrimaryRecord(userId, quipId, false, new Listener() {
      private SalesforceRecordInfo primaryRecord = null;

      @Override
      public void onSuccess(final String json) {
        try {
          // The whole response is parsed as one JSON object, and a JSONException thrown while
          // parsing ends in error 5.
          primaryRecord = SalesforceRecordInfo.parseRecordInfoFromJSONObject(new JSONObject(json));
          record.postValue(Resource.success(primaryRecord));
        } catch (JSONException e) {
          record.postValue(Resource.<SalesforceRecordInfo>error(5, null, null));
        }
      }

      @Override
      public void onError(final Exception exception, final com.calvovik.android.data.network.retrofit.Error error) {
        record.postValue(Resource.success(primaryRecord));      }
    });
    return record;
  }
}
