/*
 * Credentials and sign-in details for one user: identity, status, primary organization, name and
 * email, an API token with its type and expiry, a cluster URL and a data source access token. The
 * getters expose only some of these fields. tokenRefreshed and success are boxed, so they can stay
 * null when unset.
 */
package com.calvovik.dto.client;

public class UserCredentialDTO extends AbstractDTO {

	private String userId;
	private String signUpId;
	private String userStatus;
	private String primaryOrgId;
	private String primaryOrgName;
	private String email;
	private String firstName;
	private String lastName;
	private String type;
	private String action;
	private String apiToken;
	/**
	 * A primitive long, so it reads 0 when never set.
	 */
	private long expirationTime;
	private String clusterUrl;

	private String iqqError;

	private String apiTokenType;
	private String datasourceId;
	private String accessTokenDecrypted;
	private Boolean tokenRefreshed;
	private Boolean success;
	

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public String getAccessTokenDecrypted() {
		return this.accessTokenDecrypted;
	}

	public String getDatasourceId() {
		return this.datasourceId;
	}

	public String getEmail() {
		return this.email;
	}

	public String getApiToken() {
		return apiToken;
	}

	public long getExpirationTime() {
		return expirationTime;
	}

	public String getSignUpId() {
		return signUpId;
	}

	public String getClusterUrl() {
		return clusterUrl;
	}

}
