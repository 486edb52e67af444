/*
 * Parcelable holder for a free-time result: the excluded emails and the candidate free slots.
 * writeToParcel writes the string list, then the typed list. The Parcel constructor reads them
 * back in that order through the item CREATOR.
 */
package com.android.emailcommon.dto;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class CalendarFreeTimeDTO implements Parcelable {
	public static final Parcelable.Creator<CalendarFreeTimeDTO> CREATOR = new Parcelable.Creator<CalendarFreeTimeDTO>() {
		public CalendarFreeTimeDTO createFromParcel(Parcel parcel) {
			return new CalendarFreeTimeDTO(parcel);
		}

		public CalendarFreeTimeDTO[] newArray(int size) {
			return new CalendarFreeTimeDTO[size];
		}
	};
	public List<String> excludedEmails;
	public List<CalendarFreeTimeItemDTO> freeTimeItems;

	public CalendarFreeTimeDTO(List<String> excludedEmails,
			List<CalendarFreeTimeItemDTO> freeTimeItems) {
		this.freeTimeItems = freeTimeItems;
		this.excludedEmails = excludedEmails;
	}

	/**
	 * Reads must follow the write order in writeToParcel, or the strings and items would be
	 * misread.
	 */
	public CalendarFreeTimeDTO(Parcel parcel) {
		this(parcel.createStringArrayList(),
				parcel.createTypedArrayList(CalendarFreeTimeItemDTO.CREATOR));
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeStringList(this.excludedEmails);
		parcel.writeTypedList(this.freeTimeItems);
	}
}
