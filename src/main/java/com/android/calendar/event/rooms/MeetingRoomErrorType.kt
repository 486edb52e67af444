/*
 * Five categories of meeting room error, from network through generic.
 */
package com.android.calendar.event.rooms

enum class MeetingRoomErrorType {
    NETWORK,
    SERVER,
    CLIENT,
    AUTH,
    GENERIC
}
