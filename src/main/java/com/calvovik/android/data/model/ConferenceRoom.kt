/*
 * A parcelable model of a conference room. It holds fixed descriptive data plus three mutable
 * fields (selection, availability and a suggestion count) that the copy constructor, the parcel
 * round trip, equals and hashCode all carry along. Feature lists are kept as ConferenceRoomFeature
 * objects and flattened into comma-joined strings for display. The has* checks let callers decide
 * whether any feature details exist to show.
 */
package com.calvovik.android.data.model

import android.os.Parcel
import android.os.Parcelable

class ConferenceRoom(val floor: String?,
                     val phoneFeatures: List<ConferenceRoomFeature>,
                     val videoFeatures: List<ConferenceRoomFeature>,
                     val otherFeatures: List<ConferenceRoomFeature>,
                     val description: String?,
                     val capacity: Int,
                     val name: String,
                     val longName: String,
                     val roomId: String,
                     val roomEmail: String,
                     val buildingId: String) : Parcelable {

    /**
     * These three fields sit outside the primary constructor, so every constructor sets them
     * separately. They also take part in equals and hashCode, so changing one changes equality and
     * the hash.
     */
    var isSelected: Boolean = false
    var isAvailable: Boolean = true
    var suggestedCount = 0

    /**
     * Fields are read in exactly the order writeToParcel writes them. A null feature list is read
     * back as an empty list, and a null in any of the five required strings throws.
     */
    private constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.createTypedArrayList(ConferenceRoomFeature.CREATOR) ?: listOf(),
            parcel.createTypedArrayList(ConferenceRoomFeature.CREATOR) ?: listOf(),
            parcel.createTypedArrayList(ConferenceRoomFeature.CREATOR) ?: listOf(),
            parcel.readString(),
            parcel.readInt(),
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!
    ) {
        // The flags follow the constructor fields in the parcel, each stored as one byte where any
        // nonzero value means true.
        isSelected = parcel.readByte().toInt() != 0
        isAvailable = parcel.readByte().toInt() != 0
        suggestedCount = parcel.readInt()
    }

    /**
     * Copies every field of room but replaces the selection flag. For example, toggling produces
     * ConferenceRoom(room, !room.isSelected), which shares room's feature lists.
     */
    constructor(room: ConferenceRoom,
                selected: Boolean)
            : this(
            room.floor,
            room.phoneFeatures,
            room.videoFeatures,
            room.otherFeatures,
            room.description,
            room.capacity,
            room.name,
            room.longName,
            room.roomId,
            room.roomEmail,
            room.buildingId
    ) {
        isSelected = selected
        isAvailable = room.isAvailable
        suggestedCount = room.suggestedCount
    }

    /**
     * For example, a suggestedCount of 0 means not suggested, and a count of 3 means suggested.
     */
    val isSuggested get() = suggestedCount > 0

    /**
     * For example, features named Zoom and HDMI produce "Zoom, HDMI".
     */
    val videoFeaturesString
        get() = videoFeatures.map { it.name }.joinToString(", ")

    val phoneFeaturesString
        get() = phoneFeatures.map { it.name }.joinToString(", ")

    val otherFeaturesString
        get() = otherFeatures.map { it.name }.joinToString(", ")

    /**
     * The check ignores otherFeatures and description. A room with capacity 0, no phone or video
     * features and a blank floor returns false.
     */
    fun hasFeatures() = hasCapacity() || hasVideoFeature() || hasPhoneFeature() || hasFloorInfo()

    fun hasCapacity() = capacity > 0

    fun hasVideoFeature() = videoFeatures.isNotEmpty()

    fun hasPhoneFeature() = phoneFeatures.isNotEmpty()

    /**
     * A floor made only of whitespace counts as having no floor info.
     */
    fun hasFloorInfo() = floor != null && floor.isNotBlank()


    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as ConferenceRoom

        if (floor != other.floor) return false
        if (phoneFeatures != other.phoneFeatures) return false
        if (videoFeatures != other.videoFeatures) return false
        if (otherFeatures != other.otherFeatures) return false
        if (description != other.description) return false
        if (capacity != other.capacity) return false
        if (name != other.name) return false
        if (longName != other.longName) return false
        if (roomId != other.roomId) return false
        if (roomEmail != other.roomEmail) return false
        if (buildingId != other.buildingId) return false
        if (isSelected != other.isSelected) return false
        if (isAvailable != other.isAvailable) return false
        if (suggestedCount != other.suggestedCount) return false

        return true
    }

    /**
     * Combines the same fields as equals in the same order, using 0 for a null floor or
     * description.
     */
    override fun hashCode(): Int {
        var result = floor?.hashCode() ?: 0
        result = 31 * result + phoneFeatures.hashCode()
        result = 31 * result + videoFeatures.hashCode()
        result = 31 * result + otherFeatures.hashCode()
        result = 31 * result + (description?.hashCode() ?: 0)
        result = 31 * result + capacity
        result = 31 * result + name.hashCode()
        result = 31 * result + longName.hashCode()
        result = 31 * result + roomId.hashCode()
        result = 31 * result + roomEmail.hashCode()
        result = 31 * result + buildingId.hashCode()
        result = 31 * result + isSelected.hashCode()
        result = 31 * result + isAvailable.hashCode()
        result = 31 * result + suggestedCount
        return result
    }

    /**
     * The write order here defines the parcel layout that the private constructor reads. Typed
     * arrays are read back through createTypedArrayList with ConferenceRoomFeature.CREATOR.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(floor)
        parcel.writeTypedArray(phoneFeatures.toTypedArray(), 0)
        parcel.writeTypedArray(videoFeatures.toTypedArray(), 0)
        parcel.writeTypedArray(otherFeatures.toTypedArray(), 0)
        parcel.writeString(description)
        parcel.writeInt(capacity)
        parcel.writeString(name)
        parcel.writeString(longName)
        parcel.writeString(roomId)
        parcel.writeString(roomEmail)
        parcel.writeString(buildingId)
        parcel.writeByte(if (isSelected) 1 else 0)
        parcel.writeByte(if (isAvailable) 1 else 0)
        parcel.writeInt(suggestedCount)
    }

    override fun describeContents() = 0

    /**
     * Naming the companion CREATOR gives the class the static CREATOR field that Parcel requires.
     */
    companion object CREATOR : Parcelable.Creator<ConferenceRoom> {
        override fun createFromParcel(parcel: Parcel) = ConferenceRoom(parcel)
        override fun newArray(size: Int) = arrayOfNulls<ConferenceRoom>(size)
    }
}
