/*
 * Adds an instance name to CrmDataDTO for an organization.
 */
package com.calvovik.crmprovider.dto.client;

public class CrmOrganizationDTO extends CrmDataDTO {
    private String instanceName;

}
