/*
 * Rows of the building list: each row is either a building item or a section header.
 */
package com.android.calendar.event.rooms

import com.calvovik.android.data.model.ConferenceBuilding
import com.calvovik.android.ui.common.Section

sealed class BuildingData {
    data class Item(val building: ConferenceBuilding) : BuildingData()
    class Header(val section: Section) : BuildingData()
}
