/*
 * Carries a busy-time result: the emails left out and, per calendar id, lists of busy intervals in
 * milliseconds.
 */
package com.android.emailcommon.dto;

import java.util.List;
import java.util.Map;

public class CalendarBusyResponse {
	public List<String> excludedEmails;
	public Map<String, List<CalendarBusyTime>> busyTimeByCalendarId;

	public CalendarBusyResponse(List<String> excludedEmails,
			Map<String, List<CalendarBusyTime>> busyTimeByCalendarId) {
		this.excludedEmails = excludedEmails;
		this.busyTimeByCalendarId = busyTimeByCalendarId;
	}

	public static class CalendarBusyTime implements
			Comparable<CalendarBusyTime> {
		public long endMillis;
		public long startMillis;

		public CalendarBusyTime() {
		}

		public CalendarBusyTime(long startMillis, long endMillis) {
			this.startMillis = startMillis;
			this.endMillis = endMillis;
		}

		/**
		 * Orders by start only, so sorting gives chronological starts; two intervals with equal
		 * starts compare as equal whatever their ends.
		 */
		public int compareTo(CalendarBusyTime other) {
			return Long.compare(this.startMillis, other.startMillis);
		}
	}
}
