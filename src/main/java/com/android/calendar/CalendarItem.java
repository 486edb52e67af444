/*
 * Holds one calendar's id, account type, name, account name, color, reminder limit and allowed
 * reminder, attendee and availability strings. It writes them into a Parcel so an item can be
 * passed between Android components and rebuilt on the other side.
 */
package com.android.calendar;

import android.os.Parcel;
import android.os.Parcelable;

public class CalendarItem implements Parcelable {

  public long mCalendarId;
  public String mCalendarAccountType;
  public String mCalendarName;
  public String mAccountName;
  public int mCalendarColor;
  public int mMaxReminders;
  public String mAllowedReminderTypes;
  public String mAllowedAttendeeTypes;
  public String mAllowedAvailability;

  public CalendarItem(long id, String calendarAccountType, String name, String accountName,
      int color, int maxReminders, String allowedReminderTypes, String allowedAttendeeTypes,
      String allowedAvailability) {
    mCalendarId = id;
    mCalendarAccountType = calendarAccountType;
    mCalendarName = name;
    mAccountName = accountName;
    mCalendarColor = color;
    mMaxReminders = maxReminders;
    mAllowedReminderTypes = allowedReminderTypes;
    mAllowedAttendeeTypes = allowedAttendeeTypes;
    mAllowedAvailability = allowedAvailability;
  }

  /**
   * Reads fields in exactly the order writeToParcel writes them; adding or reordering a field
   * means changing both, or every later field is read from the wrong position.
   */
  private CalendarItem(Parcel source) {
    mCalendarId = source.readLong();
    mCalendarAccountType = source.readString();
    mCalendarName = source.readString();
    mAccountName = source.readString();
    mCalendarColor = source.readInt();
    mMaxReminders = source.readInt();
    mAllowedReminderTypes = source.readString();
    mAllowedAttendeeTypes = source.readString();
    mAllowedAvailability = source.readString();
  }

  /**
   * Android looks up this public static field by name to rebuild items, and arrays of them, from a
   * Parcel.
   */
  public static final Creator<CalendarItem> CREATOR = new Creator<CalendarItem>() {
    @Override
    public CalendarItem createFromParcel(Parcel source) {
      return new CalendarItem(source);
    }

    @Override
    public CalendarItem[] newArray(int size) {
      return new CalendarItem[size];
    }
  };

  @Override
  public int describeContents() {
    // Zero marks that no file descriptors are written.
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // This order is what the private constructor reads back; Parcel writes and reads null strings
    // as null.
    dest.writeLong(mCalendarId);
    dest.writeString(mCalendarAccountType);
    dest.writeString(mCalendarName);
    dest.writeString(mAccountName);
    dest.writeInt(mCalendarColor);
    dest.writeInt(mMaxReminders);
    dest.writeString(mAllowedReminderTypes);
    dest.writeString(mAllowedAttendeeTypes);
    dest.writeString(mAllowedAvailability);
  }
}
