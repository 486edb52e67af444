/*
 * Holds an event's text fields and its time span. The related record is nested as a whole
 * CrmDataDTO, so its id, name and type travel with the event.
 */
package com.calvovik.crmprovider.dto.client;

import lombok.Getter;
import lombok.Setter;

/**
 * An event record; start and end are epoch milliseconds. what is the record it is related to.
 */
@Getter
@Setter
public class CrmEventDTO extends CrmDataDTO {
    private String subject;
    private String description;
    private String location;
    private long startDateTime;
    private long endDateTime;
    private boolean allDay;
    private CrmDataDTO what;
}
