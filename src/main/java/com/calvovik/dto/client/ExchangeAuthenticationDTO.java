/*
 * Carries credentials and connection options for one data source: an access token, username,
 * password and domain, plus flags and an expiration time.
 */
package com.calvovik.dto.client;

public class ExchangeAuthenticationDTO {

    private String dataSourceId;
    private String txnId;
    private String email;
    private String accessToken;
    private String username;
    private String password;
    private String domain;
    /**
     * The flags are boxed Booleans, so they can be null, meaning unset, as well as true or false.
     */
    private Boolean allowInsecure;
    private Boolean allowSelfSigned;  // for on-premise installation, which uses a self-signed certificate
    private long expirationTime;
    private String version;

    public String getDataSourceId() {
        return dataSourceId;
    }

    public String getEmail() {
        return email;
    }
}
