/*
 * Describes one candidate time slot and the attendees who cannot make it, kept both as a name list
 * and as a name-to-busy-intervals map. Items sort by fewest unavailable attendees, then by earlier
 * start. Only start, end and the name list cross a Parcel. The map is transient and is rebuilt on
 * reading, with one interval spanning the whole slot for each attendee.
 */
package com.android.emailcommon.dto;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CalendarFreeTimeItemDTO implements Parcelable,
		Comparable<CalendarFreeTimeItemDTO> {
	public static final Parcelable.Creator<CalendarFreeTimeItemDTO> CREATOR = new Parcelable.Creator<CalendarFreeTimeItemDTO>() {
		public CalendarFreeTimeItemDTO createFromParcel(Parcel parcel) {
			return new CalendarFreeTimeItemDTO(parcel);
		}

		public CalendarFreeTimeItemDTO[] newArray(int size) {
			return new CalendarFreeTimeItemDTO[size];
		}
	};
	public long endTimeMillis;
	public long startTimeMillis;
	public List<String> unavailableAttendees;
	public transient Map<String, List<CalendarBusyResponse.CalendarBusyTime>> unavailableAttendeesWithTimes;

	public CalendarFreeTimeItemDTO(long startTimeMillis, long endTimeMillis,
			List<String> unavailableAttendees) {
		this.startTimeMillis = startTimeMillis;
		this.endTimeMillis = endTimeMillis;
		this.unavailableAttendees = unavailableAttendees;
		this.unavailableAttendeesWithTimes = new HashMap<String, List<CalendarBusyResponse.CalendarBusyTime>>();
		// Each attendee is busy for the whole slot
		Iterator<String> iterator = unavailableAttendees.iterator();
		while (true) {
			if (!iterator.hasNext())
				return;
			String attendee = iterator.next();
			List<CalendarBusyResponse.CalendarBusyTime> busyTimes = new ArrayList<CalendarBusyResponse.CalendarBusyTime>();
			busyTimes.add(new CalendarBusyResponse.CalendarBusyTime(
					this.startTimeMillis, this.endTimeMillis));
			// A name repeated in the list overwrites its earlier entry, so the map can hold fewer
			// keys than the list has names.
			this.unavailableAttendeesWithTimes.put(attendee, busyTimes);
		}
	}

	public CalendarFreeTimeItemDTO(long startTimeMillis, long endTimeMillis,
			Map<String, List<CalendarBusyResponse.CalendarBusyTime>> unavailableAttendeesWithTimes) {
		this.startTimeMillis = startTimeMillis;
		this.endTimeMillis = endTimeMillis;
		// Names come from the map keys, so the list follows the map's iteration order.
		this.unavailableAttendees = new ArrayList<String>(unavailableAttendeesWithTimes.keySet());
		this.unavailableAttendeesWithTimes = unavailableAttendeesWithTimes;
	}

	public CalendarFreeTimeItemDTO(Parcel parcel) {
		// Start is read before end, matching writeToParcel, because Java evaluates arguments left
		// to right.
		this(parcel.readLong(), parcel.readLong(),
				parcel.createStringArrayList());
	}

	public int describeContents() {
		return 0;
	}

	public String toString() {
		return "Start: " + this.startTimeMillis + " End: "
				+ this.endTimeMillis + " Unavailable: "
				+ this.unavailableAttendees;
	}

	public int compareTo(CalendarFreeTimeItemDTO other) {
		// Example: 1 unavailable versus 3 gives -2, so the first sorts earlier. With equal counts,
		// a start of 1000 versus 2000 gives a negative result.
		int difference = this.unavailableAttendees.size()
				- other.unavailableAttendees.size();
		if (difference == 0)
			difference = Long.compare(this.startTimeMillis, other.startTimeMillis);
		return difference;
	}

	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeLong(this.startTimeMillis);
		parcel.writeLong(this.endTimeMillis);
		parcel.writeStringList(this.unavailableAttendees);
	}
}
