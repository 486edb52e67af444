/*
 * Finds meeting rooms to suggest from the account's own history. getCalendarId picks the account's
 * calendar, getRecentEvents lists that calendar's events of the last 30 days, and
 * getSuggestedRoomsForEvent returns an event's room names only when the event shared a guest with
 * the new one. Each query runs on the caller's thread through the ContentResolver, and no state is
 * kept between calls.
 */
package com.android.calendar.event.rooms

import android.app.Application
import android.provider.CalendarContract
import com.android.calendar.CalendarEventModel

/**
 * Reads from CalendarContract which rooms were booked for recent events of a calendar that had
 * guests in common with a new event.
 */
class SuggestedRoomsRepository(private val application: Application) {

    /** The calendar owned by the account (its primary calendar), or null. */
    fun getCalendarId(calendarAccount: String): Long? {
        // A calendar matches only when its account name and owner account both equal the given
        // account; the first row wins, and a null cursor or no row gives null.
        application.contentResolver.query(
            CalendarContract.Calendars.CONTENT_URI,
            arrayOf(CalendarContract.Calendars._ID),
            "${CalendarContract.Calendars.ACCOUNT_NAME}=? AND ${CalendarContract.Calendars.OWNER_ACCOUNT}=?",
            arrayOf(calendarAccount, calendarAccount),
            null
        )?.use { cursor ->
            if (cursor.moveToFirst()) {
                return cursor.getLong(0)
            }
        }
        return null
    }

    /** Ids of the calendar's events that started in the last [RECENT_DAYS] days, newest first. */
    fun getRecentEvents(calendarId: Long): List<Long> {
        val now = System.currentTimeMillis()
        val events = mutableListOf<Long>()
        // The window runs from now minus 30 × 86,400,000 = 2,592,000,000 ms up to now, computed in
        // Long so it cannot overflow an Int; events starting in the future are left out.
        application.contentResolver.query(
            CalendarContract.Events.CONTENT_URI,
            arrayOf(CalendarContract.Events._ID),
            "${CalendarContract.Events.CALENDAR_ID}=? AND ${CalendarContract.Events.DTSTART}>=? AND " +
                    "${CalendarContract.Events.DTSTART}<=? AND ${CalendarContract.Events.DELETED}=0",
            arrayOf(calendarId.toString(), (now - RECENT_DAYS * DAY_MILLIS).toString(), now.toString()),
            "${CalendarContract.Events.DTSTART} DESC"
        )?.use { cursor ->
            while (cursor.moveToNext() && events.size < MAX_EVENTS) {
                // Rows come newest first, so the MAX_EVENTS cap keeps the 100 most recent events.
                events.add(cursor.getLong(0))
            }
        }
        return events
    }

    /**
     * The rooms (resource attendees, by name) of the event when one of the given guests other
     * than the calendar's own account was invited to it too; else nothing.
     */
    fun getSuggestedRoomsForEvent(
        eventId: Long,
        attendees: Set<CalendarEventModel.Attendee>,
        calendarAccount: String
    ): List<String> {
        // Guests are compared by lower-cased email with the account itself removed, so guests A
        // and the account's own address leave only A.
        val wanted = attendees.mapNotNull { it.mEmail?.lowercase() }
            .filter { it != calendarAccount.lowercase() }
            .toSet()
        // With no other guest, no event can share one, so the attendee query is skipped.
        if (wanted.isEmpty()) {
            return emptyList()
        }
        val rooms = mutableListOf<String>()
        var shared = false
        application.contentResolver.query(
            CalendarContract.Attendees.CONTENT_URI,
            arrayOf(
                CalendarContract.Attendees.ATTENDEE_NAME,
                CalendarContract.Attendees.ATTENDEE_EMAIL,
                CalendarContract.Attendees.ATTENDEE_TYPE
            ),
            "${CalendarContract.Attendees.EVENT_ID}=?",
            arrayOf(eventId.toString()),
            null
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                val name = cursor.getString(0)
                val email = cursor.getString(1)?.lowercase()
                // Resource attendees are rooms and are collected by name even before a shared
                // guest is seen; other attendees only set the shared flag.
                if (cursor.getInt(2) == CalendarContract.Attendees.TYPE_RESOURCE) {
                    if (!name.isNullOrEmpty()) {
                        rooms.add(name)
                    }
                } else if (email != null && email in wanted) {
                    shared = true
                }
            }
        }
        // For example, an event with guest A and room R gives [R] when A is wanted, and an empty
        // list when A is not.
        return if (shared) rooms else emptyList()
    }

    private companion object {
        const val RECENT_DAYS = 30L
        const val DAY_MILLIS = 24L * 60 * 60 * 1000
        const val MAX_EVENTS = 100
    }
}
