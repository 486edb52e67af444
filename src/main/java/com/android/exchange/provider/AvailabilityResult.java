/*
 * Gathers availability strings keyed by email address, plus the addresses left out of the result.
 * Entries are appended in call order, and duplicates are not checked.
 */
package com.android.exchange.provider;

import java.util.ArrayList;
import java.util.List;

public class AvailabilityResult 
{
    List<AvailabilityData> availability = new ArrayList<AvailabilityData>();
    List<String> excludedEmails = new ArrayList<String>();
    
    /**
     * This is an inner class, not a static one, so each entry keeps a reference to the result that
     * created it.
     */
    public class AvailabilityData 
    {
        String email;
        String availabilityString;
        
        public AvailabilityData(String email, String availabilityString) 
        {
            this.email = email;
            this.availabilityString = availabilityString;
        }
    }
    
    public void addExcludedEmail(String email)
    {
        excludedEmails.add(email);
    }
    
    public void addAvailability(String email, String availabilityString)
    {
        availability.add(new AvailabilityData(email, availabilityString));
    }
}
