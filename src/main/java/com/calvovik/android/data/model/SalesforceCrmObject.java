/*
 * Holds a CRM record's id and name as a small value type: equality and hashing use both fields,
 * ordering uses only the name, and the two strings travel through a Parcel in id-then-name order.
 */
package com.calvovik.android.data.model;

import android.os.Parcel;
import android.os.Parcelable;

public class SalesforceCrmObject implements Parcelable, Comparable<SalesforceCrmObject> {

    public String mId;

    public String mName;

    public SalesforceCrmObject() {

    }

    public SalesforceCrmObject(String id, String name) {
        mId = id;
        mName = name;
    }

    /**
     * Requires the exact same class, so a subclass instance never equals a base one; a null field
     * is equal only to null.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        SalesforceCrmObject that = (SalesforceCrmObject) obj;

        return (mId != null
                ? mId.equals(that.mId)
                : that.mId == null)
                && (mName != null
                ? mName.equals(that.mName)
                : that.mName == null);

    }

    /**
     * Combines both fields, as equals does; e.g. a null id with the name "a" gives 31*0+97 = 97.
     */
    @Override
    public int hashCode() {
        int result = mId != null ? mId.hashCode() : 0;
        result = 31 * result + (mName != null ? mName.hashCode() : 0);
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.mId);
        dest.writeString(this.mName);
    }

    protected SalesforceCrmObject(Parcel in) {
        this.mId = in.readString();
        this.mName = in.readString();
    }

    public static final Parcelable.Creator<SalesforceCrmObject> CREATOR = new Parcelable.Creator<SalesforceCrmObject>() {
        public SalesforceCrmObject createFromParcel(Parcel source) {
            return new SalesforceCrmObject(source);
        }

        public SalesforceCrmObject[] newArray(int size) {
            return new SalesforceCrmObject[size];
        }
    };

    /**
     * Orders by name alone, ignoring case and id, with null names first. So "acme" and "ACME"
     * compare as 0 while equals says false, and a null name sorts before "Acme".
     */
    @Override
    public int compareTo(SalesforceCrmObject sObject) {
        if (mName == null && sObject.mName == null) {
            return 0;
        } else if (mName == null) {
            return -1;
        } else if (sObject.mName == null) {
            return 1;
        } else {
            return mName.compareToIgnoreCase(sObject.mName);
        }
    }
}
