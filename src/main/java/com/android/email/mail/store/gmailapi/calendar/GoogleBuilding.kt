/*
 * Holds one building's id, name and floor names and maps them onto a ConferenceBuilding;
 * ListResponse carries a nullable list of such buildings.
 */
package com.android.email.mail.store.gmailapi.calendar

import com.calvovik.android.data.model.ConferenceBuilding

class GoogleBuilding {

    private val buildingId: String = ""
    private var buildingName: String? = null
    private val floorNames: List<String> = emptyList()

    fun toConferenceBuilding() = ConferenceBuilding(
        buildingName.emptyOrNonEmpty(),
        buildingId,
        floorNames
    )

    class ListResponse {
        var buildings: List<GoogleBuilding>? = null
            private set
    }
}
