/*
 * Read-only Parcelable holding a calendar id and a person's first and last names. The fields have
 * getters but no setters. The class declares a single constructor, which is protected and builds
 * an instance from a Parcel.
 */
package com.calvovik.android.data.network.dto;

import android.os.Parcel;
import android.os.Parcelable;

public class WriteAccessCalDTO implements Parcelable {

    private String calendarId;
    private String firstName;
    private String lastName;

    public String getCalendarId() {
        return calendarId;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }


    // ---------------------------------------------------- Parcelable API Start ------------------------------------------------------------------------ //
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields go out in the order calendarId, firstName, lastName. The Parcel constructor must
        // read them back in exactly this order, since Parcel values carry no names and a swap
        // would silently mix up the strings.
        dest.writeString(calendarId);
        dest.writeString(firstName);
        dest.writeString(lastName);
    }

    public static final Parcelable.Creator<WriteAccessCalDTO> CREATOR = new
            Parcelable.Creator<WriteAccessCalDTO>() {
                public WriteAccessCalDTO createFromParcel(Parcel in) {
                    return new WriteAccessCalDTO(in);
                }

                public WriteAccessCalDTO[] newArray(int size) {
                    return new WriteAccessCalDTO[size];
                }
            };

    protected WriteAccessCalDTO(Parcel in) {
        this.calendarId = in.readString();
        this.firstName = in.readString();
        this.lastName = in.readString();
    }
    // ---------------------------------------------------- Parcelable API End ------------------------------------------------------------------------ //

}
