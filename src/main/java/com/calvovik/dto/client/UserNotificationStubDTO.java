package com.calvovik.dto.client;

import com.calvovik.dto.client.umq.UmqValue;
import com.calvovik.dto.client.umq.UserMessagePayload;

/**
 * Makes a user notification eligible to be sent over UMQ by its id.
 */
public class UserNotificationStubDTO implements UserMessagePayload, UmqValue
{
	/**
	 * Only the id is carried, so the receiver must look up the full notification.
	 */
	private String id; 
}
