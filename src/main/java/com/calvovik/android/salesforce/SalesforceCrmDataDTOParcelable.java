/*
 * Makes a CrmDataDTO Parcelable by writing eight string fields and the created date in a fixed
 * order, which the protected Parcel constructor reads back in the same order. A null created date
 * is written as -1 and left unset on reading.
 */
package com.calvovik.android.salesforce;

import android.os.Parcel;
import android.os.Parcelable;

import com.calvovik.crmprovider.dto.client.CrmDataDTO;

public class SalesforceCrmDataDTOParcelable extends CrmDataDTO implements Parcelable
{
    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(getDataType());
        dest.writeString(getName());
        dest.writeString(getId());
        dest.writeString(getRecordId());
        dest.writeString(getImageUrl());
        dest.writeString(getPageLayoutId());
        dest.writeString(getRecordTypeId());
        dest.writeString(getRecordUrl());
        // -1 marks a missing date, so a stored date of exactly -1 also comes back unset.
        dest.writeLong(getCreatedDate() != null ? getCreatedDate() : -1);
    }

    public static final Parcelable.Creator<SalesforceCrmDataDTOParcelable> CREATOR = new
            Parcelable.Creator<SalesforceCrmDataDTOParcelable>()
            {
                @Override
                public SalesforceCrmDataDTOParcelable createFromParcel(Parcel source)
                {
                    return new SalesforceCrmDataDTOParcelable(source);
                }

                @Override
                public SalesforceCrmDataDTOParcelable[] newArray(int size)
                {
                    return new SalesforceCrmDataDTOParcelable[size];
                }
            };

    /**
     * Creates an empty instance to be filled through the inherited setters, as
     * SalesforceCrmTaskDTOParcelable does for its related records.
     */
    public SalesforceCrmDataDTOParcelable()
    {
    }

    protected SalesforceCrmDataDTOParcelable(Parcel in)
    {
        // The order must match writeToParcel(); a mismatch shifts every later field.
        setDataType(in.readString());
        setName(in.readString());
        setId(in.readString());
        setRecordId(in.readString());
        setImageUrl(in.readString());
        setPageLayoutId(in.readString());
        setRecordTypeId(in.readString());
        setRecordUrl(in.readString());
        Long createdDateLong = in.readLong();
        if (createdDateLong != -1)
        {
            setCreatedDate(createdDateLong);
        }
    }
}
