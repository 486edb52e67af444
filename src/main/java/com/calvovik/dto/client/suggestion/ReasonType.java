/*
 * Lists the reasons a follow-up can cite, such as calendar follow-ups, elapsed time, questions,
 * notes and missed calls.
 */
package com.calvovik.dto.client.suggestion;

public enum ReasonType {
	 CALENDAR_FOLLOWUP,
     TIME_SINCE_EVENT,
     TIME_SINCE_STATUS_CHANGE,
     INBOUND_QUESTION,
     INBOUND_LASTTWO,
     INBOUND_LASTTWOSAME,
     OUTBOUND_QUESTION,
     TASK_NOTE,
     FOLLOWUP_NOTE,
     INBOUND_MISSEDCALL,
	 OUTBOUND_MISSEDCALL;
}
