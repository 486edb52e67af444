package com.calvovik.dto.client;

/**
 * Base class for any RemoteDataSource class that uses OAuth. It holds the
 * OAuthCredsId that is being used by it.
 */
public abstract class AbstractRDSOAuthDTO extends AbstractRemoteDataSourceDTO {

	/**
	 * Holds the id of the OAuth credentials this data source uses.
	 */
	protected String oAuthCredsId;

}
