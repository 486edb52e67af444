/*
 * Gson-mapped calendar models: Office365Calendar holds one calendar with its owner's address, and
 * CalendarsResponse holds one page of calendars with the next-page link read from
 * "@odata.nextLink".
 */
package com.android.email.mail.store.office365api;

import com.google.gson.annotations.SerializedName;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

public class Office365Calendar {
    public String Id;
    public String Name;
    public String Color;
    public boolean IsDefaultCalendar;
    public boolean CanEdit;
    public Owner Owner;

    public static class Owner {
        public String Address;
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface CalendarColor {
    }

    public static class CalendarsResponse {
        public List<Office365Calendar> value;

        /** Paging link */
        @SerializedName("@odata.nextLink")
        public String nextLink;
    }

}
