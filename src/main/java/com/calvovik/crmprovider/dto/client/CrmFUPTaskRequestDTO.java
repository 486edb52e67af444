package com.calvovik.crmprovider.dto.client;

import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.Date;
import java.util.Map;
import java.util.Set;

/**
 * This is the bulk object to pass inputs to create follow up tasks
 **/
@NoArgsConstructor
@Getter
public class CrmFUPTaskRequestDTO {
    private CrmTaskDTO taskDTO;
    private String datasourceId;
    /**
     * False by default; revisitTime stays null unless it is set.
     */
    private boolean isRemindMeIfNoReply = false;
    private Long revisitTime = null;
    private Date dueDate;
    /**
     * Object ids grouped by type id, with each set holding distinct ids.
     */
    private Map<String, Set<String>> objectIdsByTypeId;
    private CrmEmailMessageDTO email;
    private String followUpWithName;
}
