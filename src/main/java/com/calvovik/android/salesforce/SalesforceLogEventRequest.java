/*
 * Bundles the new event DTO with the event DTO passed as original and a flag saying whether an
 * update should run.
 */
package com.calvovik.android.salesforce;

import com.calvovik.crmprovider.dto.client.CrmEventDTO;

public class SalesforceLogEventRequest {

    public CrmEventDTO eventDTO;
    public CrmEventDTO originalEventDTO;
    public boolean shouldUpdate;

    public SalesforceLogEventRequest(CrmEventDTO newDTO, boolean shouldRunUpdate, CrmEventDTO originalEventDTO) {
        eventDTO = newDTO;
        shouldUpdate = shouldRunUpdate;
        this.originalEventDTO = originalEventDTO;
    }
}
