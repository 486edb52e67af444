package com.android.calendar.event.model

import com.android.calendar.event.model.ConferenceRoomPermissionResult.ALLOWED
import com.android.calendar.event.model.ConferenceRoomPermissionResult.NOT_AUTHORIZED
import com.android.calendar.event.model.ConferenceRoomPermissionResult.NOT_AVAILABLE

/**
 * Response from Calendar server regarding permission to fetch conference rooms.
 *
 * @property accountEmail the email address of the calendar account
 * @property datasourceId the datasource id of the conference room calendar, if available.
 * @property result  the result of the conference room permission request
 */
class ConferenceRoomPermissionResponse(
    val accountEmail: String,
    val datasourceId: String?,
    private val result: ConferenceRoomPermissionResult
) {
    /**
     * @return true if conference rooms are available on the Calendar server
     */
    fun areConferenceRoomsAvailable(email: String): Boolean = accountEmail == email && result != NOT_AVAILABLE

    /**
     *  @return true if the calendar account is authorized to fetch conference rooms
     */
    fun areConferenceRoomsAuthorized(email: String): Boolean = accountEmail == email && result != NOT_AUTHORIZED

    /**
     * @return true if conference rooms are fully allowed for the calendar account
     */
    fun isAllowed(email: String): Boolean = accountEmail == email && result == ALLOWED
}
