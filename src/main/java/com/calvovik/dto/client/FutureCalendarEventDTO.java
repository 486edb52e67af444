/*
 * Future calendar event for a user and a set of entity keys, naturally ordered by triggerTime,
 * earliest first.
 */
package com.calvovik.dto.client;

import java.io.Serializable;
import java.util.Set;

public class FutureCalendarEventDTO extends AbstractDTO implements Comparable<FutureCalendarEventDTO>, Serializable {
    private Long triggerTime;
    private String eventId;
    private String internalId;
    private String userId;
    private Set<String> entityKeyIds;

    public Long getTriggerTime() {
        return triggerTime;
    }

    @Override
    public int compareTo(FutureCalendarEventDTO o) {
        // Both trigger times must be non-null; a null one throws NullPointerException.
        return this.getTriggerTime().compareTo(o.getTriggerTime());
    }
}
