/*
 * Deserialized from the Calendar API's colors reply: ColorsResponse maps color ids, kept
 * separately for calendars and for events, to a background and foreground pair.
 */
package com.android.email.mail.store.gmailapi.calendar;

import java.util.HashMap;
import java.util.Map;

/**
 * A color of the Google Calendar palette ("#rrggbb").
 */
public class GoogleColor {
    public String background;
    public String foreground;

    public static class ColorsResponse {
        public String updated;
        /** Colors by colorId. */
        public Map<String, GoogleColor> calendar = new HashMap<>();
        public Map<String, GoogleColor> event = new HashMap<>();
    }
}
