/*
 * Holds the inputs for a new Salesforce task: subject, description, due date, and optional "what"
 * and "who" related records. It travels between components as a Parcelable. getRelateTo turns
 * either related record into a CrmDataDTO for the CRM layer. Fields are written and read in one
 * fixed order, so writeToParcel and the Parcel constructor must change together.
 */
package com.calvovik.android.salesforce;

import android.os.Parcel;
import android.os.Parcelable;

import com.android.calendar.event.model.SalesforceRecordInfo;
import com.calvovik.crmprovider.dto.client.CrmDataDTO;

import java.util.Calendar;

public class TaskFields implements Parcelable {

    private String mSubject;
    private String mDescription;
    private Calendar mDueDate;
    private SalesforceRecordInfo mRelateToWhat;
    private SalesforceRecordInfo mRelateToWho;

    public TaskFields(final String subject, final String description, final Calendar dueDate) {
        mSubject = subject;
        mDescription = description;
        mDueDate = dueDate;
        mRelateToWhat = null;
        mRelateToWho = null;
    }

    public TaskFields(final String subject, final String description, final Calendar dueDate,
                      final SalesforceRecordInfo relateToWhat, final SalesforceRecordInfo relateToWho) {
        mSubject = subject;
        mDescription = description;
        mDueDate = dueDate;
        mRelateToWhat = relateToWhat;
        mRelateToWho = relateToWho;
    }

    /**
     * Reads the fields in the same order writeToParcel writes them; the due date comes back
     * through Java serialization.
     */
    public TaskFields(final Parcel in) {
        mSubject = in.readString();
        mDescription = in.readString();
        mDueDate = (Calendar) in.readSerializable();
        mRelateToWhat = in.readParcelable(SalesforceRecordInfo.class.getClassLoader());
        mRelateToWho = in.readParcelable(SalesforceRecordInfo.class.getClassLoader());
    }

    public String getSubject() {
        return mSubject;
    }

    public String getDescription() {
        return mDescription;
    }

    public Calendar getDueDate() {
        return mDueDate;
    }

    /**
     * Any other relateType, or an unset record, gives null. Otherwise a new DTO is built on each
     * call from the record's id, name and type.
     */
    public CrmDataDTO getRelateTo(final int relateType) {
        SalesforceRecordInfo record = null;
        // 0 selects the "what" record, 1 the "who" record
        switch (relateType) {
            case 0:
                record = mRelateToWhat;
                break;
            case 1:
                record = mRelateToWho;
                break;
        }

        if (record == null) {
            return null;
        }

        CrmDataDTO data = new CrmDataDTO();
        data.setId(record.mId);
        data.setName(record.mName);
        data.setDataType(record.mType);
        return data;
    }

    /**
     * Only the "what" relation can be replaced after construction; the "who" relation is set only
     * by a constructor.
     */
    public void setRelateToWhat(final SalesforceRecordInfo record) {
        mRelateToWhat = record;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(mSubject);
        dest.writeString(mDescription);
        // Calendar is not Parcelable, so it is written as a Serializable.
        dest.writeSerializable(mDueDate);
        dest.writeParcelable(mRelateToWhat, flags);
        dest.writeParcelable(mRelateToWho, flags);
    }

    public static final Parcelable.Creator<TaskFields> CREATOR = new Parcelable.Creator<TaskFields>() {
        public TaskFields createFromParcel(final Parcel in) {
            return new TaskFields(in);
        }

        public TaskFields[] newArray(final int size) {
            return new TaskFields[size];
        }
    };

    /**
     * Returns the date seven days from now at 10:00:00 local time. Milliseconds are not cleared,
     * so a call at 15:42:10.250 gives a week later at 10:00:00.250.
     */
    public static Calendar defaultDueDate() {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, 7);
        c.set(Calendar.HOUR_OF_DAY, 10);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        return c;
    }
}
