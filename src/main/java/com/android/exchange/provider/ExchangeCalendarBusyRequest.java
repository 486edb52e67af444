package com.android.exchange.provider;

import android.content.Context;
import android.text.format.DateUtils;

import com.android.emailcommon.dto.CalendarBusyResponse;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.CalendarFreeTimeProvider;
import com.android.exchange.service.EasService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Provides access to Calendar Providers
 */
public class ExchangeCalendarBusyRequest implements CalendarFreeTimeProvider.CalendarBusyRequest 
{
    private Account mAccount;
    private Context mContext;
    
    public ExchangeCalendarBusyRequest(Context context, Account account)
    {
        mContext = context;
        mAccount = account;
    }

    /**
     * Calls out to exchange address book routines to get the free busy times via web services 
     * 
     * @param startTime The starting time of the range to query
     * @param endTime The ending time of the range to query
     * @param emails A list of emails who's busy times to query
     * @return A map containing the busy times for each of the emails
     */
    @Override
    public CalendarBusyResponse getBusyTimesFromNetwork(long startTime, long endTime, List<String> emails)
    {
        // Now, query the server for busy times...
        AvailabilityResult result = EasService.searchAvailability(mContext, mAccount.getId(), emails, startTime, endTime);
        // A null search result gives a null response rather than an empty one, so callers must
        // check for null.
        if (result == null) {
            return null;
        }
        
        // Process the response
        return processExchangeBusyTimes(startTime, endTime, result);
    }
    
    /**
     * Processes the Exchange busy time response, which provides time slices busy and free, and groups them together for
     *   return. 
     * 
     * @param startTime The starting time of the range to query
     * @param endTime The ending time of the range to query
     * @param result The exchange availability result to parse
     * 
     * @return A Map of email addresses and lists of CalendarBusyTimes
     */
    public CalendarBusyResponse processExchangeBusyTimes(long startTime, long endTime, AvailabilityResult result)
    {
        Map<String, List<CalendarBusyResponse.CalendarBusyTime>> busyTimeMap = new HashMap<String, List<CalendarBusyResponse.CalendarBusyTime>>();
        
        // Each address gets its own list, and a later entry for the same address replaces the
        // earlier one in the map.
        for (AvailabilityResult.AvailabilityData availabilityData : result.availability)
        {
            List<CalendarBusyResponse.CalendarBusyTime> busyTimesList = new ArrayList<CalendarBusyResponse.CalendarBusyTime>();
            
            char lastAvail;
            // Starting at '0' makes the first slot count as a transition from free, so a busy
            // first slot opens a block at startTime.
            char avail = '0';
            long startBlock = 0;
            int c = 0;
            // One character is read per 30-minute step; the string needs at least as many
            // characters as there are steps, or charAt throws. For example, a two-hour range reads
            // four characters.
            for (long start = startTime; start < endTime; start += DateUtils.MINUTE_IN_MILLIS * 30)
            {
                lastAvail = avail;
                avail = availabilityData.availabilityString.charAt(c++);
                // Any character other than '0' counts as busy, so adjacent busy slots of different
                // kinds merge into one block.
                if (avail != '0') 
                {
                    if (lastAvail == '0')
                    {
                        startBlock = start;
                    }
                }
                else
                {
                    // A block closes at the start of the first free slot. For example, "0110" over
                    // two hours from 9:00 gives one block from 9:30 to 10:30.
                    if (lastAvail != '0')
                    {
                        busyTimesList.add(new CalendarBusyResponse.CalendarBusyTime(startBlock, start));
                    }
                }
            }
            // A block still open after the last slot ends at endTime, even when endTime falls
            // inside that slot.
            if (avail != '0') {
                busyTimesList.add(new CalendarBusyResponse.CalendarBusyTime(startBlock, endTime));
            }
            
            busyTimeMap.put(availabilityData.email, busyTimesList);
        }
        
        return new CalendarBusyResponse(result.excludedEmails, busyTimeMap);
    }
    
    @Override
    public String getAccountId() {
        // The account's email address serves as its identifier here.
        return mAccount.getEmailAddress();
    }
}
