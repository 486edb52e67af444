/*
 * Carries a calendar event request between app components: title, description, start times,
 * duration, attendees, calendar and time-zone fields. The no-arg constructor fills defaults from
 * the device clock, the device time zone and NetworkUtil.getAppUrl(). Setters and getters then
 * shape the object, and most string getters turn null into "". As a Parcelable, its write and read
 * sides must list the fields in the same order. clone() produces a copy whose lists are fresh
 * ArrayLists. JSON key names come from Gson annotations, which rename two fields.
 */
package com.calvovik.android.data.network.dto;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.calvovik.android.data.network.NetworkUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * EventRequestDTO stores CalendarEvent information. It connects the client with the server.
 */
public class EventRequestDTO implements Parcelable, Cloneable {

    /*
        "eventTitle": "Go to work",
        "description": "hard work",
        "startTimes": [
            1448911200000
        ],
        "duration": "1800000",
        "location": "123 sesame st.",
        "recipients": [
            "userN@example.com"
        ],
        "attendees": [
            "userN@example.com"
        ],
        "userEmail": "user1@example.com"
        "timeZone": "GMT-08:00 Pacific Time",
        "offsetInMin": -420
    */
    private String id;
    private String eventTitle;
    private String description;
    private long duration;
    /**
     * The lists start empty rather than null, so the list setters can clear them in place when
     * given null.
     */
    private List<Long> startTimes = new ArrayList<>();
    private List<String> recipients = new ArrayList<>();
    private String primaryAttendee;
    private List<String> attendees = new ArrayList<>();

    /**
     * Gson writes and reads this field under the key userEmail, as in the sample above. Meanwhile
     * currentCalendarOwnerEmail below uses the key calendarId, so keep the two names apart when
     * matching JSON.
     */
    @SerializedName("userEmail")
    private String calendarId;

    //where we keep the timezone info (display name, Olson id, minutes offset from UTC time)
    private String timeZoneName;
    private String timeZone;
    private int offsetInMin;

    @Expose(serialize = false, deserialize = false)
    private String currentCalendarOwnerName;

    @Expose(serialize = false, deserialize = false)
    private String calendarName;

    @SerializedName("calendarId")
    private String currentCalendarOwnerEmail;

    private String location;

    @Expose(deserialize = false, serialize = false)
    private String mHost;

    // ---------------------------------------------------- Public API Start ------------------------------------------------------------------------ //
    public EventRequestDTO() {
        startTimes = new ArrayList<>();
        // The default duration is 30 minutes in milliseconds: 30 * 60 * 1000 = 1,800,000, the same
        // value shown in the sample.
        duration = 30 * 60 * 1000; //30 minutes
        TimeZone ourTimeZone = TimeZone.getDefault();
        // useDaylightTime() reports whether the zone observes daylight saving at all. So a zone
        // with DST gets its daylight display name even when the current date falls in winter.
        timeZoneName = ourTimeZone.getDisplayName(ourTimeZone.useDaylightTime(), TimeZone.LONG);
        timeZone = ourTimeZone.getID();
        long timeNow = System.currentTimeMillis();
        // The offset is in minutes with the sign flipped. A zone at UTC+2 has getOffset 7,200,000
        // ms, giving -7,200,000 / 60,000 = -120, and a zone at UTC-7 gives 420. getOffset is taken
        // at the current instant, so any daylight saving in effect at construction is included.
        offsetInMin = -1 * (ourTimeZone.getOffset(timeNow)) / 60000;
        // The host read here is kept by clone() and by the Parcel rather than being read again
        // later.
        mHost = NetworkUtil.getAppUrl();
    }

    @Override
    public EventRequestDTO clone()  {
        try {
            // super.clone() already copies every field. The assignments that matter are the three
            // lists, which get new ArrayLists, so adding or removing start times, recipients or
            // attendees on the copy leaves the original's lists alone. List elements and all other
            // references are shared between the two objects.
            EventRequestDTO result = (EventRequestDTO) super.clone();
            result.id = this.id;
            result.eventTitle = this.eventTitle;
            result.description = this.description;
            result.duration = this.duration;
            result.location = this.location;
            result.timeZone = this.timeZone;
            result.timeZoneName = this.timeZoneName;
            result.offsetInMin = this.offsetInMin;
            result.startTimes = new ArrayList<>(this.startTimes);
            result.recipients = new ArrayList<>(this.recipients);
            result.primaryAttendee = this.primaryAttendee;
            result.attendees = new ArrayList<>(this.attendees);
            result.currentCalendarOwnerEmail = this.currentCalendarOwnerEmail;
            result.currentCalendarOwnerName = this.currentCalendarOwnerName;
            result.calendarId = this.calendarId;
            result.calendarName = this.calendarName;
            result.mHost = this.mHost;
            return result;
        } catch (CloneNotSupportedException e) {
            //should never happen since we implement Cloneable
        }
        return null;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setEventTitle(String eventTitle) {
        this.eventTitle = eventTitle;
    }

    /**
     * Getters that go through getNonNullString return "" for an unset field, so callers can
     * concatenate or compare without null checks. getCalendarName is the one string getter here
     * that can return null.
     */
    public String getEventTitle() {
        return getNonNullString(eventTitle);
    }

    public String getDescription() {
        return getNonNullString(description);
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setCurrentCalendarOwnerEmail(String currentCalendarOwnerEmail) {
        this.currentCalendarOwnerEmail = currentCalendarOwnerEmail;
    }

    public String getCurrentCalendarOwnerEmail() {
        return getNonNullString(currentCalendarOwnerEmail);
    }

    public void setCurrentCalendarOwnerName(String currentCalendarOwnerName) {
        this.currentCalendarOwnerName = currentCalendarOwnerName;
    }

    public String getCurrentCalendarOwnerName() {
        return getNonNullString(currentCalendarOwnerName);
    }

    public void setCalendarId(String calendarId) {
        this.calendarId = calendarId;
    }

    public String getCalendarId() {
        return getNonNullString(calendarId);
    }

    public String getCalendarName() {
        return calendarName;
    }

    public void setCalendarName(String calendarName) {
        this.calendarName = calendarName;
    }

    /**
     * A non-null list is kept by reference, not copied, so later changes the caller makes to it
     * show up here. Null instead empties the current list and leaves the field non-null. Passing
     * in the list already held does nothing.
     */
    public void setRecipients(List<String> recipientsList) {
        if (recipientsList != null) {
            if (recipients != recipientsList) {
                recipients = recipientsList;
            }
        } else {
            recipients.clear();
        }
    }

    public void setPrimaryAttendee(String primaryAttendee) {
        this.primaryAttendee = primaryAttendee;
    }

    /**
     * Same rules as setRecipients: a non-null list is kept by reference, and null clears the
     * existing list in place.
     */
    public void setAttendees(List<String> attendeesList) {
        if (attendeesList != null) {
            if (attendees != attendeesList) {
                attendees = attendeesList;
            }
        } else {
            attendees.clear();
        }
    }

    /**
     * Same reference-or-clear rule as the other list setters. getStartTimes below returns this
     * live list, not a copy, so callers can change it.
     */
    public void setStartTimes(List<Long> startTimeList) {
        if (startTimeList != null) {
            if (startTimes != startTimeList) {
                startTimes = startTimeList;
            }
        } else {
            startTimes.clear();
        }
    }

    public List<Long> getStartTimes() {
        return startTimes;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getDuration() {
        return duration;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getLocation() {
        return getNonNullString(location);
    }

    public String getTimeZoneName() {
        return getNonNullString(timeZoneName);
    }

    public int getOffsetInMin() {
        return offsetInMin;
    }

    public String getHost() {
        return getNonNullString(mHost);
    }

    // ---------------------------------------------------- Public API End ------------------------------------------------------------------------ //
    // ---------------------------------------------------- Parcelable API Start ------------------------------------------------------------------------ //
    public static final Creator<EventRequestDTO> CREATOR = new Creator<EventRequestDTO>() {
        @Override
        public EventRequestDTO createFromParcel(Parcel in) {
            return new EventRequestDTO(in);
        }

        @Override
        public EventRequestDTO[] newArray(int size) {
            return new EventRequestDTO[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in EventRequestDTO(Parcel). Parcel values
        // are positional, so swapping or adding a field on only one side shifts every later read.
        dest.writeString(id);
        dest.writeString(eventTitle);
        dest.writeString(description);
        dest.writeLong(duration);
        dest.writeString(location);
        dest.writeString(timeZone);
        dest.writeString(timeZoneName);
        dest.writeInt(offsetInMin);
        dest.writeString(mHost);
        // writeList tags each element's type, so readList below can rebuild the Long and String
        // elements without a class loader argument.
        dest.writeList(startTimes);
        dest.writeList(recipients);
        dest.writeString(primaryAttendee);
        dest.writeList(attendees);
        dest.writeString(currentCalendarOwnerEmail);
        dest.writeString(currentCalendarOwnerName);
        dest.writeString(calendarId);
        dest.writeString(calendarName);
    }

    protected EventRequestDTO(Parcel in) {
        this.id = in.readString();
        this.eventTitle = in.readString();
        this.description = in.readString();
        this.duration = in.readLong();
        this.location = in.readString();
        this.timeZone = in.readString();
        this.timeZoneName = in.readString();
        this.offsetInMin = in.readInt();
        this.mHost = in.readString();
        // Fresh lists are created before each readList, because readList appends into the list it
        // is given.
        startTimes = new ArrayList<>();
        in.readList(startTimes, null);
        recipients = new ArrayList<>();
        in.readList(recipients, null);
        this.primaryAttendee = in.readString();
        attendees = new ArrayList<>();
        in.readList(attendees, null);
        this.currentCalendarOwnerEmail = in.readString();
        this.currentCalendarOwnerName = in.readString();
        this.calendarId = in.readString();
        this.calendarName = in.readString();
    }
    // ---------------------------------------------------- Parcelable API End ------------------------------------------------------------------------ //
    private String getNonNullString(String candidate) {
        return candidate == null ? "" : candidate;
    }

}
