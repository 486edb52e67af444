/*
 * One dial-in entry of a conference event: a country, a phone number and a toll label. An entry is
 * parsed from a React Native map or restored from a Parcel. The public constructor takes country,
 * phone number and label, a different order from the field declarations, and the parcel follows
 * that constructor order.
 */
package com.android.calendar.event.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.facebook.react.bridge.ReadableMap;
import com.salesforce.androidsdk.reactnative.bridge.ReactBridgeHelper;

/**
 * This is the model class that stores information about a particular item listed out for a conference event.
 */
public class ConferenceCallItem implements Parcelable {
    public static final Parcelable.Creator<ConferenceCallItem> CREATOR = new Parcelable.Creator<ConferenceCallItem>() {
        @Override
        public ConferenceCallItem createFromParcel(Parcel in) {
            return new ConferenceCallItem(in);
        }

        @Override
        public ConferenceCallItem[] newArray(int size) {
            return new ConferenceCallItem[size];
        }
    };

    private final String mPhoneNumber;
    private final String mCountry;
    private final String mTollLabel;

    public ConferenceCallItem(String country, String phoneNumber, String tollLabel) {
        mCountry = country;
        mPhoneNumber = phoneNumber;
        mTollLabel = tollLabel;
    }

    /**
     * Reads country, phone number and toll label in the order writeToParcel writes them.
     */
    public ConferenceCallItem(Parcel in) {
        mCountry = in.readString();
        mPhoneNumber = in.readString();
        mTollLabel = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mCountry);
        dest.writeString(mPhoneNumber );
        dest.writeString(mTollLabel);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getTollLabel() {
        return mTollLabel;
    }

    public String getCountry() {
        return mCountry;
    }

    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    /**
     * The map's "metadata" value becomes the toll label. A null map or an empty or missing phone
     * number returns null, while country and metadata may be absent and stay null.
     */
    public static ConferenceCallItem parseConferenceCallItemFromReadableMap(ReadableMap conferenceCallItem) {
        if (conferenceCallItem == null) return null;

        final String phoneNumber = ReactBridgeHelper.getString(conferenceCallItem, "phoneNumber");
        final String country = ReactBridgeHelper.getString(conferenceCallItem, "country");
        final String metadata = ReactBridgeHelper.getString(conferenceCallItem, "metadata");

        if (TextUtils.isEmpty(phoneNumber)) return null;

        return new ConferenceCallItem(country, phoneNumber, metadata);
    }
}
