package com.android.calendar.event.model;

import com.android.calendar.CalendarEventModel;

/**
 *  We basically save the model object of the event before and after modification for a particular request.
 */
public class CalendarEditEventInfo {
    /**
     * Both models start out empty, never null, so they can be filled without a null check.
     */
    public CalendarEventModel mOriginalModel = new CalendarEventModel();
    public CalendarEventModel mCurrentModel= new CalendarEventModel();
}
