/*
 * Holds an organization's external id, name and linked integration app instance, alongside the id
 * and equality inherited from AbstractDTO.
 */
package com.calvovik.crmprovider.dto.client;

import com.calvovik.dto.client.AbstractDTO;
import com.calvovik.dto.client.IntegrationAppInstanceDTO;

public class SalesforceOrganizationDTO extends AbstractDTO {
	private String externalId;
	private IntegrationAppInstanceDTO integrationAppInstance;
	private String name;
}
