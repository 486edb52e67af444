package com.calvovik.dto.client;

/**
 * Adds a remote user id to the inherited OAuth source fields.
 */
public class DataSourceLinkedInDTO extends AbstractRDSOAuthDTO
{
    private String remoteUserId;
}
