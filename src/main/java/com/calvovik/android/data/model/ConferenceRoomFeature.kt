/*
 * A parcelable wrapper for one room feature name, which may be null. ConferenceRoom uses it in its
 * feature lists, and equality and hashing depend on the name alone.
 */
package com.calvovik.android.data.model

import android.os.Parcel
import android.os.Parcelable

class ConferenceRoomFeature(val name: String?) : Parcelable {

    /**
     * Reads back the single nullable string that writeToParcel wrote.
     */
    constructor(parcel: Parcel) : this(parcel.readString())

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
    }

    override fun describeContents() = 0

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as ConferenceRoomFeature

        if (name != other.name) return false

        return true
    }

    override fun hashCode(): Int {
        // A null name hashes to 0, matching equals, which treats two null names as equal.
        return name?.hashCode() ?: 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ConferenceRoomFeature> = object : Parcelable.Creator<ConferenceRoomFeature> {
            override fun createFromParcel(parcel: Parcel) = ConferenceRoomFeature(parcel)
            override fun newArray(size: Int) = arrayOfNulls<ConferenceRoomFeature>(size)
        }
    }
}
