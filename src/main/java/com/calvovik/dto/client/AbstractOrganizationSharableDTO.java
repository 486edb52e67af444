package com.calvovik.dto.client;

import com.calvovik.dto.client.interfaces.IOrganizationSharableDTO;

/**
 * All organization level entities that are sharable. 
 */
public abstract class AbstractOrganizationSharableDTO extends AbstractSharableDTO implements IOrganizationSharableDTO{

	/**
	 * Holds the id of the organization that owns this entity.
	 */
	private String organizationId;
}
