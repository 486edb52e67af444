/*
 * Base for change payloads: it marks an AbstractDTO as new, edited or deleted and can be carried
 * as a user message payload.
 */
package com.calvovik.dto.client;

import com.calvovik.dto.client.umq.UserMessagePayload;

public abstract class AbstractChangeDTO extends AbstractDTO implements UserMessagePayload {

	static public enum ChangeType {NEW, EDIT, DELETE};
	
	private ChangeType type;

}
