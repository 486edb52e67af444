/*
 * Setter-only request to share one event, found by its id and id type, with a status and target
 * groups; Jackson leaves eventKey out of the JSON.
 */
package com.calvovik.crmprovider.dto.client;

import com.fasterxml.jackson.annotation.JsonIgnore;
import lombok.Setter;

import java.util.List;

@Setter
public class CrmEventSharingRequestDTO {

    private String emailDataSourceId;
    private String status;
    private String eventIdType;
    private String eventId;
    private List<String> shareToGroups;

    @JsonIgnore
    private String eventKey;
}
