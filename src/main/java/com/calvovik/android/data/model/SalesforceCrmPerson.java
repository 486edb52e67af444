/*
 * Makes a CRM person passable through an Android Parcel by extending the DTO with Parcelable. The
 * copy constructor turns a plain DTO into this type, as SalesforceCrmEventSharingResult does when
 * it rewraps its owner lists. writeToParcel and the Parcel constructor then write and read
 * thirteen fields in one fixed order.
 */
package com.calvovik.android.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.calvovik.crmprovider.dto.client.CrmPersonDTO;

public class SalesforceCrmPerson extends CrmPersonDTO implements Parcelable {

    public static final Parcelable.Creator<SalesforceCrmPerson> CREATOR = new Parcelable.Creator<SalesforceCrmPerson>() {
        @Override
        public SalesforceCrmPerson createFromParcel(Parcel source) {
            return new SalesforceCrmPerson(source);
        }

        @Override
        public SalesforceCrmPerson[] newArray(int size) {
            return new SalesforceCrmPerson[size];
        }
    };

    /**
     * Copies thirteen properties from getter to setter; a null argument throws
     * NullPointerException.
     */
    public SalesforceCrmPerson(CrmPersonDTO crmPerson) {
        setId(crmPerson.getId());
        setAccountId(crmPerson.getAccountId());
        setAccountName(crmPerson.getAccountName());
        setCompany(crmPerson.getCompany());
        setCreatedDate(crmPerson.getCreatedDate());
        setDataType(crmPerson.getDataType());
        setEmail(crmPerson.getEmail());
        setFirstName(crmPerson.getFirstName());
        setImageUrl(crmPerson.getImageUrl());
        setLastName(crmPerson.getLastName());
        setName(crmPerson.getName());
        setPhone(crmPerson.getPhone());
        setTitle(crmPerson.getTitle());
    }

    /**
     * Must mirror writeToParcel field for field. The created date is a long between strings, so a
     * mismatched order would read string data as the long and corrupt every later field.
     */
    protected SalesforceCrmPerson(Parcel in) {
        setId(in.readString());
        setAccountId(in.readString());
        setAccountName(in.readString());
        setCompany(in.readString());
        setCreatedDate(in.readLong());
        setDataType(in.readString());
        setEmail(in.readString());
        setFirstName(in.readString());
        setImageUrl(in.readString());
        setLastName(in.readString());
        setName(in.readString());
        setPhone(in.readString());
        setTitle(in.readString());
    }

    /**
     * Returns 0 because no file descriptors are written.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getId());
        dest.writeString(getAccountId());
        dest.writeString(getAccountName());
        dest.writeString(getCompany());
        dest.writeLong(getCreatedDate());
        dest.writeString(getDataType());
        dest.writeString(getEmail());
        dest.writeString(getFirstName());
        dest.writeString(getImageUrl());
        dest.writeString(getLastName());
        dest.writeString(getName());
        dest.writeString(getPhone());
        dest.writeString(getTitle());
    }
}
