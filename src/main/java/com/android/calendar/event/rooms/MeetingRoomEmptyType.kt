/*
 * Distinguishes an empty building list from an empty suggestion list.
 */
package com.android.calendar.event.rooms

enum class MeetingRoomEmptyType {
    NO_BUILDINGS,
    NO_SUGGESTIONS
}
