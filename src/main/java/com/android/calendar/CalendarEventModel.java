/*
 * Holds one event's editable state as plain public fields and is Serializable, so the whole model
 * can be carried between screens. Guests and meeting rooms live in two maps keyed by email, and
 * reminders live in lists of immutable ReminderEntry values. Each color is kept as a value plus an
 * initialized flag, so any int, -1 included, can be a real color. The log-event model is transient
 * and is lost on serialization.
 */
package com.android.calendar;

import android.os.Parcel;
import android.os.Parcelable;
import android.provider.CalendarContract;
import android.text.TextUtils;

import com.android.calendar.event.model.SalesforceLogEventModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * The editable state of one event: times, texts, calendar, attendees, meeting rooms and reminders.
 */
public class CalendarEventModel implements Serializable {

    /** A reminder: minutes before the event and the method (CalendarContract.Reminders.METHOD_*). */
    public static class ReminderEntry implements Comparable<ReminderEntry>, Serializable {
        private final int mMinutes;
        private final int mMethod;

        public static ReminderEntry valueOf(int minutes, int method) {
            return new ReminderEntry(minutes, method);
        }

        private ReminderEntry(int minutes, int method) {
            mMinutes = minutes;
            mMethod = method;
        }

        public int getMinutes() {
            return mMinutes;
        }

        public int getMethod() {
            return mMethod;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof ReminderEntry)) {
                return false;
            }
            ReminderEntry re = (ReminderEntry) obj;
            return re.mMinutes == mMinutes && re.mMethod == mMethod;
        }

        @Override
        public int hashCode() {
            // Combines the fields as minutes * 10 + method, which agrees with equals, since equal
            // entries always hash alike; for example, 15 minutes with method 1 gives 151.
            return mMinutes * 10 + mMethod;
        }

        /** Sorts by minutes, then method. */
        @Override
        public int compareTo(ReminderEntry re) {
            // Orders by minutes first, so (10, 2) comes before (15, 1); entries with equal minutes
            // fall back to method.
            if (re.mMinutes != mMinutes) {
                return Integer.compare(mMinutes, re.mMinutes);
            }
            return Integer.compare(mMethod, re.mMethod);
        }
    }

    /** A guest of the event, as stored in CalendarContract.Attendees. */
    public static class Attendee implements Parcelable, Serializable, Comparable<Attendee> {
        /**
         * Stays -1 when the attendee is built from name and email only.
         */
        public int mId = -1;
        public String mName;
        public String mEmail;
        public int mStatus = CalendarContract.Attendees.ATTENDEE_STATUS_NONE;
        public String mPhotoUrl;
        public String mContactId;
        public int mRelationship = CalendarContract.Attendees.RELATIONSHIP_ATTENDEE;
        public int mType = CalendarContract.Attendees.TYPE_REQUIRED;

        /**
         * A guest built this way keeps the defaults: id -1, status NONE, relationship ATTENDEE and
         * type REQUIRED.
         */
        public Attendee(String name, String email) {
            mName = name;
            mEmail = email;
        }

        public Attendee(int id, String name, String email, int status, String photoUrl, String contactId,
                int relationship, int type) {
            mId = id;
            mName = name;
            mEmail = email;
            mStatus = status;
            mPhotoUrl = photoUrl;
            mContactId = contactId;
            mRelationship = relationship;
            mType = type;
        }

        /**
         * Reads the fields in exactly the order writeToParcel writes them; changing one side
         * without the other corrupts every field after the change.
         */
        protected Attendee(Parcel in) {
            mId = in.readInt();
            mName = in.readString();
            mEmail = in.readString();
            mStatus = in.readInt();
            mPhotoUrl = in.readString();
            mContactId = in.readString();
            mRelationship = in.readInt();
            mType = in.readInt();
        }

        public int getAttendeeStatus() {
            return mStatus;
        }

        public String getDisplayName() {
            // Falls back to the email when the name is null or empty.
            return TextUtils.isEmpty(mName) ? mEmail : mName;
        }

        /** By response status (so each status forms one run), then by name, case-insensitively. */
        @Override
        public int compareTo(Attendee other) {
            // Lower status values sort first, using the CalendarContract.Attendees status
            // constants.
            if (mStatus != other.mStatus) {
                return Integer.compare(mStatus, other.mStatus);
            }
            // A null display name (no name and no email) sorts as the empty string, so it comes
            // before any named attendee of the same status.
            String a = getDisplayName() == null ? "" : getDisplayName();
            String b = other.getDisplayName() == null ? "" : other.getDisplayName();
            return a.compareToIgnoreCase(b);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Attendee)) {
                return false;
            }
            // Identity is the email alone, matching the keys of mAttendeeMap. Two attendees with
            // the same email but different names are equal, though compareTo may still order them
            // apart.
            return TextUtils.equals(mEmail, ((Attendee) o).mEmail);
        }

        @Override
        public int hashCode() {
            return mEmail == null ? 0 : mEmail.hashCode();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(mId);
            dest.writeString(mName);
            dest.writeString(mEmail);
            dest.writeInt(mStatus);
            dest.writeString(mPhotoUrl);
            dest.writeString(mContactId);
            dest.writeInt(mRelationship);
            dest.writeInt(mType);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Required by Parcelable, so Attendee objects can be written into Bundles and Intents.
         */
        public static final Creator<Attendee> CREATOR = new Creator<Attendee>() {
            @Override
            public Attendee createFromParcel(Parcel in) {
                return new Attendee(in);
            }

            @Override
            public Attendee[] newArray(int size) {
                return new Attendee[size];
            }
        };
    }

    public String mUri;
    public long mId = -1;
    public long mCalendarId = -1;
    public String mCalendarDisplayName = "";
    public String mCalendarAccountName;
    public String mCalendarAccountType;
    public int mCalendarMaxReminders;
    public String mCalendarAllowedReminders;
    public String mCalendarAllowedAttendeeTypes;
    public String mCalendarAllowedAvailability;
    public String mSyncId;
    public String mOwnerAccount;
    public String mOrganizer;
    public boolean mIsOrganizer = true;
    public String mTitle;
    public String mLocation;
    public String mDescription;
    public String mRrule;
    public String mTimezone;
    public boolean mAllDay;
    public boolean mHasAlarm;
    public int mAvailability = CalendarContract.Events.AVAILABILITY_BUSY;
    public int mAccessLevel;
    public int mSelfAttendeeStatus = -1;

    /** Start and end of this instance, and of the instance as it was loaded. */
    public long mStart = -1;
    public long mEnd = -1;
    public long mOriginalStart = -1;
    public long mOriginalEnd = -1;
    public boolean mIsFirstEventInSeries = true;

    /** For a follow-up event: the source event, used to find its Salesforce record. */
    public String mSourceEventTitle;
    public long mSourceEventStartTimeInMillis;

    /** Guests by email, in the order added; meeting rooms are kept apart, by room email. */
    public LinkedHashMap<String, Attendee> mAttendeeMap = new LinkedHashMap<>();
    public LinkedHashMap<String, Attendee> mMeetingRoomMap = new LinkedHashMap<>();
    /**
     * Kept apart from mAttendeeMap; removeAttendee does not touch this list.
     */
    public ArrayList<String> mUnavailableAttendees = new ArrayList<>();

    public ArrayList<ReminderEntry> mReminders = new ArrayList<>();
    /**
     * The calendar's default reminders, kept beside the event's own list in mReminders.
     */
    public ArrayList<ReminderEntry> mDefaultReminders = new ArrayList<>();

    /** Fields the user was asked to fill ("locationMissing", "descriptionMissing"). */
    public Set<String> mMissingFields = Collections.emptySet();

    /**
     * Transient, so it is dropped on serialization and is null after deserializing.
     */
    public transient SalesforceLogEventModel mLogEventModel;

    /**
     * -1 is only a starting value; isCalendarColorInitialized, not the value, tells whether a
     * color was set.
     */
    private int mCalendarColor = -1;
    private boolean mCalendarColorInitialized;
    private int mEventColor = -1;
    private boolean mEventColorInitialized;

    public void addAttendee(Attendee attendee) {
        // Keyed by email, so adding an attendee whose email is already present replaces the
        // earlier one but keeps its original position; a null email is a valid key.
        mAttendeeMap.put(attendee.mEmail, attendee);
    }

    public void removeAttendee(Attendee attendee) {
        mAttendeeMap.remove(attendee.mEmail);
    }

    public boolean isValid() {
        // Valid only when a calendar is chosen and its owner account is non-empty.
        return mCalendarId != -1 && !TextUtils.isEmpty(mOwnerAccount);
    }

    public int getCalendarColor() {
        return mCalendarColor;
    }

    public void setCalendarColor(int color) {
        mCalendarColor = color;
        mCalendarColorInitialized = true;
    }

    public boolean isCalendarColorInitialized() {
        return mCalendarColorInitialized;
    }

    public int getEventColor() {
        return mEventColor;
    }

    public void setEventColor(int color) {
        // Setting a color marks it as chosen, even if it equals the -1 default.
        mEventColor = color;
        mEventColorInitialized = true;
    }

    public boolean isEventColorInitialized() {
        return mEventColorInitialized;
    }
}
