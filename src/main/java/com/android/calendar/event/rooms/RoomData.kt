/*
 * A list row: a section header, a search prompt for a building, or one room.
 */
package com.android.calendar.event.rooms

import com.calvovik.android.data.model.ConferenceRoom
import com.calvovik.android.ui.common.Section

sealed class RoomData {
    class Header(val section: Section) : RoomData()
    class Search(val buildingName: String) : RoomData()
    data class Item(val room: ConferenceRoom) : RoomData()
}
