/*
 * A user's capabilities: phone push notification support and the data sources usable for composing
 * email.
 */
package com.calvovik.dto.client;

import java.util.List;

public class UserCapabilitiesDTO extends AbstractDTO{
	
	private String userId;
	
	boolean phonePushNotifications;

	List<DataSourceDTO> emailComposeDataSources;
}
