/*
 * Holds what a calendar event reminder needs: the data source, user and event ids, the event
 * itself, the target and scheduled times, and how long before the event to remind.
 */
package com.calvovik.dto.client;

public class ActionCalendarEventReminderDTO {

	private String dataSourceId;
	private String userId;
	private String uniqueEventId;
	private Long targetTime;
	private Long scheduledTime;
	private CalendarEventDTO calendarEventDTO;
	private Long remindMillisBefore;


}
