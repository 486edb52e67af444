package com.calvovik.dto.client.interfaces;

/**
 * Marker interface for sharable entities that belong to an organization.
 */
public interface IOrganizationSharableDTO extends IDataTransferObject {
}
