/*
 * Parcelable holder for one reminder time, mRemindMeTime, which is carried inside
 * MessageCustomMetadataDTO. This field is the only value written and read, so the Parcel holds a
 * single long.
 */
package com.calvovik.android.data.network.dto;

import android.os.Parcel;
import android.os.Parcelable;

public class RemindMe implements Parcelable {

    public long mRemindMeTime;

    public RemindMe() {
    }

    // ---------------------------------------------------- Parcelable API Start ------------------------------------------------------------------------ //
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mRemindMeTime);
    }

    public static final Parcelable.Creator<RemindMe> CREATOR = new
        Parcelable.Creator<RemindMe>() {
            public RemindMe createFromParcel(Parcel in) {
                return new RemindMe(in);
            }

            public RemindMe[] newArray(int size) {
                return new RemindMe[size];
            }
        };

    /**
     * Reads back the one long written by writeToParcel. Adding a field means writing and reading
     * it at the same position on both sides.
     */
    protected RemindMe(Parcel in) {
       mRemindMeTime = in.readLong();
    }
    // ---------------------------------------------------- Parcelable API End ------------------------------------------------------------------------ //
}
