/*
 * An Event that can point to a linked NewEventDTO.
 */
package com.android.calendar.day;

import com.android.calendar.Event;

public class NewEventDTO extends Event {

    public NewEventDTO siblingEvent;
}
