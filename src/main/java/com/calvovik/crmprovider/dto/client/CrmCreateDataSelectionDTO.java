/*
 * Read-only answer for one CRM type: the type, a status code and message, and lists of create
 * options, stages, record types and relatable types.
 */
package com.calvovik.crmprovider.dto.client;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.LinkedList;
import java.util.List;

@NoArgsConstructor
@Getter
@JsonPropertyOrder({"type", "typeString"})
public class CrmCreateDataSelectionDTO {
    private CrmDataTypeEnum type;
    private String typeString;
    private TaskMetadataDTO taskMetadata;
    private int httpResponseCode;
    private String responseMessage;
    // These lists start empty rather than null, so readers can iterate over them without a null
    // check.
    private List<CrmCreateDataOptionDTO> createOptions = new LinkedList<>();
    private List<CrmOpportunityStageDTO> opportunityStages = new LinkedList<>();
    private List<CrmRecordTypeDTO> recordTypes = new LinkedList<>();
    private List<String> relatableTypes = new LinkedList<>();
}
