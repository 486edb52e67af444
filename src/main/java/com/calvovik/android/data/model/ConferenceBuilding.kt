/*
 * A parcelable value object for a building: a name, an id and a list of floor labels, compared by
 * value. writeToParcel writes the three fields, and CREATOR rebuilds an instance by reading them
 * back in the same order.
 */
package com.calvovik.android.data.model

import android.os.Parcel
import android.os.Parcelable

class ConferenceBuilding(
        val name: String,
        val id: String,
        val floors: List<String>) : Parcelable {

    /**
     * Reads must follow the write order in writeToParcel (name, id, floors). The non-null
     * assertions throw if the parcel holds null in any slot.
     */
    private constructor(parcel: Parcel) : this(
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.createStringArrayList()!!
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(id)
        parcel.writeStringList(floors)
    }

    override fun describeContents() = 0

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as ConferenceBuilding

        if (name != other.name) return false
        if (id != other.id) return false
        if (floors != other.floors) return false

        return true
    }

    /**
     * Uses the same three fields as equals, so equal buildings hash alike.
     */
    override fun hashCode(): Int {
        var result = name.hashCode()
        result = 31 * result + id.hashCode()
        result = 31 * result + floors.hashCode()
        return result
    }

    /**
     * Naming the companion CREATOR gives the class the static CREATOR field that Parcel looks up
     * to rebuild instances.
     */
    companion object CREATOR : Parcelable.Creator<ConferenceBuilding> {
        override fun createFromParcel(parcel: Parcel) = ConferenceBuilding(parcel)
        override fun newArray(size: Int) = arrayOfNulls<ConferenceBuilding>(size)
    }
}
