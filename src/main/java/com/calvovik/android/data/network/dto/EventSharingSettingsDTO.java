package com.calvovik.android.data.network.dto;

import java.io.Serializable;

/**
 * One event's sharing state as returned by the sharing fetch for emails.
 */
public class EventSharingSettingsDTO implements Serializable {

    public String eventKey;
    public SharingMarkerState state;

}
