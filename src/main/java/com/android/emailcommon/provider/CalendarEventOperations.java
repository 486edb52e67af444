package com.android.emailcommon.provider;

import android.Manifest;
import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.ExtendedProperties;
import android.provider.CalendarContract.Reminders;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * CalendarEventOperations is a helper class to manage insertion, updating,
 * and deletion of events in the calendar.
 */
public class CalendarEventOperations {
    private static final String TAG = "CalendarEventOperations";

    // Local event ids, keyed by the remote sync id of the event.
    private Map<String, Long> mEventsByRemoteId;

    // The list of operations to be applied.
    private ArrayList<ContentProviderOperation> mOperations;

    // The context we're running under.
    private Context mContext;

    // The account we're working on behalf of.
    private Account mAccount;

    // The calendar id we're using.
    private long mLocalCalendarId;

    public CalendarEventOperations(Context context, Account account, long localCalendarId, Set<String> allSyncKeySet) {
        mContext = context;
        mAccount = account;
        mLocalCalendarId = localCalendarId;
        mEventsByRemoteId = new HashMap<String, Long>();
        mOperations = new ArrayList<ContentProviderOperation>();
        // Map the existing local events for this account and the given calendar, using the remote sync key
        loadLocalEventIds(allSyncKeySet);
    }

    /**
     * Replaces an event as a delete followed by a fresh insert, so reminders, attendees and
     * extended properties are rebuilt from the given lists rather than merged. Reminder and
     * attendee lists must be non-null; the extended list may be null.
     */
    public void updateEvent(String remoteId, ContentValues eventValues, 
            List<ContentValues> attendeeValuesList, 
            List<ContentValues> allReminderValuesList, 
            List<ContentValues> allExtendedValuesList) {
        // Delete the event if it already exists.
        if (mEventsByRemoteId.containsKey(remoteId)) {
            // The queued deletes come before the insert in the same batch, so the old row is gone
            // before its replacement is added.
            deleteEvent(remoteId);
        }
        // Now insert the new one to overwrite it.
        final int eventOffset = mOperations.size();
        // Overwrites any calendar id the caller put in eventValues, so every inserted event lands
        // in this calendar.
        eventValues.put(Events.CALENDAR_ID, mLocalCalendarId);
        // add the event values
        mOperations.add(ContentProviderOperation.newInsert(baseEventUri())
               .withYieldAllowed(true)
               .withValues(eventValues)
               .build());
        // add the reminder values
        for (ContentValues reminderValues: allReminderValuesList) {
            // The back reference fills EVENT_ID with the new event's row id at apply time. If the
            // batch was flushed in between, eventOffset would point at the wrong operation, which
            // is why flushing happens only after all child rows are queued.
            mOperations.add(ContentProviderOperation.newInsert(baseReminderUri())
                   .withValues(reminderValues)
                   .withValueBackReference(Reminders.EVENT_ID, eventOffset)
                   .build());
        }
        // add the attendee values
        for (ContentValues attendeesValues: attendeeValuesList) {
            mOperations.add(ContentProviderOperation.newInsert(baseAttendeeUri())
                .withValues(attendeesValues)
                .withValueBackReference(Attendees.EVENT_ID, eventOffset)
                .build());
        }
        // add the extended properties values
        if (allExtendedValuesList != null) {
            for (ContentValues exPropValues: allExtendedValuesList) {
                // Uses Attendees.EVENT_ID as the column name for extended properties; this relies
                // on both tables naming the column the same.
                mOperations.add(ContentProviderOperation.newInsert(baseExtendedPropertyUri())
                    .withValues(exPropValues)
                    .withValueBackReference(Attendees.EVENT_ID, eventOffset)
                        .build());
            }
        }
        // Apply the pending batch if we're over the limit
        if (mOperations.size() > 200){
            // Flushes after the whole event group, so a batch can exceed 200 operations by one
            // event's rows but never splits an event from its children.
            apply();
        }
    }

    /**
     * Delete a given event, along with any events whose original event it is.
     * @param remoteId The remote id of the event to delete
     */
    public void deleteEvent(String remoteId) {
        // Deletes are keyed only by what loadLocalEventIds found. An id missing from that map, for
        // example one not in the key set given at construction, is silently ignored. The map is
        // also not updated after a delete, so a second call queues the deletes again.
        if (!mEventsByRemoteId.containsKey(remoteId)) {
            // The event isn't here anyway
            return;
        }
        // Remove the event from the local store
        long localId = mEventsByRemoteId.get(remoteId);
        // Deleting by the local row id through the sync adapter URI removes the row outright
        // instead of only flagging it as deleted.
        mOperations.add(ContentProviderOperation.newDelete(
                ContentUris.withAppendedId(baseEventUri(), localId))
          .withYieldAllowed(true)
          .build());
        // Also remove any instances where this is the original event
        mOperations.add(ContentProviderOperation.newDelete(baseEventUri())
                .withSelection(Events.ORIGINAL_SYNC_ID + "=?", new String[]{remoteId})
                .build());
        // Apply the pending batch if we're over the limit
        if (mOperations.size() > 200){
            // A flush here can run in the middle of updateEvent, before its insert is queued. This
            // is safe because eventOffset is read only after deleteEvent returns.
            apply();
        }
    }

    /**
     * Delete all local events that are not in a given master list of local events.
     *
     * @param remoteSyncIdKeys collection of remote sync keys with which to compare the remote keys of
     *     local events.
     */
    public void deleteUnmatchedLocalEvents(Set<String> remoteSyncIdKeys) {
        // Queries the provider directly rather than using mEventsByRemoteId, because that map may
        // hold only a subset of events.
        Set<String> localSyncKeys = loadAllLocalEventSyncIds();

        // What remains are the local events whose keys the server no longer reports. An empty
        // remote set deletes every event in the calendar that has a sync id.
        localSyncKeys.removeAll(remoteSyncIdKeys);

        if (localSyncKeys.size() == 0) {
            return;
        }

        // All the remaining keys are events that need to be deleted.
        List<String> longEventIds = new ArrayList<String>(localSyncKeys);

        // Split it up, so we don't go over the desired number of items in a single query.
        for (int start = 0; start < longEventIds.size(); start += 100) {
            int end = start + 100;
            if (end > longEventIds.size()) {
                end = longEventIds.size();
            }
            // subList is a view over longEventIds; it is copied into whereArgs right away, before
            // the list could change.
            final List<String> partialIds = longEventIds.subList(start, end);
            String partialWhereClause = Events._SYNC_ID + " IN (" +
                    makePlaceholders(partialIds.size()) + ")";
            String [] whereArgs = partialIds.toArray(new String[partialIds.size()]);
            mOperations.add(ContentProviderOperation.newDelete(baseEventUri())
                    .withYieldAllowed(true)
                    .withSelection(partialWhereClause, whereArgs)
                    .build());
        }

        // Commit the operations.
        apply();
    }

    /**
     * Populate mEventsByRemoteId with the mapping between the remote sync keys and local event ids
     * for the local events of the account and calendar. With fewer than 100 sync keys only the
     * events with those keys are loaded; otherwise all events of the calendar are loaded.
     * @param syncKeySet set of remote sync keys for which to retrieve local event ids
     */
    private void loadLocalEventIds(Set<String> syncKeySet) {
        // Replaces the map set in the constructor, so each load starts empty.
        mEventsByRemoteId = new HashMap<String, Long>();

        // Make sure we actually have some events to retrieve sync ids for.
        if (syncKeySet.size() == 0) {
            return;
        }

        ContentResolver contentResolver = mContext.getContentResolver();
        Cursor c = null;
        String whereClause = Events.ACCOUNT_NAME + " =? AND " + Events.ACCOUNT_TYPE +
            " =? AND " + Events.CALENDAR_ID + " =?";

        List<String> addedSyncIds = new ArrayList<String>();
        addedSyncIds.add(mAccount.name);
        addedSyncIds.add(mAccount.type);
        addedSyncIds.add(String.valueOf(mLocalCalendarId));

        // With 100 or more keys no IN filter is added, and every event of the calendar is loaded
        // instead. This keeps the bound parameter count under about 100 plus the three account and
        // calendar arguments.
        if (syncKeySet.size() < 100) {
            // If we won't exceed the number of subqueries allowed, then just add to the where
            // clause.
            String partialWhereClause = Events._SYNC_ID + " IN (" +
                    makePlaceholders(syncKeySet.size()) + ")";
            whereClause += " AND " + partialWhereClause;
            addedSyncIds.addAll(syncKeySet);
        }

        // Get the events that are owned by our account and which match the calendar
        // and, if given, the sync ids.
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_CALENDAR)
                == PackageManager.PERMISSION_GRANTED) {
            // Without READ_CALENDAR, c stays null and the map stays empty. Every later update is
            // then treated as a new insert, and deleteEvent does nothing.
            c = contentResolver.query(Events.CONTENT_URI,
                    new String[] {Events._ID, Events._SYNC_ID,
                            Events.ACCOUNT_NAME, Events.ACCOUNT_TYPE },
                            whereClause,
                            addedSyncIds.toArray(
                                    new String[addedSyncIds.size()]), null /* sortOrder */);
        }
        if (c != null && c.moveToFirst()) {
            int remoteColumn = c.getColumnIndex(Events._SYNC_ID);
            do {
                // Column 0 is Events._ID, the first entry of the projection.
                Long localId = c.getLong(0 /* id column */);
                String clientId = c.getString(remoteColumn);
                // Don't bother storing invalid/empty sync keys
                if (!TextUtils.isEmpty(clientId)) {
                    mEventsByRemoteId.put(clientId, localId);
                }
            } while (c.moveToNext());
        }
        if (c != null) {
            c.close();
        }
    }

    /**
     * Get the calendar SyncKeys for all the local events for this account and calendar.
     * @return A set of all the local events for this account and calendar
     */
    private Set<String> loadAllLocalEventSyncIds() {
        Set<String> allLocalEventSyncKeys = new HashSet<String>();
        ContentResolver contentResolver = mContext.getContentResolver();
        String whereClause = Events.ACCOUNT_NAME + " =? AND " + Events.ACCOUNT_TYPE +
            " =? AND " + Events.CALENDAR_ID + " =?";

        List<String> addedSyncIds = new ArrayList<String>();
        addedSyncIds.add(mAccount.name);
        addedSyncIds.add(mAccount.type);
        addedSyncIds.add(String.valueOf(mLocalCalendarId));

        Cursor c = null;
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_CALENDAR)
                == PackageManager.PERMISSION_GRANTED) {
            // Without READ_CALENDAR this returns an empty set, so deleteUnmatchedLocalEvents
            // deletes nothing.
            c = contentResolver.query(Events.CONTENT_URI,
                    new String[] {Events._SYNC_ID, Events.ACCOUNT_NAME, Events.ACCOUNT_TYPE},
                    whereClause,
                    addedSyncIds.toArray(new String[addedSyncIds.size()]),
                    null);
        }
        if (c != null && c.moveToFirst()) {
            int remoteColumn = c.getColumnIndex(Events._SYNC_ID);
            do {
                String clientId = c.getString(remoteColumn);
                // Never add empty strings to the set of sync keys.
                if (!TextUtils.isEmpty(clientId)) {
                    allLocalEventSyncKeys.add(clientId);
                }
            } while (c.moveToNext());
        }
        if (c != null) {
            c.close();
        }
        return allLocalEventSyncKeys;
    }

    /**
     * Apply the pending operations as a single batch.
     */
    public void apply() {
        // Don't bother if there's nothing to do.
        if (mOperations.size() == 0) {
            return;
        }
        ContentResolver contentResolver = mContext.getContentResolver();

        try {
            // All operations are applied in one call, so back references by index stay valid
            // within the batch.
            contentResolver.applyBatch(CalendarContract.AUTHORITY, mOperations);
        } catch (RemoteException e) {
            // There is nothing sensible we can do here.
            Log.e(TAG, "Error saving calendar event ContentProviderOperations, " +
                    "RemoteException", e);
        } catch (OperationApplicationException e) {
            // On either failure mOperations is still cleared, so a failing batch is not resent
            // with everything queued afterwards.
            Log.e(TAG, "Error saving calendar event ContentProviderOperations, " +
                    "OperationApplicationException", e);
        } finally {
            // After applying this batch, clear it for the next one
            mOperations.clear();
        }
    }

    /**
     * We operate on a user's calendar data as a sync adapter.
     * @return the base events URI w/ a caller is syncadapter query.
     */
    private Uri baseEventUri() {
        // CALLER_IS_SYNCADAPTER together with the account name and type lets the provider accept
        // sync-adapter-only columns such as _SYNC_ID. It also makes deletes permanent.
        return CalendarContract.Events.CONTENT_URI.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(Calendars.ACCOUNT_NAME, mAccount.name)
                .appendQueryParameter(Calendars.ACCOUNT_TYPE, mAccount.type)
                .build();
    }

    /**
     * We operate on a user's calendar data as a sync adapter.
     * @return the base attendees URI w/ a caller is syncadapter query.
     */
    private Uri baseAttendeeUri() {
        return Attendees.CONTENT_URI.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(Calendars.ACCOUNT_NAME, mAccount.name)
                .appendQueryParameter(Calendars.ACCOUNT_TYPE, mAccount.type)
                .build();
    }

    /**
     * We operate on a user's calendar data as a sync adapter.
     * @return the base reminders URI w/ a caller is syncadapter query.
     */
    private Uri baseReminderUri() {
        return Reminders.CONTENT_URI.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(Calendars.ACCOUNT_NAME, mAccount.name)
                .appendQueryParameter(Calendars.ACCOUNT_TYPE, mAccount.type)
                .build();
    }

    /**
     * We operate on a user's calendar data as a sync adapter.
     * @return the base extended properties URI w/ a caller is syncadapter query.
     */
    private Uri baseExtendedPropertyUri() {
        return ExtendedProperties.CONTENT_URI.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(Calendars.ACCOUNT_NAME, mAccount.name)
                .appendQueryParameter(Calendars.ACCOUNT_TYPE, mAccount.type)
                .build();
    }

    /**
     * Generate the string needed for filling in parameters to the SQLite 'IN' statement.
     *
     * @param length How many placeholders are needed. Must be 1 or greater.
     */
    private static String makePlaceholders(int length) {
        // An empty IN () would be invalid SQL, so callers must skip the query when there are no
        // keys.
        if (length < 1) {
            // Sanity check
            throw new RuntimeException("No placeholders");
        } else {
            // Capacity is exact: one "?" plus ",?" for each extra placeholder. For example, length
            // 3 gives "?,?,?", which is 5 characters, matching 3*2-1.
            StringBuilder sb = new StringBuilder(length * 2 - 1);
            sb.append("?");
            for (int i = 1; i < length; i++) {
                sb.append(",?");
            }
            return sb.toString();
        }
    }
}
