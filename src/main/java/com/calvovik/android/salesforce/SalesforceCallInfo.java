/*
 * Carries an email, a timestamp and a phone number as a Parcelable. writeToParcel() and the Parcel
 * constructor must keep the same field order.
 */
package com.calvovik.android.salesforce;

import android.os.Parcel;
import android.os.Parcelable;

public class SalesforceCallInfo implements Parcelable
{
    public String mEmail;
    public long mTimestamp;
    public String mPhone;

    public SalesforceCallInfo(String email, long timestamp, String phone)
    {
        this.mEmail = email;
        this.mTimestamp = timestamp;
        this.mPhone = phone;
    }

    public SalesforceCallInfo(Parcel in)
    {
        // Reads in the order writeToParcel() writes: email, timestamp, phone; either string may be
        // null.
        this.mEmail = in.readString();
        this.mTimestamp = in.readLong();
        this.mPhone = in.readString();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(mEmail);
        dest.writeLong(mTimestamp);
        dest.writeString(mPhone);
    }

    /**
     * Used by Parcel to rebuild instances through the Parcel constructor.
     */
    public static final Parcelable.Creator<SalesforceCallInfo> CREATOR = new Parcelable.Creator<SalesforceCallInfo>()
    {
        @Override
        public SalesforceCallInfo createFromParcel(Parcel source)
        {
            return new SalesforceCallInfo(source);
        }

        @Override
        public SalesforceCallInfo[] newArray(int size)
        {
            return new SalesforceCallInfo[size];
        }
    };
}
