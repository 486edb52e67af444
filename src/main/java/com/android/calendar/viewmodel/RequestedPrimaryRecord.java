/*
 * Describes how to find an event's primary Salesforce record, either by a record already in hand
 * or by the event's title and start time. The two factories fill one of these and leave the other
 * empty, so callers can tell the kind by whether recordInfo is null.
 */
package com.android.calendar.viewmodel;

import com.android.calendar.event.model.SalesforceRecordInfo;

/**
 * What the primary Salesforce record of an event is looked up by: a record already known, or the
 * event's title and start time.
 */
public class RequestedPrimaryRecord {
    public final SalesforceRecordInfo recordInfo;
    public final String title;
    public final long startMillis;

    private RequestedPrimaryRecord(SalesforceRecordInfo recordInfo, String title, long startMillis) {
        this.recordInfo = recordInfo;
        this.title = title;
        this.startMillis = startMillis;
    }

    public static RequestedPrimaryRecord forRecord(SalesforceRecordInfo recordInfo) {
        // The title stays null and the start time 0 here, so neither is meaningful for a
        // record-based request.
        return new RequestedPrimaryRecord(recordInfo, null, 0);
    }

    public static RequestedPrimaryRecord forEvent(String title, long startMillis) {
        return new RequestedPrimaryRecord(null, title, startMillis);
    }
}
