/*
 * Adds owner, external resource, sharing flag and team id to CrmDataDTO.
 */
package com.calvovik.crmprovider.dto.client;

public class CrmStreamActivityAccessDTO extends CrmDataDTO {
    private String ownerId;
    private String externalResource;
    private boolean contentShared;
    private String activityTeamId;
}
