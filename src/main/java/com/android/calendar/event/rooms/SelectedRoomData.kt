/*
 * Defines the three row kinds the selected-rooms list shows, matched by SelectedRoomsDiffCallback.
 */
package com.android.calendar.event.rooms

import com.calvovik.android.data.model.ConferenceBuilding
import com.calvovik.android.data.model.ConferenceRoom

/**
 * Rows of the selected meeting rooms list: a building header, a room, or the "more" row that opens
 * the whole building.
 */
sealed class SelectedRoomData {
    class Header(val section: BuildingSection) : SelectedRoomData()
    /**
     * Only Room is a data class; the others compare by identity.
     */
    data class Room(val room: ConferenceRoom) : SelectedRoomData()
    class More(val building: ConferenceBuilding) : SelectedRoomData()
}
