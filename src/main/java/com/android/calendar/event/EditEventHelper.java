/*
 * Builds default start and end times for a new event and writes an edited CalendarEventModel to
 * the calendar provider in one batch. getContentValuesFromModel turns the model into Events
 * columns. saveEvent puts that event write first in a list of operations, then adds attendee
 * deletes and inserts and the reminder replacement, and applies the whole list with one applyBatch
 * call. For a new event every later row points back to the first operation's result, so that
 * operation must stay at index zero.
 */
package com.android.calendar.event;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;

import com.android.calendar.CalendarEventModel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * Default times of new events, and saving an edited event (with its guests, rooms and reminders)
 * to CalendarContract.
 */
public class EditEventHelper {
    private EditEventHelper() {
    }

    /** The next half hour after now, e.g. 10:12 gives 10:30 and 10:30 gives 11:00. */
    public static long constructDefaultStartTime(long now) {
        Time defaultStart = new Time();
        defaultStart.set(now);
        defaultStart.second = 0;
        // Pins the minute to 30 within the current hour, so 10:45 gives 10:30 here. That is not
        // after now, so the code below moves on to 11:00.
        defaultStart.minute = 30;
        // Time holds whole seconds, so 10:30:00.400 becomes 10:30:00.000. That is not after now,
        // so it also gives 11:00.
        long defaultStartMillis = defaultStart.toMillis(false);
        if (now < defaultStartMillis) {
            return defaultStartMillis;
        }
        return defaultStartMillis + 30 * DateUtils.MINUTE_IN_MILLIS;
    }

    /** One hour after the start. */
    public static long constructDefaultEndTime(long startTime) {
        return startTime + DateUtils.HOUR_IN_MILLIS;
    }

    /** The Events columns of the model. */
    static ContentValues getContentValuesFromModel(CalendarEventModel model) {
        ContentValues values = new ContentValues();
        values.put(Events.CALENDAR_ID, model.mCalendarId);
        values.put(Events.TITLE, model.mTitle);
        values.put(Events.EVENT_LOCATION, model.mLocation);
        values.put(Events.DESCRIPTION, model.mDescription);
        values.put(Events.ALL_DAY, model.mAllDay ? 1 : 0);
        values.put(Events.DTSTART, model.mStart);
        // All-day events are stored in UTC whatever the model's zone. Otherwise an empty model
        // zone falls back to the device's default zone.
        String timezone = model.mAllDay ? Time.TIMEZONE_UTC
                : (TextUtils.isEmpty(model.mTimezone) ? TimeZone.getDefault().getID() : model.mTimezone);
        values.put(Events.EVENT_TIMEZONE, timezone);
        // The provider expects a one-off event to carry DTEND and a repeating one to carry
        // DURATION instead, so each branch sets one column and clears the other.
        if (TextUtils.isEmpty(model.mRrule)) {
            values.put(Events.DTEND, model.mEnd);
            values.putNull(Events.DURATION);
            values.putNull(Events.RRULE);
        } else {
            values.put(Events.RRULE, model.mRrule);
            // Duration is given in whole seconds. For example, 10:00 to 11:30 gives 5400000 / 1000
            // = 5400 and so "P5400S". Leftover milliseconds are dropped by the integer division.
            values.put(Events.DURATION, "P" + ((model.mEnd - model.mStart) / DateUtils.SECOND_IN_MILLIS) + "S");
            values.putNull(Events.DTEND);
        }
        values.put(Events.HAS_ALARM, model.mReminders.isEmpty() ? 0 : 1);
        values.put(Events.HAS_ATTENDEE_DATA, 1);
        values.put(Events.AVAILABILITY, model.mAvailability);
        if (!TextUtils.isEmpty(model.mOwnerAccount)) {
            values.put(Events.ORGANIZER, model.mOwnerAccount);
        }
        // The color column is written only when the model has set a color that differs from the
        // calendar's color; otherwise it is not put into the values.
        if (model.isEventColorInitialized() && model.getEventColor() != model.getCalendarColor()) {
            values.put(Events.EVENT_COLOR, model.getEventColor());
        }
        return values;
    }

    /**
     * Writes the model: inserts a new event (id -1) or updates the existing one, adds new guests and
     * rooms, removes the ones no longer there, and replaces the reminders. Returns the event id.
     */
    public static long saveEvent(ContentResolver resolver, CalendarEventModel model, CalendarEventModel original)
            throws RemoteException, OperationApplicationException {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        // An id of -1 marks an event not yet in the provider.
        boolean isNew = model.mId == -1;
        ContentValues values = getContentValuesFromModel(model);
        if (isNew) {
            values.put(Events.STATUS, Events.STATUS_CONFIRMED);
            // This must be operation 0, because the attendee and reminder inserts of a new event
            // take their event id from result 0.
            ops.add(ContentProviderOperation.newInsert(Events.CONTENT_URI).withValues(values).build());
        } else {
            ops.add(ContentProviderOperation.newUpdate(ContentUris.withAppendedId(Events.CONTENT_URI, model.mId))
                    .withValues(values).build());
        }

        // This is the target guest set, keyed by email: the model's attendees plus its rooms. A
        // room replaces an attendee that has the same email.
        Map<String, CalendarEventModel.Attendee> wanted = new LinkedHashMap<>(model.mAttendeeMap);
        for (CalendarEventModel.Attendee room : model.mMeetingRoomMap.values()) {
            // Sets the resource type on the model's own room objects, not on copies.
            room.mType = Attendees.TYPE_RESOURCE;
            wanted.put(room.mEmail, room);
        }
        Map<String, CalendarEventModel.Attendee> existing = new LinkedHashMap<>();
        // A new event has no stored guests, so nothing is deleted for it. A null original on an
        // update likewise leads to no deletes.
        if (!isNew && original != null) {
            existing.putAll(original.mAttendeeMap);
            existing.putAll(original.mMeetingRoomMap);
        }
        for (String email : existing.keySet()) {
            // Removes stored guests and rooms that are no longer wanted, but never the row of the
            // owner account.
            if (!wanted.containsKey(email) && !TextUtils.equals(email, model.mOwnerAccount)) {
                ops.add(ContentProviderOperation.newDelete(Attendees.CONTENT_URI)
                        .withSelection(Attendees.EVENT_ID + "=? AND " + Attendees.ATTENDEE_EMAIL + "=?",
                                new String[]{String.valueOf(model.mId), email})
                        .build());
            }
        }
        boolean hasGuests = !wanted.isEmpty();
        // For a new event with at least one guest or room, the owner is added as an accepted
        // organizer unless the owner is already among them. An event with no guests gets no
        // attendee rows.
        if (isNew && hasGuests && !TextUtils.isEmpty(model.mOwnerAccount) && !wanted.containsKey(model.mOwnerAccount)) {
            CalendarEventModel.Attendee organizer = new CalendarEventModel.Attendee(model.mOwnerAccount, model.mOwnerAccount);
            organizer.mRelationship = Attendees.RELATIONSHIP_ORGANIZER;
            organizer.mStatus = Attendees.ATTENDEE_STATUS_ACCEPTED;
            addAttendee(ops, organizer, model.mId, isNew);
        }
        for (CalendarEventModel.Attendee attendee : wanted.values()) {
            // Only emails not already stored are inserted. A guest kept from the original is left
            // with its stored row.
            if (!existing.containsKey(attendee.mEmail)) {
                addAttendee(ops, attendee, model.mId, isNew);
            }
        }

        // Reminders are replaced as a whole: all stored ones for the event are deleted before the
        // model's list is inserted, so an empty list removes them all.
        if (!isNew) {
            ops.add(ContentProviderOperation.newDelete(Reminders.CONTENT_URI)
                    .withSelection(Reminders.EVENT_ID + "=?", new String[]{String.valueOf(model.mId)}).build());
        }
        for (CalendarEventModel.ReminderEntry reminder : model.mReminders) {
            ContentProviderOperation.Builder b = ContentProviderOperation.newInsert(Reminders.CONTENT_URI)
                    .withValue(Reminders.MINUTES, reminder.getMinutes())
                    .withValue(Reminders.METHOD, reminder.getMethod());
            if (isNew) {
                // Back-reference to operation 0, whose inserted row id becomes this reminder's
                // event id.
                b.withValueBackReference(Reminders.EVENT_ID, 0);
            } else {
                b.withValue(Reminders.EVENT_ID, model.mId);
            }
            ops.add(b.build());
        }

        ContentProviderResult[] results = resolver.applyBatch(android.provider.CalendarContract.AUTHORITY, ops);
        // For an insert, the new id is parsed from the URI of the first result.
        return isNew ? ContentUris.parseId(results[0].uri) : model.mId;
    }

    /**
     * Appends one attendee insert. eventId is used only for an existing event; a new event takes
     * its id from the first operation's result.
     */
    private static void addAttendee(ArrayList<ContentProviderOperation> ops, CalendarEventModel.Attendee attendee,
            long eventId, boolean isNew) {
        ContentProviderOperation.Builder b = ContentProviderOperation.newInsert(Attendees.CONTENT_URI)
                .withValue(Attendees.ATTENDEE_NAME, attendee.mName)
                .withValue(Attendees.ATTENDEE_EMAIL, attendee.mEmail)
                .withValue(Attendees.ATTENDEE_RELATIONSHIP, attendee.mRelationship)
                .withValue(Attendees.ATTENDEE_TYPE, attendee.mType)
                .withValue(Attendees.ATTENDEE_STATUS, attendee.mStatus);
        if (isNew) {
            b.withValueBackReference(Attendees.EVENT_ID, 0);
        } else {
            b.withValue(Attendees.EVENT_ID, eventId);
        }
        ops.add(b.build());
    }
}
