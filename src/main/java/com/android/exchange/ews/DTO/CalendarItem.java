/*
 * Holds one calendar entry's subject, start and end times, identifier, free/busy status and reply
 * as strings, and turns the cancelled text into a boolean.
 */
package com.android.exchange.ews.DTO;

import android.text.TextUtils;

public class CalendarItem 
{
	
	public boolean mCancelled;
	public String mSubject;
	public String mStartTime;
	public String mEndTime;
	public String mUID;

	public String mFreeBusyStatus;
	
	public String mRsvp;

	
	public CalendarItem(String organizer, String location, String subject, String startTime, String endTime, 
				String uid, String FreeBusyStatus, String rsvp, String cancelled)
	{
		mSubject = subject;
		mStartTime = startTime;
		mEndTime = endTime;
		mUID = uid;
		mFreeBusyStatus = FreeBusyStatus;
		mRsvp = rsvp;
		// Only the exact text "true" sets the flag; null, "True" or any other value leaves it
		// false.
		mCancelled = TextUtils.equals(cancelled, "true");
	}
}
