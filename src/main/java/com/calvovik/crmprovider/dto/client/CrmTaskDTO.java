/*
 * Task record that adds text fields, status, priority, type, an owner id, a due date, and the
 * related record and people.
 */
package com.calvovik.crmprovider.dto.client;

import java.util.Set;

import lombok.Getter;
import lombok.Setter;

/**
 * A task record: the record it is related to (what), the people it is about (whos, whoCount of
 * them), and its due date (activityDate, epoch milliseconds, 0 when none).
 */
@Getter
@Setter
public class CrmTaskDTO extends CrmDataDTO {
    private String subject;
    private String description;
    private String status;
    private String priority;
    private String type;
    private String ownerId;
    private long activityDate;
    private CrmDataDTO what;
    /**
     * Because this is a Set, people that compare equal are kept only once.
     */
    private Set<CrmDataDTO> whos;
    private int whoCount;
}
