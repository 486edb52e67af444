/*
 * Queues calendar-provider writes for one account and sends them in batches, and reads or writes
 * that account's calendar sync state. The constructor loads the account's existing calendars once,
 * keyed by remote id. The color and calendar methods turn each call into an insert, update or
 * delete against that snapshot and append it to a shared list. The list is flushed by apply,
 * either when a call pushes it past 500 entries or when the caller invokes it, so apply must be
 * called at the end to send whatever remains. The static helpers act immediately on a
 * ContentResolver and never touch the queue.
 */
package com.android.emailcommon.provider;

import android.Manifest;
import android.accounts.Account;
import android.content.ContentProviderClient;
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
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Colors;
import android.provider.CalendarContract.SyncState;
import android.provider.SyncStateContract;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.android.emailcommon.mail.MessagingException;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@code CalendarOperations} simplifies building ContentProviderOperations for
 * manipulating with the Android device calendar contracts
 */
public class CalendarOperations {
    private Context mContext;
    private Account mAccount;
    /**
     * Snapshot of the account's calendars taken in the constructor; no method of this class adds
     * to or removes from it afterwards, so lookups reflect the state at construction.
     */
    private Map<String, LocalCalendar> mCalendarsByRemoteId;
    /**
     * Pending operations, shared by every queuing method and emptied only by apply.
     */
    private ArrayList<ContentProviderOperation> mOperations;

    /**
     * LocalCalendar represents a calendar record in the Android device
     */
    public static class LocalCalendar {
        /**
         * Row id from Calendars._ID, used to build the update and delete URIs.
         */
        public long id;
        /**
         * Milliseconds parsed from CAL_SYNC1; stays 0 when that column is empty or not a number.
         */
        public long lastSyncTime;
    }

    public CalendarOperations(Context context, Account account) {
        mContext = context;
        mAccount = account;
        mOperations = new ArrayList<ContentProviderOperation>();
        // Passing false loads every calendar of the account, including those with event sync
        // turned off.
        mCalendarsByRemoteId = loadCalendarsByRemoteId(mContext, mAccount, false);
    }

    /**
     * Queues an update of the color rows whose COLOR_KEY equals colorIndex, scoped to this account
     * by the colors URI.
     */
    public void updateColor(ContentValues values, String colorIndex) {
        final ContentProviderOperation operation =
                ContentProviderOperation.newUpdate(baseColorsUri()).withValues(values)
                        .withSelection(Colors.COLOR_KEY + "=?", new String[]{colorIndex}).build();
        mOperations.add(operation);
        // The check runs after the add, so the 501st queued operation triggers apply, which sends
        // all 501 and empties the list.
        if (mOperations.size() > 500) {
            apply();
        }
    }

    /**
     * Queues an insert of one color row for this account; the yield point lets the provider break
     * a long batch at this step.
     */
    public void addColor(ContentValues values) {
        final ContentProviderOperation operation =
                ContentProviderOperation.newInsert(baseColorsUri()).withYieldAllowed(true)
                        .withValues(values).build();
        mOperations.add(operation);
        if (mOperations.size() > 500) {
            apply();
        }
    }

    /**
     * Chooses update or insert by looking remoteId up in the snapshot: a known id becomes an
     * update of that row, an unknown id an insert with the values as given. In the update case the
     * caller's ContentValues object is modified.
     */
    public void updateCalendar(String remoteId, ContentValues values) {
        final LocalCalendar calendar = mCalendarsByRemoteId.get(remoteId);

        final ContentProviderOperation operation;
        if (calendar != null) {
            values.put(Calendars._ID, calendar.id);
            // Do not reset the local visibility
            values.remove(Calendars.VISIBLE);
            // Do not reset the local sync events flag
            values.remove(Calendars.SYNC_EVENTS);

            operation = ContentProviderOperation
                    .newUpdate(ContentUris.withAppendedId(baseCalendarUri(), calendar.id))
                    .withYieldAllowed(true).withValues(values).build();
            mOperations.add(operation);
        } else {
            operation = ContentProviderOperation.newInsert(baseCalendarUri())
                    .withYieldAllowed(true).withValues(values).build();
            mOperations.add(operation);
        }
        if (mOperations.size() > 500) {
            apply();
        }
    }

    /**
     * A remoteId missing from the snapshot is ignored and nothing is queued.
     */
    public void deleteCalendar(String remoteId) {
        final LocalCalendar calendar = mCalendarsByRemoteId.get(remoteId);

        if (calendar == null) {
            return;
        }

        // Going through the sync-adapter URI, the provider removes the row outright instead of
        // only marking it deleted.
        final ContentProviderOperation operation =
                ContentProviderOperation.newDelete(
                        ContentUris.withAppendedId(baseCalendarUri(), calendar.id))
                        .withYieldAllowed(true).build();
        mOperations.add(operation);
        if (mOperations.size() > 500) {
            apply();
        }
    }

    /**
     * Queues a delete for each snapshot calendar whose remote id is not in remoteIds. Iterating
     * the key set directly works because deleteCalendar only reads the map; an apply triggered
     * mid-loop just flushes the queue.
     */
    public void deleteUnmatchedLocalCalendars(Set<String> remoteIds) {
        Set<String> localIds = mCalendarsByRemoteId.keySet();
        for (String localId : localIds) {
            if (!remoteIds.contains(localId)) deleteCalendar(localId);
        }
    }

    /**
     * Loads local calendars as a map of remoteId, LocalCalendar
     *
     * @param context The {@code Context} used to access the {@code ContentResolver}
     * @param account The {@code Account} for which the calendars are loaded
     * @param onlySyncedCalendars Whether to load only calendars with event sync enabled
     * @return Map of remoteId, LocalCalendar
     */
    public static Map<String, LocalCalendar> loadCalendarsByRemoteId(final Context context,
                                                                     final Account account, final boolean onlySyncedCalendars) {
        final ContentResolver contentResolver = context.getContentResolver();

        final Map<String, LocalCalendar> calendarsByRemoteId =
                new HashMap<String, LocalCalendar>();

        // _ID must stay first because the loop reads the row id by position 0; the remote id and
        // last-sync columns are looked up by name.
        final String[] projection =
                new String[]{Calendars._ID, Calendars._SYNC_ID, Calendars.ACCOUNT_NAME,
                        Calendars.ACCOUNT_NAME, Calendars.ACCOUNT_TYPE, Calendars.SYNC_EVENTS,
                        Calendars.CAL_SYNC1};

        String selection =
                Calendars.ACCOUNT_NAME + " =? AND " + Calendars.ACCOUNT_TYPE + " =?";
        // With the flag set, calendars whose SYNC_EVENTS is not 1 are left out.
        if (onlySyncedCalendars) {
            selection += " AND " + Calendars.SYNC_EVENTS + " =1";
        }

        final String[] selectionArgs = new String[]{account.name, account.type};

        // The empty map returned here makes every later updateCalendar call on this instance an
        // insert.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            // Without calendar permission no local calendars can be read
            return calendarsByRemoteId;
        }
        // Primary calendars sort first; because put overwrites, when two rows share a remote id
        // the one later in this order is the one kept.
        final Cursor cursor =
                contentResolver.query(Calendars.CONTENT_URI, projection, selection, selectionArgs, "isPrimary DESC");
        // A null cursor and an empty result both give an empty map, and a non-null cursor is
        // closed first.
        if (cursor == null || !cursor.moveToFirst()) {
            if (cursor != null) {
                cursor.close();
            }
            return calendarsByRemoteId;
        }

        final int calendarRemoteIdColumn = cursor.getColumnIndex(Calendars._SYNC_ID);
        final int lastSyncColumn = cursor.getColumnIndex(Calendars.CAL_SYNC1);
        do {
            final LocalCalendar localCalendar = new LocalCalendar();
            localCalendar.id = cursor.getLong(0);
            // A row without a _SYNC_ID gives a null key, which HashMap accepts, so at most one
            // such calendar is kept.
            final String remoteId = cursor.getString(calendarRemoteIdColumn);
            final String lastSyncTimeStr = cursor.getString(lastSyncColumn);
            localCalendar.lastSyncTime = 0;
            // Example: "12345" becomes 12345; "abc" logs a warning and leaves 0.
            if (!TextUtils.isEmpty(lastSyncTimeStr)) {
                try {
                    localCalendar.lastSyncTime = Long.parseLong(lastSyncTimeStr);
                } catch (NumberFormatException nfe) {
                    Log.w("CalendarOperations", "Error parsing lastSyncTime " + lastSyncTimeStr);
                }
            }
            calendarsByRemoteId.put(remoteId, localCalendar);
        } while (cursor.moveToNext());

        if (cursor != null) {
            cursor.close();
        }

        return calendarsByRemoteId;
    }

    /**
     * The queue is cleared after every attempt, so a failing batch is not resent with later ones.
     */
    public void apply() {
        if (mOperations.size() == 0) {
            return;
        }
        final ContentResolver contentResolver = mContext.getContentResolver();
        try {
            // Errors are logged and not rethrown, so callers cannot tell from this method whether
            // the batch was applied.
            contentResolver.applyBatch(CalendarContract.AUTHORITY, mOperations);
        } catch (final RemoteException e) {
            Log.e("CalendarOperations",
                    "Error saving calendar ContentProviderOperations, RemoteException", e);
        } catch (final OperationApplicationException e) {
            Log.e("CalendarOperations",
                    "Error saving calendar ContentProviderOperations, OperationApplicationException", e);
        } finally {
            mOperations.clear();
        }
    }

    /**
     * Marks the request as coming from a sync adapter and names the account, as the calendar
     * provider expects for sync-adapter writes; the calendar and sync-state builders below follow
     * the same pattern.
     */
    private static Uri baseColorsUri(Account account) {
        return Colors.CONTENT_URI.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(Calendars.ACCOUNT_NAME, account.name)
                .appendQueryParameter(Calendars.ACCOUNT_TYPE, account.type).build();
    }

    private Uri baseColorsUri() {
        return baseColorsUri(mAccount);
    }

    private static Uri baseCalendarUri(Account account) {
        return Calendars.CONTENT_URI.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(Calendars.ACCOUNT_NAME, account.name)
                .appendQueryParameter(Calendars.ACCOUNT_TYPE, account.type).build();
    }

    private Uri baseCalendarUri() {
        return baseCalendarUri(mAccount);
    }

    private static Uri baseSyncStateUri(Account account) {
        return SyncState.CONTENT_URI.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(Calendars.ACCOUNT_NAME, account.name)
                .appendQueryParameter(Calendars.ACCOUNT_TYPE, account.type).build();
    }

    /**
     * Loads the local calendar syncTokens
     *
     * @return The syncToken of each local calendar, by remote calendar id
     */

    public static Map<String, String> loadCalendarSyncTokens(ContentResolver cr, Account account)
            throws MessagingException {
        // Stored data is a UTF-8 JSON object mapping each remote calendar id to its token, the
        // form saveCalendarSyncTokens writes; null or zero-length data yields an empty map.
        final Map<String, String> syncTokens = new HashMap<String, String>();

        ContentProviderClient client = null;
        try {
            client =
                    cr.acquireContentProviderClient(CalendarContract.CONTENT_URI);
            final byte[] data = SyncStateContract.Helpers
                    .get(client, baseSyncStateUri(account), account);
            if (data != null && data.length > 0) {
                final String dataString =
                        new String(data, "UTF-8");
                final JSONObject dataJson = new JSONObject(dataString);
                final Iterator<String> it = dataJson.keys();
                while (it.hasNext()) {
                    final String key = it.next();
                    // getString coerces a non-string JSON value to its string form instead of
                    // failing.
                    syncTokens.put(key, dataJson.getString(key));
                }
            }
        } catch (final RemoteException re) {
            // Each failure is logged and rethrown as MessagingException with the original cause
            // attached.
            Log.w("CalendarOperations",
                    "Error loading syncTokens for account " + account.name, re);
            throw new MessagingException("Error loading syncTokens for account "
                    + account.name, re);
        } catch (final UnsupportedEncodingException uee) {
            Log.w("CalendarOperations",
                    "Error parsing syncTokens String from bytes for account " + account.name,
                    uee);
            throw new MessagingException("Error parsing syncTokens String for account "
                    + account.name, uee);
        } catch (final JSONException je) {
            Log.w("CalendarOperations",
                    "Error parsing syncTokens from json for account " + account.name, je);
            throw new MessagingException("Error parsing syncTokens from json for account "
                    + account.name, je);
        } finally {
            // Released in finally so the client is freed on success and on every exception path.
            if (client != null) {
                client.release();
            }
        }
        return syncTokens;
    }

    /**
     * Saves the local calendar syncTokens
     */
    public static void saveCalendarSyncTokens(ContentResolver cr, Account account,
                                              Map<String, String> syncTokens) throws MessagingException {
        try {
            final byte[] data;
            // An empty map writes nothing, so tokens stored earlier remain as they were rather
            // than being cleared.
            if (syncTokens.isEmpty()) {
                data = null;
            } else {
                final JSONObject dataJson = new JSONObject();
                for (final String key : syncTokens.keySet()) {
                    dataJson.put(key, syncTokens.get(key));
                }
                data = dataJson.toString().getBytes("UTF-8");
            }
            if (data == null) {
                return;
            }
            // newSetOperation writes the whole blob for this account as one operation, applied at
            // once rather than through the instance queue.
            final ContentProviderOperation operation =
                    SyncStateContract.Helpers
                            .newSetOperation(baseSyncStateUri(account), account, data);
            final ArrayList<ContentProviderOperation> operations =
                    new ArrayList<ContentProviderOperation>();
            operations.add(operation);
            cr.applyBatch(CalendarContract.AUTHORITY, operations);
        } catch (final UnsupportedEncodingException uee) {
            Log.w("CalendarOperations",
                    "Error converting syncTokens to UTF-8 for account " + account.name, uee);
            throw new MessagingException(
                    "Error converting syncTokens to UTF-8 for account " + account.name, uee);
        } catch (final JSONException e) {
            Log.w("CalendarOperations",
                    "Error converting syncTokens to json for account " + account.name, e);
            throw new MessagingException(
                    "Error converting syncTokens to json for account " + account.name, e);
        } catch (final RemoteException re) {
            Log.w("CalendarOperations",
                    "Error saving syncTokens for account " + account.name, re);
            throw new MessagingException(
                    "Error saving syncTokens for account " + account.name, re);
        } catch (final OperationApplicationException oae) {
            Log.w("CalendarOperations",
                    "Error saving syncTokens for account " + account.name, oae);
            throw new MessagingException(
                    "Error saving syncTokens for account " + account.name, oae);
        }
    }

    public static void updateLastSyncTime(ContentResolver cr, Account account,
                                          long calendarId, long lastSyncInMillis) {
        final ContentValues values = new ContentValues(2);
        // Stored as a decimal string, which loadCalendarsByRemoteId parses back into lastSyncTime;
        // 12345 is written as "12345".
        values.put(Calendars.CAL_SYNC1, String.valueOf(lastSyncInMillis));
        values.put(Calendars._ID, calendarId);
        final ContentProviderOperation operation =
                ContentProviderOperation
                        .newUpdate(ContentUris.withAppendedId(baseCalendarUri(account), calendarId))
                        .withYieldAllowed(true).withValues(values).build();
        final ArrayList<ContentProviderOperation> operations =

        new ArrayList<ContentProviderOperation>();
        operations.add(operation);
        try {
            // Applied immediately in its own batch; failures are only logged.
            cr.applyBatch(CalendarContract.AUTHORITY, operations);
        } catch (final RemoteException re) {
            Log.w("CalendarOperations", "Error saving calendar lastSyncTime", re);
        } catch (final OperationApplicationException oae) {
            Log.w("CalendarOperations", "Error saving calendar lastSyncTime", oae);
        }
    }
}
