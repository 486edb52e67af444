/*
 * Holds one bookable resource record and maps it onto a ConferenceRoom, sorting its features into
 * phone, video and other groups by feature name. isConferenceRoom lets callers keep only records
 * whose category marks a conference room. ListResponse carries a page of records together with the
 * token for the next page, and RoomFeature with FeatureMetadata wraps each feature's name.
 */
package com.android.email.mail.store.gmailapi.calendar

import com.calvovik.android.data.model.ConferenceRoom
import com.calvovik.android.data.model.ConferenceRoomFeature

class GoogleMeetingRoom {

    companion object {
        private val PHONE_TYPES = setOf("Phone")
        private val VIDEO_TYPES = setOf("LCD", "CfM", "Projector")
    }

    private val buildingId: String = ""
    private var capacity: Int = 0
    private var floorName: String? = null
    private var featureInstances: List<RoomFeature>? = null
    private var generatedResourceName: String? = null
    private var resourceCategory: String? = null
    private var resourceEmail: String? = null
    private var resourceId: String? = null
    private var resourceName: String? = null
    private var userVisibleDescription: String? = null

    /**
     * Each feature lands in exactly one group: a name in PHONE_TYPES goes to phone, one in
     * VIDEO_TYPES to video, and every other, including a null feature or name, to other. For
     * example, features named Phone, LCD and Whiteboard give one of each. A null featureInstances
     * leaves all three lists null before emptyOrNonEmpty.
     */
    fun toConferenceRoom(): ConferenceRoom {
        val phoneFeatures = featureInstances?.filter { it.feature?.name in PHONE_TYPES }
        val otherFeatures =
            featureInstances?.filter { it.feature?.name !in PHONE_TYPES && it.feature?.name !in VIDEO_TYPES }
        val videoFeatures = featureInstances?.filter { it.feature?.name in VIDEO_TYPES }

        return ConferenceRoom(
            floorName,
            phoneFeatures?.map { it.toConferenceRoomFeature() }.emptyOrNonEmpty(),
            videoFeatures?.map { it.toConferenceRoomFeature() }.emptyOrNonEmpty(),
            otherFeatures?.map { it.toConferenceRoomFeature() }.emptyOrNonEmpty(),
            userVisibleDescription,
            capacity,
            resourceName.emptyOrNonEmpty(),
            generatedResourceName.emptyOrNonEmpty(),
            resourceId.emptyOrNonEmpty(),
            resourceEmail.emptyOrNonEmpty(),
            buildingId
        )
    }

    /**
     * Exact, case-sensitive match; a null category gives false.
     */
    fun isConferenceRoom() = resourceCategory == "CONFERENCE_ROOM"

    class ListResponse {
        var items: List<GoogleMeetingRoom>? = null
            private set
        var nextPageToken: String? = null
            private set
    }

    class RoomFeature {
        var feature: FeatureMetadata? = null
            private set
        fun toConferenceRoomFeature() = ConferenceRoomFeature(feature?.name)
    }

    class FeatureMetadata {
        var name: String? = null
            private set
    }
}
