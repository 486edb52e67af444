package com.calvovik.dto.client;

/**
 * Settings for an email source: type, name, address, password, host and port.
 */
public class DataSourceEmailDTO extends AbstractRDSOAuthDTO
{
    private String type;

    private String name;

    private String email;

    private String password;

    private String host;

    private int port;
}
