/*
 * Name and email of one event attendee, parsed from a React Native map or passed through a Parcel.
 * The name is written first and the email second, and read back in the same order.
 */
package com.android.calendar.event.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.facebook.react.bridge.ReadableMap;
import com.salesforce.androidsdk.reactnative.bridge.ReactBridgeHelper;

/**
 * This is the model class that stores the name and email of an attendee.
 */
public class AttendeeInfo implements Parcelable {
    /**
     * Public and mutable, unlike the other item models, so callers can change either value after
     * parsing.
     */
    public String name;
    public String email;

    public AttendeeInfo(String name, String email) {
        this.name = name;
        this.email = email;
    }

    /**
     * Reads name then email, the order writeToParcel uses.
     */
    protected AttendeeInfo(Parcel in) {
        name = in.readString();
        email = in.readString();
    }

    public static final Creator<AttendeeInfo> CREATOR = new Creator<AttendeeInfo>() {
        @Override
        public AttendeeInfo createFromParcel(Parcel in) {
            return new AttendeeInfo(in);
        }

        @Override
        public AttendeeInfo[] newArray(int size) {
            return new AttendeeInfo[size];
        }
    };

    /**
     * The email is required and the name is optional: a map with only a name returns null, and a
     * map with only an email gives an attendee whose name is null.
     */
    public static AttendeeInfo parseAttendeeInfoFromReadableMap(ReadableMap attendeeInfo) {
        if (attendeeInfo == null) return null;

        final String email = ReactBridgeHelper.getString(attendeeInfo, "email");
        final String name = ReactBridgeHelper.getString(attendeeInfo, "name");

        if (TextUtils.isEmpty(email)) return null;

        return new AttendeeInfo(name, email);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(email);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
