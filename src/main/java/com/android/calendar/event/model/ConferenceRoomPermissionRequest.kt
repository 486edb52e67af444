package com.android.calendar.event.model

/**
 * Request to Calendar server for permission to fetch conference rooms.
 *
 * @property accountEmail the email address of the calendar account
 * @property accountType the account type of calendar account
 * @property isForceRefresh true if a refresh should be forced
 */
class ConferenceRoomPermissionRequest(
    val accountEmail: String,
    val accountType: String,
    val isForceRefresh: Boolean
)
