/*
 * Parcelable carrier of one field update for an event: three int codes, a location and an attendee
 * list. writeToParcel and the Parcel constructor both use the order of three ints, then the
 * location string, then the typed attendee list. A new field must go in at the same position in
 * both.
 */
package com.android.calendar.event.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.android.calendar.CalendarEventModel;

import java.util.ArrayList;

/**
 * This is a DTO class used when passing information about an event for an update request.
 */
public class CalendarFieldUpdateRequestDTO implements Parcelable {
    public int fieldType;
    public int eventSelection;
    public int attendeeStatus;
    public String location;
    /**
     * Sent with writeTypedList and rebuilt with the Attendee CREATOR; a null list is written as a
     * marker and read back as null.
     */
    public ArrayList<CalendarEventModel.Attendee> attendeeList;

    public CalendarFieldUpdateRequestDTO(
            int fieldType,
            int eventSelection,
            int attendeeStatus,
            String location,
            ArrayList<CalendarEventModel.Attendee> attendeeList
    ) {
        this.fieldType = fieldType;
        this.eventSelection = eventSelection;
        this.attendeeStatus = attendeeStatus;
        this.location = location;
        this.attendeeList = attendeeList;
    }

    /**
     * Must read in exactly the order writeToParcel writes, or later values shift into the wrong
     * fields.
     */
    protected CalendarFieldUpdateRequestDTO(Parcel in) {
        fieldType = in.readInt();
        eventSelection = in.readInt();
        attendeeStatus = in.readInt();
        location = in.readString();
        attendeeList = in.createTypedArrayList(CalendarEventModel.Attendee.CREATOR);
    }

    public static final Creator<CalendarFieldUpdateRequestDTO> CREATOR = new Creator<CalendarFieldUpdateRequestDTO>() {
        @Override
        public CalendarFieldUpdateRequestDTO createFromParcel(Parcel in) {
            return new CalendarFieldUpdateRequestDTO(in);
        }

        @Override
        public CalendarFieldUpdateRequestDTO[] newArray(int size) {
            return new CalendarFieldUpdateRequestDTO[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(fieldType);
        dest.writeInt(eventSelection);
        dest.writeInt(attendeeStatus);
        dest.writeString(location);
        dest.writeTypedList(attendeeList);
    }
}
