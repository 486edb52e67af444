/*
 * Base for the holders of the attendee list rows: each subclass wraps its row view and fills it
 * from an EventAttendeeAdapterItem when the adapter calls bindAdapterItem.
 */
package com.android.calendar.event;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.android.calendar.event.model.EventAttendeeAdapterItem;

/**
 * A row of the attendee lists (attendee, group header or top label), bound from an adapter item.
 */
public abstract class AbstractEventAttendeesViewHolder extends RecyclerView.ViewHolder {

    public AbstractEventAttendeesViewHolder(View itemView) {
        super(itemView);
    }

    public abstract void bindAdapterItem(EventAttendeeAdapterItem adapterItem);
}
