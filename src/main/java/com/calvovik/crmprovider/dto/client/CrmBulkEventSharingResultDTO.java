/*
 * Read-only result of a bulk event-sharing call: an HTTP status code and error text, plus option
 * flags, per-event sharing results and activity groups, each map keyed by string.
 */
package com.calvovik.crmprovider.dto.client;

import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.Map;

@Getter
@NoArgsConstructor
public class CrmBulkEventSharingResultDTO {

    private int httpResponseCode;
    private Map<String, Boolean> availableOptions;
    private Map<String, CrmEventSharingResultDTO> eventSharingResults;
    private Map<String, CrmCollaborationGroupDTO> activityGroups;
    private String errorMessage;

}
