package com.android.calendar.event.model

/**
 * Outcome of a conference room permission request; NOT_AUTHORIZED and NOT_AVAILABLE are checked
 * separately by the response.
 */
enum class ConferenceRoomPermissionResult {
    /** Conference rooms are fully allowed for the calendar account */
    ALLOWED,

    /** The calendar account is not authorized to fetch conference rooms */
    NOT_AUTHORIZED,

    /** Conference rooms are not available on the Calendar server */
    NOT_AVAILABLE
}
