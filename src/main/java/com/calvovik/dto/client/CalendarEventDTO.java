/*
 * A calendar event with a subject, body and start and end times, plus its author, people,
 * companies, company contacts, list infos and entity key ids.
 */
package com.calvovik.dto.client;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

public class CalendarEventDTO extends AbstractDTO implements Serializable {

    private String userId;
    /**
     * eventId is separate from the inherited id, and only the inherited id decides equality.
     */
    private String eventId;
    private PersonDTO author;
    private List<EntityListInfoDTO> listInfos;
    private List<PersonDTO> persons;
    private List<CompanyContactDTO> companyContacts;
    private List<CompanyDTO> companys;
    private Set<String> entityKeyIds;
    /*
     * The following comprise the Calendar Event itself.
     */
    private String body;
    private String subject;
    private Long startTime;
    private Long endTime;
}
