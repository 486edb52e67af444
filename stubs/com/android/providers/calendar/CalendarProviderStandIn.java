/*
 * Stand-in for the device's calendar provider (AOSP CalendarProvider2, CalendarContract's authority
 * "com.android.calendar"), which Robolectric does not have. The host's start (ApplicationStartShadow)
 * registers it. Its tables (calendars, events, attendees, reminders, extended properties, colors,
 * sync state) are in an in-memory SQLite database, with the provider's rules for callers: an app's
 * insert, update or delete of an event (or of its guests, reminders, properties) marks the event
 * dirty, and an app's delete of a synced event only marks it deleted, while a sync adapter
 * (CALLER_IS_SYNCADAPTER) writes and deletes rows as given. Instances are worked out on each query
 * from the events overlapping the range, repeating events expanded by calendarcommon2, less the
 * instances that an exception replaces. Tests put data in through addCalendar/addEvent/addAttendee.
 */
package com.android.providers.calendar;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.text.format.Time;

import com.android.calendarcommon2.DateException;
import com.android.calendarcommon2.Duration;
import com.android.calendarcommon2.RecurrenceProcessor;
import com.android.calendarcommon2.RecurrenceSet;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

public class CalendarProviderStandIn extends ContentProvider {
    private static final int CALENDARS = 1, CALENDAR_ID = 2, EVENTS = 3, EVENT_ID = 4, ATTENDEES = 5,
            ATTENDEE_ID = 6, REMINDERS = 7, REMINDER_ID = 8, EXTENDED = 9, EXTENDED_ID = 10, INSTANCES = 11,
            INSTANCES_BY_DAY = 12, SYNC_STATE = 13, COLORS = 14, EXCEPTION = 15;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        String a = CalendarContract.AUTHORITY;
        MATCHER.addURI(a, "calendars", CALENDARS);
        MATCHER.addURI(a, "calendars/#", CALENDAR_ID);
        MATCHER.addURI(a, "events", EVENTS);
        MATCHER.addURI(a, "events/#", EVENT_ID);
        MATCHER.addURI(a, "attendees", ATTENDEES);
        MATCHER.addURI(a, "attendees/#", ATTENDEE_ID);
        MATCHER.addURI(a, "reminders", REMINDERS);
        MATCHER.addURI(a, "reminders/#", REMINDER_ID);
        MATCHER.addURI(a, "extendedproperties", EXTENDED);
        MATCHER.addURI(a, "extendedproperties/#", EXTENDED_ID);
        MATCHER.addURI(a, "instances/when/#/#", INSTANCES);
        MATCHER.addURI(a, "instances/whenbyday/#/#", INSTANCES_BY_DAY);
        MATCHER.addURI(a, "syncstate", SYNC_STATE);
        MATCHER.addURI(a, "colors", COLORS);
        MATCHER.addURI(a, "exception/#", EXCEPTION);
    }

    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, account_name TEXT, account_type TEXT,"
                        + " _sync_id TEXT, dirty INTEGER DEFAULT 0, mutators TEXT, name TEXT, calendar_displayName TEXT,"
                        + " calendar_color INTEGER, calendar_color_index TEXT, calendar_access_level INTEGER DEFAULT 700,"
                        + " visible INTEGER DEFAULT 1, sync_events INTEGER DEFAULT 1, calendar_location TEXT,"
                        + " calendar_timezone TEXT, ownerAccount TEXT, isPrimary INTEGER, canOrganizerRespond INTEGER DEFAULT 1,"
                        + " canModifyTimeZone INTEGER DEFAULT 1, canPartiallyUpdate INTEGER DEFAULT 0,"
                        + " maxReminders INTEGER DEFAULT 5, allowedReminders TEXT DEFAULT '0,1',"
                        + " allowedAvailability TEXT DEFAULT '0,1', allowedAttendeeTypes TEXT DEFAULT '0,1,2',"
                        + " deleted INTEGER DEFAULT 0, cal_sync1 TEXT, cal_sync2 TEXT, cal_sync3 TEXT, cal_sync4 TEXT,"
                        + " cal_sync5 TEXT, cal_sync6 TEXT, cal_sync7 TEXT, cal_sync8 TEXT, cal_sync9 TEXT, cal_sync10 TEXT)");
                db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, _sync_id TEXT, dirty INTEGER DEFAULT 0,"
                        + " mutators TEXT, lastSynced INTEGER DEFAULT 0, calendar_id INTEGER, title TEXT, eventLocation TEXT,"
                        + " description TEXT, eventColor INTEGER, eventColor_index TEXT, eventStatus INTEGER,"
                        + " selfAttendeeStatus INTEGER DEFAULT 0, dtstart INTEGER, dtend INTEGER, eventTimezone TEXT,"
                        + " duration TEXT, allDay INTEGER DEFAULT 0, accessLevel INTEGER DEFAULT 0,"
                        + " availability INTEGER DEFAULT 0, hasAlarm INTEGER DEFAULT 0, hasExtendedProperties INTEGER DEFAULT 0,"
                        + " rrule TEXT, rdate TEXT, exrule TEXT, exdate TEXT, original_id INTEGER, original_sync_id TEXT,"
                        + " originalInstanceTime INTEGER, originalAllDay INTEGER, lastDate INTEGER,"
                        + " hasAttendeeData INTEGER DEFAULT 0, guestsCanModify INTEGER DEFAULT 0,"
                        + " guestsCanInviteOthers INTEGER DEFAULT 1, guestsCanSeeGuests INTEGER DEFAULT 1, organizer TEXT,"
                        + " isOrganizer INTEGER, deleted INTEGER DEFAULT 0, eventEndTimezone TEXT, customAppPackage TEXT,"
                        + " customAppUri TEXT, uid2445 TEXT, sync_data1 TEXT, sync_data2 TEXT, sync_data3 TEXT,"
                        + " sync_data4 TEXT, sync_data5 TEXT, sync_data6 TEXT, sync_data7 TEXT, sync_data8 TEXT,"
                        + " sync_data9 TEXT, sync_data10 TEXT)");
                db.execSQL("CREATE VIEW view_events AS SELECT events.*, COALESCE(events.eventColor,"
                        + " calendars.calendar_color) AS displayColor, calendars.account_name AS account_name,"
                        + " calendars.account_type AS account_type, calendars.name AS name,"
                        + " calendars.calendar_displayName AS calendar_displayName, calendars.calendar_color AS calendar_color,"
                        + " calendars.calendar_color_index AS calendar_color_index,"
                        + " calendars.calendar_access_level AS calendar_access_level, calendars.visible AS visible,"
                        + " calendars.sync_events AS sync_events, calendars.calendar_timezone AS calendar_timezone,"
                        + " calendars.ownerAccount AS ownerAccount, calendars.isPrimary AS isPrimary,"
                        + " calendars.canOrganizerRespond AS canOrganizerRespond,"
                        + " calendars.canModifyTimeZone AS canModifyTimeZone, calendars.maxReminders AS maxReminders,"
                        + " calendars.allowedReminders AS allowedReminders,"
                        + " calendars.allowedAttendeeTypes AS allowedAttendeeTypes,"
                        + " calendars.allowedAvailability AS allowedAvailability,"
                        + " calendars.cal_sync1 AS cal_sync1, calendars.cal_sync2 AS cal_sync2"
                        + " FROM events JOIN calendars ON events.calendar_id = calendars._id");
                db.execSQL("CREATE TABLE attendees (_id INTEGER PRIMARY KEY, event_id INTEGER, attendeeName TEXT,"
                        + " attendeeEmail TEXT, attendeeStatus INTEGER DEFAULT 0, attendeeRelationship INTEGER DEFAULT 1,"
                        + " attendeeType INTEGER DEFAULT 1, attendeeIdentity TEXT, attendeeIdNamespace TEXT)");
                db.execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY, event_id INTEGER, minutes INTEGER,"
                        + " method INTEGER DEFAULT 0)");
                db.execSQL("CREATE TABLE extendedproperties (_id INTEGER PRIMARY KEY, event_id INTEGER, name TEXT,"
                        + " value TEXT)");
                db.execSQL("CREATE TABLE colors (_id INTEGER PRIMARY KEY, account_name TEXT, account_type TEXT,"
                        + " data TEXT, color_type INTEGER, color_index TEXT, color INTEGER)");
                db.execSQL("CREATE TABLE _sync_state (_id INTEGER PRIMARY KEY, account_name TEXT, account_type TEXT,"
                        + " data BLOB, UNIQUE(account_name, account_type))");
                // Filled for each instances query: one row per instance of the range.
                db.execSQL("CREATE TABLE instances (_id INTEGER PRIMARY KEY, event_id INTEGER, \"begin\" INTEGER,"
                        + " \"end\" INTEGER, startDay INTEGER, endDay INTEGER, startMinute INTEGER, endMinute INTEGER)");
                StringBuilder view = new StringBuilder("CREATE VIEW view_instances AS SELECT instances._id AS _id,"
                        + " instances.event_id AS event_id, instances.\"begin\" AS \"begin\", instances.\"end\" AS \"end\","
                        + " startDay, endDay, startMinute, endMinute");
                try (Cursor c = db.rawQuery("SELECT * FROM view_events LIMIT 0", null)) {
                    for (String column : c.getColumnNames()) {
                        if (!column.equals("_id")) {
                            view.append(", view_events.").append(column).append(" AS ").append(column);
                        }
                    }
                }
                db.execSQL(view.append(" FROM instances JOIN view_events ON instances.event_id = view_events._id")
                        .toString());
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
        return true;
    }

    private static String table(int match) {
        switch (match) {
            case CALENDARS: case CALENDAR_ID: return "calendars";
            case EVENTS: case EVENT_ID: return "events";
            case ATTENDEES: case ATTENDEE_ID: return "attendees";
            case REMINDERS: case REMINDER_ID: return "reminders";
            case EXTENDED: case EXTENDED_ID: return "extendedproperties";
            case SYNC_STATE: return "_sync_state";
            case COLORS: return "colors";
            default: throw new IllegalArgumentException("Unknown uri");
        }
    }

    private static boolean hasId(int match) {
        return match == CALENDAR_ID || match == EVENT_ID || match == ATTENDEE_ID || match == REMINDER_ID
                || match == EXTENDED_ID;
    }

    private static String withId(Uri uri, int match, String selection) {
        if (!hasId(match)) {
            return selection;
        }
        return TextUtils.isEmpty(selection) ? "_id=?" : "_id=? AND (" + selection + ")";
    }

    /** The arguments of withId's selection: the uri's id first. */
    private static String[] withIdArgs(Uri uri, int match, String[] selectionArgs) {
        if (!hasId(match)) {
            return selectionArgs;
        }
        String[] args = new String[1 + (selectionArgs == null ? 0 : selectionArgs.length)];
        args[0] = String.valueOf(ContentUris.parseId(uri));
        if (selectionArgs != null) {
            System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
        }
        return args;
    }

    private static boolean isSyncAdapter(Uri uri) {
        return "true".equals(uri.getQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER));
    }

    /** Tables whose rows belong to an event; the app's changes to them make the event dirty. */
    private static boolean isEventPart(int match) {
        return match == ATTENDEES || match == ATTENDEE_ID || match == REMINDERS || match == REMINDER_ID
                || match == EXTENDED || match == EXTENDED_ID;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = MATCHER.match(uri);
        if (match == INSTANCES || match == INSTANCES_BY_DAY) {
            return instances(uri, match == INSTANCES_BY_DAY, projection, selection, selectionArgs, sortOrder);
        }
        String from = match == EVENTS || match == EVENT_ID ? "view_events" : table(match);
        return mDb.query(from, projection, withId(uri, match, selection), withIdArgs(uri, match, selectionArgs),
                null, null, sortOrder);
    }

    /**
     * The instances overlapping the range (millis, or Julian days by day), with their days and
     * minutes in the default zone (all-day ones in UTC), filtered and sorted as asked.
     */
    private synchronized Cursor instances(Uri uri, boolean byDay, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        long begin = Long.parseLong(uri.getPathSegments().get(2));
        long end = Long.parseLong(uri.getPathSegments().get(3));
        if (byDay) {
            Time time = new Time(TimeZone.getDefault().getID());
            time.setJulianDay((int) begin);
            begin = time.toMillis(false);
            time.setJulianDay((int) end + 1);
            end = time.toMillis(false);
        }
        mDb.beginTransaction();
        try {
            mDb.delete("instances", null, null);
            try (Cursor c = mDb.rawQuery("SELECT _id, _sync_id, dtstart, dtend, duration, allDay, eventTimezone,"
                    + " rrule, rdate, exrule, exdate FROM events WHERE deleted=0 AND NOT (original_id IS NOT NULL"
                    + " AND IFNULL(eventStatus, -1)=" + CalendarContract.Events.STATUS_CANCELED + ") AND (rrule IS NOT NULL"
                    + " OR rdate IS NOT NULL OR (dtstart<? AND dtend>?))",
                    new String[]{String.valueOf(end), String.valueOf(begin)})) {
                while (c.moveToNext()) {
                    long eventId = c.getLong(0);
                    long start = c.getLong(2);
                    boolean allDay = c.getInt(5) != 0;
                    if (c.isNull(7) && c.isNull(8)) {
                        addInstance(eventId, start, c.getLong(3), allDay);
                        continue;
                    }
                    long duration = duration(c.getString(4), start, c.isNull(3) ? start : c.getLong(3));
                    ContentValues rules = new ContentValues();
                    DatabaseUtils.cursorStringToContentValues(c, "rrule", rules);
                    DatabaseUtils.cursorStringToContentValues(c, "rdate", rules);
                    DatabaseUtils.cursorStringToContentValues(c, "exrule", rules);
                    DatabaseUtils.cursorStringToContentValues(c, "exdate", rules);
                    Time dtStart = new Time(allDay || c.isNull(6) ? Time.TIMEZONE_UTC : c.getString(6));
                    dtStart.set(start);
                    try {
                        for (long t : new RecurrenceProcessor().expand(dtStart, new RecurrenceSet(rules),
                                duration > 0 ? begin - duration + 1 : begin, end)) {
                            if (!isReplaced(eventId, c.getString(1), t)) {
                                addInstance(eventId, t, t + duration, allDay);
                            }
                        }
                    } catch (DateException e) {
                        android.util.Log.w("CalendarProviderStandIn", "Bad recurrence of event " + eventId, e);
                    }
                }
            }
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
        try (Cursor c = mDb.query("view_instances", projection, selection, selectionArgs, null, null, sortOrder)) {
            MatrixCursor out = new MatrixCursor(c.getColumnNames(), c.getCount());
            while (c.moveToNext()) {
                Object[] row = new Object[c.getColumnCount()];
                for (int i = 0; i < row.length; i++) {
                    switch (c.getType(i)) {
                        case Cursor.FIELD_TYPE_INTEGER: row[i] = c.getLong(i); break;
                        case Cursor.FIELD_TYPE_FLOAT: row[i] = c.getDouble(i); break;
                        case Cursor.FIELD_TYPE_BLOB: row[i] = c.getBlob(i); break;
                        case Cursor.FIELD_TYPE_STRING: row[i] = c.getString(i); break;
                        default: row[i] = null;
                    }
                }
                out.addRow(row);
            }
            return out;
        }
    }

    private static long duration(String duration, long start, long end) {
        if (TextUtils.isEmpty(duration)) {
            return Math.max(end - start, 0);
        }
        Duration d = new Duration();
        try {
            d.parse(duration);
        } catch (DateException e) {
            return 0;
        }
        return d.getMillis();
    }

    /** Whether an exception event stands for the instance of the repeating event at the time. */
    private boolean isReplaced(long eventId, String syncId, long instanceTime) {
        return DatabaseUtils.longForQuery(mDb, "SELECT COUNT(*) FROM events WHERE originalInstanceTime=? AND"
                + " (original_id=? OR (original_sync_id IS NOT NULL AND original_sync_id=?))",
                new String[]{String.valueOf(instanceTime), String.valueOf(eventId), String.valueOf(syncId)}) > 0;
    }

    private void addInstance(long eventId, long begin, long end, boolean allDay) {
        Time local = new Time(allDay ? Time.TIMEZONE_UTC : TimeZone.getDefault().getID());
        local.set(begin);
        int startDay = Time.getJulianDay(begin, local.gmtoff);
        int startMinute = local.hour * 60 + local.minute;
        local.set(end);
        int endDay = Time.getJulianDay(end, local.gmtoff);
        int endMinute = local.hour * 60 + local.minute;
        // An end at midnight is the end of the day before, as the platform's provider counts it.
        if (endMinute == 0 && endDay > startDay) {
            endMinute = 24 * 60;
            endDay--;
        }
        ContentValues cv = new ContentValues();
        cv.put("event_id", eventId);
        cv.put("begin", begin);
        cv.put("end", end);
        cv.put("startDay", startDay);
        cv.put("endDay", endDay);
        cv.put("startMinute", startMinute);
        cv.put("endMinute", endMinute);
        mDb.insert("instances", null, cv);
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        int match = MATCHER.match(uri);
        boolean syncAdapter = isSyncAdapter(uri);
        long id;
        if (match == EXCEPTION) {
            id = insertException(ContentUris.parseId(uri), values);
            notifyChange(syncAdapter);
            return id < 0 ? null : ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id);
        }
        if (match == SYNC_STATE) {
            id = mDb.insertWithOnConflict(table(match), null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } else {
            ContentValues cv = new ContentValues(values);
            if (match == EVENTS && !syncAdapter) {
                cv.put(CalendarContract.Events.DIRTY, 1);
            }
            // The values go in as given, with no check of required columns, unlike the platform's
            // calendar provider, which rejects an event that lacks a start time, time zone or
            // calendar id.
            id = mDb.insertOrThrow(table(match), null, cv);
            if (match == ATTENDEES) {
                updateSelfAttendeeStatus(cv.getAsLong("event_id"));
            }
            if (isEventPart(match) && !syncAdapter) {
                markDirty(cv.getAsLong("event_id"));
            }
        }
        notifyChange(syncAdapter);
        return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
    }

    /**
     * An exception of one instance of a repeating event: a copy of the event at that instance,
     * with the given values; the user's own response also goes to their guest row.
     */
    private long insertException(long originalId, ContentValues values) {
        ContentValues cv = new ContentValues();
        long instanceTime = values.getAsLong(CalendarContract.Events.ORIGINAL_INSTANCE_TIME);
        String ownerAccount;
        try (Cursor c = mDb.rawQuery("SELECT * FROM view_events WHERE _id=?", new String[]{String.valueOf(originalId)})) {
            if (!c.moveToFirst()) {
                return -1;
            }
            try (Cursor columns = mDb.rawQuery("SELECT * FROM events LIMIT 0", null)) {
                for (String column : columns.getColumnNames()) {
                    DatabaseUtils.cursorStringToContentValuesIfPresent(c, cv, column);
                }
            }
            ownerAccount = c.getString(c.getColumnIndexOrThrow("ownerAccount"));
            long duration = duration(c.getString(c.getColumnIndexOrThrow("duration")),
                    c.getLong(c.getColumnIndexOrThrow("dtstart")),
                    c.isNull(c.getColumnIndexOrThrow("dtend")) ? 0 : c.getLong(c.getColumnIndexOrThrow("dtend")));
            cv.remove("_id");
            cv.put("dtstart", instanceTime);
            cv.put("dtend", instanceTime + duration);
            cv.put("original_id", originalId);
            cv.put("original_sync_id", c.getString(c.getColumnIndexOrThrow("_sync_id")));
            cv.put("originalAllDay", c.getInt(c.getColumnIndexOrThrow("allDay")));
        }
        for (String column : new String[]{"_sync_id", "rrule", "rdate", "exrule", "exdate", "duration", "lastDate"}) {
            cv.putNull(column);
        }
        cv.putAll(values);
        cv.put(CalendarContract.Events.DIRTY, 1);
        long id = mDb.insertOrThrow("events", null, cv);
        mDb.execSQL("INSERT INTO attendees (event_id, attendeeName, attendeeEmail, attendeeStatus,"
                + " attendeeRelationship, attendeeType, attendeeIdentity, attendeeIdNamespace) SELECT ?, attendeeName,"
                + " attendeeEmail, attendeeStatus, attendeeRelationship, attendeeType, attendeeIdentity,"
                + " attendeeIdNamespace FROM attendees WHERE event_id=?", new Object[]{id, originalId});
        Integer self = values.getAsInteger(CalendarContract.Events.SELF_ATTENDEE_STATUS);
        if (self != null && ownerAccount != null) {
            mDb.execSQL("UPDATE attendees SET attendeeStatus=? WHERE event_id=? AND attendeeEmail=?",
                    new Object[]{self, id, ownerAccount});
        }
        return id;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = MATCHER.match(uri);
        boolean syncAdapter = isSyncAdapter(uri);
        String where = withId(uri, match, selection);
        selectionArgs = withIdArgs(uri, match, selectionArgs);
        ContentValues cv = new ContentValues(values);
        if ((match == EVENTS || match == EVENT_ID) && !syncAdapter) {
            cv.put(CalendarContract.Events.DIRTY, 1);
        }
        Set<Long> events = isEventPart(match) ? new LinkedHashSet<>(eventIds(table(match), where, selectionArgs)) : null;
        int n = mDb.update(table(match), cv, where, selectionArgs);
        if (events != null) {
            events.addAll(eventIds(table(match), where, selectionArgs));
            for (long eventId : events) {
                if (match == ATTENDEES || match == ATTENDEE_ID) {
                    updateSelfAttendeeStatus(eventId);
                }
                if (!syncAdapter) {
                    markDirty(eventId);
                }
            }
        }
        notifyChange(syncAdapter);
        return n;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = MATCHER.match(uri);
        boolean syncAdapter = isSyncAdapter(uri);
        String where = withId(uri, match, selection);
        selectionArgs = withIdArgs(uri, match, selectionArgs);
        int n;
        if (match == EVENTS || match == EVENT_ID) {
            n = 0;
            for (long eventId : eventIds("events", where, selectionArgs, "_id")) {
                String[] id = {String.valueOf(eventId)};
                boolean synced = DatabaseUtils.longForQuery(mDb,
                        "SELECT COUNT(*) FROM events WHERE _id=? AND _sync_id IS NOT NULL", id) > 0;
                if (!syncAdapter && synced) {
                    // The sync adapter deletes it on the server, then here.
                    ContentValues deleted = new ContentValues();
                    deleted.put(CalendarContract.Events.DELETED, 1);
                    deleted.put(CalendarContract.Events.DIRTY, 1);
                    n += mDb.update("events", deleted, "_id=?", id);
                } else {
                    n += mDb.delete("events", "_id=?", id);
                    for (String part : new String[]{"attendees", "reminders", "extendedproperties"}) {
                        mDb.delete(part, "event_id=?", id);
                    }
                }
            }
        } else if (match == CALENDARS || match == CALENDAR_ID) {
            List<Long> calendars = eventIds("calendars", where, selectionArgs, "_id");
            n = mDb.delete("calendars", where, selectionArgs);
            for (long calendarId : calendars) {
                String[] calendar = {String.valueOf(calendarId)};
                for (long eventId : eventIds("events", "calendar_id=?", calendar, "_id")) {
                    for (String part : new String[]{"attendees", "reminders", "extendedproperties"}) {
                        mDb.delete(part, "event_id=?", new String[]{String.valueOf(eventId)});
                    }
                }
                mDb.delete("events", "calendar_id=?", calendar);
            }
        } else {
            List<Long> events = isEventPart(match) ? eventIds(table(match), where, selectionArgs) : null;
            n = mDb.delete(table(match), where, selectionArgs);
            if (events != null && !syncAdapter) {
                for (long eventId : events) {
                    markDirty(eventId);
                }
            }
        }
        notifyChange(syncAdapter);
        return n;
    }

    private List<Long> eventIds(String table, String where, String[] args) {
        return eventIds(table, where, args, "event_id");
    }

    private List<Long> eventIds(String table, String where, String[] args, String column) {
        List<Long> ids = new ArrayList<>();
        try (Cursor c = mDb.query(table, new String[]{column}, where, args, null, null, null)) {
            while (c.moveToNext()) {
                if (!c.isNull(0) && !ids.contains(c.getLong(0))) {
                    ids.add(c.getLong(0));
                }
            }
        }
        return ids;
    }

    private void markDirty(Long eventId) {
        if (eventId != null) {
            mDb.execSQL("UPDATE events SET dirty=1 WHERE _id=?", new Object[]{eventId});
        }
    }

    /** The event's own response follows its calendar owner's guest row, as on the device. */
    private void updateSelfAttendeeStatus(long eventId) {
        mDb.execSQL("UPDATE events SET selfAttendeeStatus=(SELECT attendeeStatus FROM attendees WHERE"
                + " attendees.event_id=events._id AND attendeeEmail=(SELECT ownerAccount FROM calendars WHERE"
                + " calendars._id=events.calendar_id)) WHERE _id=? AND EXISTS (SELECT 1 FROM attendees WHERE"
                + " attendees.event_id=events._id AND attendeeEmail=(SELECT ownerAccount FROM calendars WHERE"
                + " calendars._id=events.calendar_id))", new Object[]{eventId});
    }

    /** An app's change asks the sync adapters to send it up, as the device's provider does. */
    private void notifyChange(boolean syncAdapter) {
        getContext().getContentResolver().notifyChange(CalendarContract.CONTENT_URI, null, !syncAdapter);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** A calendar of the account; returns its id. */
    public static long addCalendar(ContentResolver resolver, String account, String name, int color) {
        ContentValues cv = new ContentValues();
        cv.put("account_name", account);
        cv.put("account_type", "com.example.test");
        cv.put("calendar_displayName", name);
        cv.put("ownerAccount", account);
        cv.put("calendar_color", color);
        return ContentUris.parseId(resolver.insert(CalendarContract.Calendars.CONTENT_URI, cv));
    }

    /** An event of the calendar, as its sync adapter stores it; returns its id. */
    public static long addEvent(ContentResolver resolver, long calendarId, String title,
            String location, String description, long start, long end, String organizer) {
        ContentValues cv = new ContentValues();
        cv.put("calendar_id", calendarId);
        cv.put("title", title);
        cv.put("eventLocation", location);
        cv.put("description", description);
        cv.put("dtstart", start);
        cv.put("dtend", end);
        cv.put("eventTimezone", TimeZone.getDefault().getID());
        cv.put("organizer", organizer);
        cv.put("hasAttendeeData", 1);
        return ContentUris.parseId(resolver.insert(asSyncAdapter(CalendarContract.Events.CONTENT_URI), cv));
    }

    /** A guest of the event, as its sync adapter stores it. */
    public static void addAttendee(ContentResolver resolver, long eventId, String name, String email,
            int status, int type) {
        ContentValues cv = new ContentValues();
        cv.put("event_id", eventId);
        cv.put("attendeeName", name);
        cv.put("attendeeEmail", email);
        cv.put("attendeeStatus", status);
        cv.put("attendeeType", type);
        resolver.insert(asSyncAdapter(CalendarContract.Attendees.CONTENT_URI), cv);
    }

    private static Uri asSyncAdapter(Uri uri) {
        return uri.buildUpon().appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true").build();
    }
}
