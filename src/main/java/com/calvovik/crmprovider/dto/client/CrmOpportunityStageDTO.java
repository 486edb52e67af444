package com.calvovik.crmprovider.dto.client;

/**
 * Represents a stage of an opportunity
 */
public class CrmOpportunityStageDTO {
    /**
     * sortOrder defaults to zero when unset, placing the stage first.
     */
    private String name;
    private int sortOrder;
}
