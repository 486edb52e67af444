/*
 * An API token string with its type, creation date and last-used time, ordered by id.
 */
package com.calvovik.dto.client;

import java.io.Serializable;
import java.util.Date;

public class ApiTokenDTO extends AbstractDTO implements Comparable<ApiTokenDTO>, Serializable  {

	private String token;
	Date dateCreated;

	private ApiTokenType tokenType;
	/**
	 * Stays null until the token's last use is recorded.
	 */
	private Date lastUsed = null;
	
	public static enum ApiTokenType {
		ANDROID,
		IPHONE,
		THIRDPARTY,
		CHROME_EXTENSION,
		OUTLOOK_EXTENSION,
		TEMPORARY,
		TESTING,
		SWITCHUSER
	}

	public void setDateCreated(Date dateCreated) {
		this.dateCreated = dateCreated;
	}

	public ApiTokenDTO() {
		super();
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	@Override
	public int compareTo(ApiTokenDTO p) {
		// Compares ids as strings, so both tokens need a non-null id, or a NullPointerException is
		// thrown.
		return getId().compareTo(p.getId());
	}

	public ApiTokenType getTokenType() {
		return tokenType;
	}

	public void setTokenType(ApiTokenType tokenType) {
		this.tokenType = tokenType;
	}

}
