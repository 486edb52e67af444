package com.android.calendar;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.format.Time;

import java.util.TimeZone;

/**
 * Test fixture: the system calendar provider's tables (calendars, events, attendees, reminders,
 * extended properties) in an in-memory SQLite database, and instances of the (non-repeating)
 * events computed on query. Register it with Robolectric.setupContentProvider(.., AUTHORITY).
 */
public class CalendarProviderStandIn extends ContentProvider {
    private static final int CALENDARS = 1, EVENTS = 2, EVENT_ID = 3, ATTENDEES = 4, REMINDERS = 5,
            INSTANCES = 6, INSTANCES_BY_DAY = 7, EXTENDED = 8;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        String a = CalendarContract.AUTHORITY;
        MATCHER.addURI(a, "calendars", CALENDARS);
        MATCHER.addURI(a, "events", EVENTS);
        MATCHER.addURI(a, "events/#", EVENT_ID);
        MATCHER.addURI(a, "attendees", ATTENDEES);
        MATCHER.addURI(a, "reminders", REMINDERS);
        MATCHER.addURI(a, "instances/when/#/#", INSTANCES);
        MATCHER.addURI(a, "instances/whenbyday/#/#", INSTANCES_BY_DAY);
        MATCHER.addURI(a, "extendedproperties", EXTENDED);
    }

    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, account_name TEXT, account_type TEXT,"
                        + " name TEXT, calendar_displayName TEXT, ownerAccount TEXT, calendar_color INTEGER,"
                        + " calendar_access_level INTEGER DEFAULT 700, visible INTEGER DEFAULT 1, sync_events INTEGER DEFAULT 1,"
                        + " maxReminders INTEGER DEFAULT 5, allowedReminders TEXT, allowedAttendeeTypes TEXT,"
                        + " allowedAvailability TEXT, canOrganizerRespond INTEGER DEFAULT 1, calendar_timezone TEXT,"
                        + " isPrimary INTEGER, _sync_id TEXT, cal_sync1 TEXT, canModifyTimeZone INTEGER)");
                db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT,"
                        + " eventLocation TEXT, description TEXT, dtstart INTEGER, dtend INTEGER, duration TEXT,"
                        + " eventTimezone TEXT, eventEndTimezone TEXT, allDay INTEGER DEFAULT 0, rrule TEXT, rdate TEXT,"
                        + " exrule TEXT, exdate TEXT, hasAlarm INTEGER DEFAULT 0, hasAttendeeData INTEGER DEFAULT 1,"
                        + " organizer TEXT, eventColor INTEGER, availability INTEGER DEFAULT 0, accessLevel INTEGER DEFAULT 0,"
                        + " selfAttendeeStatus INTEGER DEFAULT 0, eventStatus INTEGER, deleted INTEGER DEFAULT 0,"
                        + " _sync_id TEXT, original_sync_id TEXT, original_id INTEGER, originalInstanceTime INTEGER,"
                        + " originalAllDay INTEGER, guestsCanModify INTEGER DEFAULT 0, guestsCanInviteOthers INTEGER DEFAULT 1,"
                        + " guestsCanSeeGuests INTEGER DEFAULT 1, customAppPackage TEXT, customAppUri TEXT,"
                        + " sync_data2 TEXT, sync_data3 TEXT, dirty INTEGER DEFAULT 1)");
                db.execSQL("CREATE VIEW view_events AS SELECT events.*, calendars.account_name AS account_name,"
                        + " calendars.account_type AS account_type, calendars.calendar_displayName AS calendar_displayName,"
                        + " calendars.ownerAccount AS ownerAccount, calendars.calendar_color AS calendar_color,"
                        + " calendars.calendar_access_level AS calendar_access_level, calendars.visible AS visible,"
                        + " calendars.maxReminders AS maxReminders, calendars.allowedReminders AS allowedReminders,"
                        + " calendars.allowedAttendeeTypes AS allowedAttendeeTypes,"
                        + " calendars.allowedAvailability AS allowedAvailability,"
                        + " calendars.canOrganizerRespond AS canOrganizerRespond"
                        + " FROM events JOIN calendars ON events.calendar_id = calendars._id");
                db.execSQL("CREATE TABLE attendees (_id INTEGER PRIMARY KEY, event_id INTEGER, attendeeName TEXT,"
                        + " attendeeEmail TEXT, attendeeStatus INTEGER DEFAULT 0, attendeeRelationship INTEGER DEFAULT 1,"
                        + " attendeeType INTEGER DEFAULT 1, attendeeIdentity TEXT, attendeeIdNamespace TEXT)");
                db.execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY, event_id INTEGER, minutes INTEGER, method INTEGER)");
                db.execSQL("CREATE TABLE extendedproperties (_id INTEGER PRIMARY KEY, event_id INTEGER, name TEXT, value TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
        return true;
    }

    private static String table(int match) {
        switch (match) {
            case CALENDARS: return "calendars";
            case EVENTS: case EVENT_ID: return "events";
            case ATTENDEES: return "attendees";
            case REMINDERS: return "reminders";
            case EXTENDED: return "extendedproperties";
            default: throw new IllegalArgumentException("Unknown uri");
        }
    }

    private static String withId(Uri uri, int match, String selection) {
        if (match != EVENT_ID) {
            return selection;
        }
        String byId = "_id=" + ContentUris.parseId(uri);
        return selection == null ? byId : byId + " AND (" + selection + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = MATCHER.match(uri);
        if (match == INSTANCES || match == INSTANCES_BY_DAY) {
            return instances(uri, match == INSTANCES_BY_DAY, projection);
        }
        String from = match == EVENTS || match == EVENT_ID ? "view_events" : table(match);
        return mDb.query(from, projection, withId(uri, match, selection), selectionArgs, null, null, sortOrder);
    }

    /** Each visible event overlapping the range, with its days and minutes in the default zone. */
    private Cursor instances(Uri uri, boolean byDay, String[] projection) {
        long a = Long.parseLong(uri.getPathSegments().get(2));
        long b = Long.parseLong(uri.getPathSegments().get(3));
        Time time = new Time(TimeZone.getDefault().getID());
        long begin = a, end = b;
        if (byDay) {
            time.setJulianDay((int) a);
            begin = time.toMillis(false);
            time.setJulianDay((int) b + 1);
            end = time.toMillis(false);
        }
        MatrixCursor out = new MatrixCursor(projection);
        try (Cursor c = mDb.rawQuery("SELECT * FROM view_events WHERE deleted=0 AND dtstart<? AND dtend>? ORDER BY dtstart",
                new String[]{String.valueOf(end), String.valueOf(begin)})) {
            while (c.moveToNext()) {
                long start = c.getLong(c.getColumnIndexOrThrow("dtstart"));
                long stop = c.getLong(c.getColumnIndexOrThrow("dtend"));
                time.set(start);
                int startDay = Time.getJulianDay(start, time.gmtoff);
                int startMinute = time.hour * 60 + time.minute;
                time.set(stop);
                int endDay = Time.getJulianDay(stop, time.gmtoff);
                int endMinute = time.hour * 60 + time.minute;
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    switch (projection[i]) {
                        case "begin": row[i] = start; break;
                        case "end": row[i] = stop; break;
                        case "startDay": row[i] = startDay; break;
                        case "endDay": row[i] = endDay; break;
                        case "startMinute": row[i] = startMinute; break;
                        case "endMinute": row[i] = endMinute; break;
                        case "event_id": row[i] = c.getLong(c.getColumnIndexOrThrow("_id")); break;
                        case "displayColor": {
                            int col = c.getColumnIndexOrThrow("eventColor");
                            row[i] = c.isNull(col) ? c.getInt(c.getColumnIndexOrThrow("calendar_color")) : c.getInt(col);
                            break;
                        }
                        default: {
                            int col = c.getColumnIndex(projection[i]);
                            row[i] = col < 0 || c.isNull(col) ? null : c.getString(col);
                        }
                    }
                }
                out.addRow(row);
            }
        }
        return out;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = MATCHER.match(uri);
        long id = mDb.insertOrThrow(table(match), null, values);
        notifyChange(uri);
        return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = MATCHER.match(uri);
        int n = mDb.update(table(match), values, withId(uri, match, selection), selectionArgs);
        notifyChange(uri);
        return n;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = MATCHER.match(uri);
        int n = mDb.delete(table(match), withId(uri, match, selection), selectionArgs);
        notifyChange(uri);
        return n;
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(CalendarContract.CONTENT_URI, null);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** Test helper: a calendar of the account; returns its id. */
    public static long addCalendar(android.content.ContentResolver resolver, String account, String name, int color) {
        ContentValues cv = new ContentValues();
        cv.put("account_name", account);
        cv.put("account_type", "com.example.test");
        cv.put("calendar_displayName", name);
        cv.put("ownerAccount", account);
        cv.put("calendar_color", color);
        return ContentUris.parseId(resolver.insert(CalendarContract.Calendars.CONTENT_URI, cv));
    }

    /** Test helper: an event of the calendar; returns its id. */
    public static long addEvent(android.content.ContentResolver resolver, long calendarId, String title,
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
        return ContentUris.parseId(resolver.insert(CalendarContract.Events.CONTENT_URI, cv));
    }

    /** Test helper: a guest of the event. */
    public static void addAttendee(android.content.ContentResolver resolver, long eventId, String name, String email,
            int status, int type) {
        ContentValues cv = new ContentValues();
        cv.put("event_id", eventId);
        cv.put("attendeeName", name);
        cv.put("attendeeEmail", email);
        cv.put("attendeeStatus", status);
        cv.put("attendeeType", type);
        resolver.insert(CalendarContract.Attendees.CONTENT_URI, cv);
    }
}
