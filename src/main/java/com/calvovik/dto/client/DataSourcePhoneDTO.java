package com.calvovik.dto.client;

/**
 * Phone source details: username and password, display name, number and provider.
 */
public class DataSourcePhoneDTO extends AbstractRemoteDataSourceDTO
{
    private String username;

    private String password;

    private String name;

    private String number;

    private String provider;

}
