/*
 * Immutable pair of an access code and its type for a conference event, built from a React Native
 * map or restored from a Parcel. writeToParcel writes the type before the code and the Parcel
 * constructor reads them in that same order, so the two must change together.
 */
package com.android.calendar.event.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.facebook.react.bridge.ReadableMap;
import com.salesforce.androidsdk.reactnative.bridge.ReactBridgeHelper;

/**
 * This is the model class that stores access code and their types listed out for a conference event.
 */
public class AccessCodeItem implements Parcelable {
    public static final Parcelable.Creator<AccessCodeItem> CREATOR = new Parcelable.Creator<AccessCodeItem>() {
        @Override
        public AccessCodeItem createFromParcel(Parcel in) {
            return new AccessCodeItem(in);
        }

        @Override
        public AccessCodeItem[] newArray(int size) {
            return new AccessCodeItem[size];
        }
    };

    private final String mAccessCode;
    private final String mType;

    public AccessCodeItem(String type, String accessCode) {
        mType = type;
        mAccessCode = accessCode;
    }

    /**
     * Reads type first, then access code, matching writeToParcel; swapping the order would swap
     * the two values after unparceling.
     */
    protected AccessCodeItem(Parcel in) {
        mType = in.readString();
        mAccessCode = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mType);
        dest.writeString(mAccessCode);
    }

    public String getType() {
        return mType;
    }

    public String getAccessCode() {
        return mAccessCode;
    }

    /**
     * Returns null for a null map or a missing or empty accessCode, while a missing type is
     * allowed and stays null. A map holding only a type yields null; one holding only an
     * accessCode yields an item whose type is null.
     */
    public static AccessCodeItem parseAccessCodeItemFromReadableMap(ReadableMap conferenceCallItem) {
        if (conferenceCallItem == null) return null;

        final String accessCode = ReactBridgeHelper.getString(conferenceCallItem, "accessCode");
        final String type = ReactBridgeHelper.getString(conferenceCallItem, "type");

        if (TextUtils.isEmpty(accessCode)) return null;

        return new AccessCodeItem(type, accessCode);
    }
}
