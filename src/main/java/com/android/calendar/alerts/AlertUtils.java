/*
 * Builds the intent that a reminder opens: an explicit ACTION_VIEW aimed at EventInfoActivity,
 * with an events/<id> URI under the calendar provider and the instance's begin and end as extras.
 */
package com.android.calendar.alerts;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;

import com.android.calendar.CalendarController;
import com.android.calendar.EventInfoActivity;

/**
 * Intents of the event reminders.
 */
public class AlertUtils {
    /**
     * Only static methods, so there is nothing to instantiate.
     */
    private AlertUtils() {
    }

    /** Opens the details of one instance of an event. */
    public static Intent buildEventViewIntent(Context context, long eventId, long begin, long end) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        Uri.Builder builder = CalendarContract.CONTENT_URI.buildUpon();
        // The id is a number, so appending it without encoding is enough to form the path.
        builder.appendEncodedPath("events/" + eventId);
        i.setData(builder.build());
        // Setting the class makes the intent explicit, so it always opens this app's event screen
        // despite the generic action.
        i.setClass(context, EventInfoActivity.class);
        i.putExtra(CalendarController.EXTRA_EVENT_BEGIN_TIME, begin);
        i.putExtra(CalendarController.EXTRA_EVENT_END_TIME, end);
        return i;
    }
}
