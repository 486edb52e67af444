/*
 * Fills reusable views with event data for the day screens: timed events, placeholder new events
 * and all-day events. Timed and all-day binds recolour the view's existing background drawable,
 * set text styling from the self-attendee status and reassign the drawable. Every bind writes the
 * fields the parent container uses for placement and stores the event as the view's tag. Views
 * must already carry a CalendarEventDrawable background and the matching LayoutParams type, or the
 * casts fail.
 */
package com.android.calendar.day;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;

import androidx.annotation.ColorRes;
import androidx.core.content.ContextCompat;

import com.android.calendar.Event;
import com.android.calendar.Utils;
import com.android.calendar.day.event.CalendarEventDrawable;
import com.android.calendar.day.event.DayAllDayView;
import com.android.calendar.day.event.DayEventView;
import com.android.calendar.day.event.DayNewEventView;

public class DayViewEventViewManager {

    protected Context mContext;
    /**
     * Pressed-state colour, resolved once from the resource passed to the constructor.
     */
    int mPressedBackgroundColor;

    public DayViewEventViewManager(Context context, @ColorRes int pressedColor) {
        mPressedBackgroundColor = ContextCompat.getColor(context, pressedColor);
        mContext = context;
    }

    public void bindView(DayEventView view, Event event, int hourHeightInPx) {
        // The view's own drawable is modified in place and set back on the view after the mode is
        // chosen.
        CalendarEventDrawable backgroundDrawable = (CalendarEventDrawable) view.getBackground();
        backgroundDrawable.setBackgroundColors(Color.WHITE, mPressedBackgroundColor);

        // figure out class color
        int color = event.color;
        int darkColor = Utils.getDisplayColorFromColor(color);
        backgroundDrawable.setColors(color, darkColor);
        // Set the text
        String title = null;
        if (event.title != null) {
            title = event.title.toString();
        }
        String location = null;
        if (event.location != null) {
            location = event.location.toString();
        }
        view.setText(title, location);
        view.setHourHeightInPx(hourHeightInPx);
        // Declined events get gray, flagged text, and any status other than the three listed cases
        // gets mode 1 and white text.
        switch (event.selfAttendeeStatus) {
            case 0://ATTENDEE_STATUS_NONE:
                backgroundDrawable.setMode(0);
                view.setTextSettings(Color.BLACK, false);
                break;
            case 3://ATTENDEE_STATUS_INVITED:
                backgroundDrawable.setMode(0);
                view.setTextSettings(Color.BLACK, false);
                break;
            case 2://ATTENDEE_STATUS_DECLINED:
                backgroundDrawable.setMode(0);
                view.setTextSettings(Color.GRAY, true);
                break;
            default:
                backgroundDrawable.setMode(1);
                view.setTextSettings(Color.WHITE, false);
                break;
        }
        view.setBackground(backgroundDrawable);

        // set location
        DayViewColumn.LayoutParams params = (DayViewColumn.LayoutParams) view.getLayoutParams();
        params.columnIndex = event.getColumn();
        params.totalColumns = event.getMaxColumns();
        params.startMinute = event.startTime;
        params.endMinute = event.endTime;
        view.setLayoutParams(params);

        // Set the click tag
        view.setTag(event);
    }

    /**
     * Placeholder events get only placement and a tag; their colours and text are left as they
     * were.
     */
    public void bindView(DayNewEventView view, NewEventDTO newEvent) {
        // set location
        DayViewColumn.LayoutParams params = (DayViewColumn.LayoutParams) view.getLayoutParams();
        params.columnIndex = newEvent.getColumn();
        params.totalColumns = newEvent.getMaxColumns();
        params.startMinute = newEvent.startTime;
        params.endMinute = newEvent.endTime;
        view.setLayoutParams(params);

        // Set the click tag
        view.setTag(newEvent);
    }

    public void bindView(DayAllDayView view, Event event, int startJulianDay, int numDays) {
        CalendarEventDrawable backgroundDrawable = (CalendarEventDrawable) view.getBackground();
        backgroundDrawable.setBackgroundColors(Color.WHITE, mPressedBackgroundColor);

        // figure out class color
        int color = event.color;
        int darkColor = Utils.getDisplayColorFromColor(color);
        backgroundDrawable.setColors(color, darkColor);
        switch (event.selfAttendeeStatus) {
            case 0://ATTENDEE_STATUS_NONE:
                backgroundDrawable.setMode(0);
                view.setTextColor(Color.BLACK);
                // The strike-through flag is cleared explicitly, since a view bound earlier to a
                // declined event would otherwise keep it.
                view.setPaintFlags(view.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                break;
            case 3://ATTENDEE_STATUS_INVITED:
                backgroundDrawable.setMode(0);
                view.setTextColor(Color.BLACK);
                view.setPaintFlags(view.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                break;
            case 2://ATTENDEE_STATUS_DECLINED:
                backgroundDrawable.setMode(0);
                view.setTextColor(Color.GRAY);
                view.setPaintFlags(view.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                break;
            default:
                backgroundDrawable.setMode(1);
                view.setTextColor(Color.WHITE);
                view.setPaintFlags(view.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                break;
        }
        view.setBackground(backgroundDrawable);
        // Set the text
        view.setText(event.title);

        // set the layout
        AllDayViewGroup.LayoutParams p = (AllDayViewGroup.LayoutParams) view.getLayoutParams();
        // Clips the event to the shown range, with endDay exclusive. Example: range start 100 over
        // 7 days and an event on days 98 to 102 give startDay 100 and endDay min(107, 103) = 103.
        p.startDay = Math.max(startJulianDay, event.startDay);
        p.endDay = Math.min(startJulianDay + numDays, event.endDay + 1);
        p.columnIndex = event.getColumn();
        event.getMaxColumns();
        view.setLayoutParams(p);

        // Set the click tag
        view.setTag(event);
    }

}
