/*
 * Free/busy result: a success flag, a failure reason and one view for each string key.
 */
package com.calvovik.dto.client;

import java.util.Map;

public class ExchangeAvailabilityResponseDTO {

    private boolean succeeded;
    private String failureReason;
    private Map<String, ExchangeFreeBusyViewDTO> freeBusyViews;
}
