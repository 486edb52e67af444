package com.android.exchange.ews.DTO;

import java.util.List;

/**
 * This Calendar Search Response object will be returned from EWS to
 * provide info about the search for time slots
 */
public class CalendarSearchResponse 
{
	/**
	 * Compared against "Success" by the conflict request before any item is read.
	 */
	private String mResponseStatus;
	private List<CalendarItem> mCalendarItemsList;
	
	/**
	 * The list is kept as given, not copied, so later changes by the caller show through the
	 * getter.
	 */
	public CalendarSearchResponse(String responseStatus, List<CalendarItem> calendarItemsList)
	{
		mResponseStatus = responseStatus;
		mCalendarItemsList = calendarItemsList;
	}
	
	public String getResponseStatus()
	{
		return mResponseStatus;
	}

	public List<CalendarItem> getCalendarItemsList()
	{
		return mCalendarItemsList;
	}

}
