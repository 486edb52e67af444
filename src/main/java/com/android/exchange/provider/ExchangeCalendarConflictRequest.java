/*
 * Searches the account's calendar over a time range and reads the returned items in one of two
 * modes. One mode collects conflicting events; the other fills in the reply and cancelled state of
 * one event, matched by identifier. Both public methods run the same search and hand the response
 * to one private routine. That routine picks its mode by which of its list or event arguments is
 * non-null. Item times are parsed as UTC text with a private copy of the shared formatter, and
 * failures are logged rather than thrown.
 */
package com.android.exchange.provider;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.android.emailcommon.dto.EventConflictDTO;
import com.android.emailcommon.provider.Account;
import com.android.exchange.ews.DTO.CalendarItem;
import com.android.exchange.ews.DTO.CalendarSearchResponse;
import com.android.exchange.ews.ExchangeEvent;
import com.android.exchange.service.EasService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Provides access to Calendar Providers
 */
public class ExchangeCalendarConflictRequest
{
    private Account mAccount;
    private Context mContext;

    /**
     * SimpleDateFormat is not thread-safe: this one is never used itself, each parse uses a copy.
     */
    public final static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
    
    /**
     * Calendar item times are given in UTC.
     */
    static
    {
        DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }
    
    public ExchangeCalendarConflictRequest(Account account, Context context)
    {
        mContext = context;
        mAccount = account;
    }

    /**
     * The returned list is never null. It is empty when the search gives null, throws, or reports
     * any status but "Success", and an exception part-way keeps the items already added.
     */
    public List<EventConflictDTO> getCalendarConflictFromNetwork(long startTime, long endTime, String uid)
    {
        List<EventConflictDTO> results = new ArrayList<EventConflictDTO>();
       
        try
        {
            CalendarSearchResponse response = EasService.searchCalendar(mContext, mAccount.getId(), startTime, endTime);
            if (response != null)
            {
                processSearchCalendarApiResponse(response, results, null, startTime, endTime, uid);
            }
        }
        catch (Exception e)
        {
            Log.e("ExCalConflictRequest", "Error getting calendar conflicts", e);    
        }

        return results;
    }

    /**
     * Always returns an event built for uid. Its reply and cancelled fields change only when a
     * returned item has the same identifier.
     */
    public ExchangeEvent getExchangeEventFromNetwork(long startTime, long endTime, String uid)
    {
        ExchangeEvent exEvent = new ExchangeEvent(uid);
        
        try
        {
            CalendarSearchResponse response = EasService.searchCalendar(mContext, mAccount.getId(), startTime, endTime);
            if (response != null)
            {
                processSearchCalendarApiResponse(response, null, exEvent, startTime, endTime, uid);
            }
        }
        catch (Exception e)
        {
            Log.e("ExCalConflictRequest", "Error getting calendar conflicts", e);    
        }

        return exEvent;
    }
    
    
    /**
     * If result is non-null the event branch is never reached, even when exEvent is also passed.
     */
    private void processSearchCalendarApiResponse(CalendarSearchResponse response, List<EventConflictDTO> result, ExchangeEvent exEvent, long startTime, long endTime, String uid)
    {
        // A null status throws here, and the public callers catch and log it.
        if (response.getResponseStatus().equals("Success"))
        {
            // The clone carries the pattern and UTC zone of the shared formatter.
            SimpleDateFormat format = (SimpleDateFormat) DATE_FORMAT.clone();
            for (int i = 0; i < response.getCalendarItemsList().size(); i++) 
            {
                CalendarItem calendarItem = response.getCalendarItemsList().get(i);
                // Get date in epoch form in order to compare with time range
                long calendarStartTime = 0, calendarEndTime = 0;
                boolean success = true;
                try
                {
                    calendarStartTime = format.parse(calendarItem.mStartTime).getTime();
                    calendarEndTime = format.parse(calendarItem.mEndTime).getTime();
                }
                catch (ParseException e)
                {
                    Log.e("ExCalConflictRequest", "Error parsing meeting time", e);
                    // A failed parse does not drop the item: conflict mode then includes it
                    // whatever its times, and event mode ignores times anyway.
                    success = false;
                }
                    
                // Ranges are compared as half-open: an item ending exactly when the range starts
                // gives calendarEndTime > startTime false, so back-to-back meetings do not count
                // as conflicts.
                if (result != null)  // Get Time slices conflicts
                {
                    // Skip if this is the same calendar item as the one we are viewing
                    // Skip if marked as "Free" 
                    // Provide only if item falls into the range of time, or if we don't know the times
                    if (!TextUtils.equals(uid, calendarItem.mUID) &&
                            !TextUtils.equals("Free", calendarItem.mFreeBusyStatus) &&
                            ((success && calendarStartTime < endTime && calendarEndTime > startTime) ||
                             (!success)))
                    {
                        final EventConflictDTO eventItem = new EventConflictDTO(calendarItem.mUID, calendarItem.mSubject);
                        // The duplicate check uses EventConflictDTO's equals in a linear scan of
                        // the list.
                        if (!result.contains(eventItem))
                        {
                            result.add(eventItem);
                        }
                    }
                }
                
                else if (exEvent != null)
                {
                    // If several items share the uid, the last one in the list sets the final
                    // values.
                    if (TextUtils.equals(uid, calendarItem.mUID))
                    {
                        exEvent.mResponse = calendarItem.mRsvp;
                        exEvent.mCancelled = calendarItem.mCancelled;
                    }
                }
            }
        }
    }
}
