/*
 * Common stub fields. time and type are protected, so subclasses may set them directly; the key,
 * the people ids and the list links go through the accessors.
 */
package com.calvovik.dto.client;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Base of the event stubs of a list member's stream: the event's time and type, its key, the ids
 * of the people involved, and the list and member it belongs to.
 */
@Getter
@Setter
public abstract class AbstractEventStubDTO extends AbstractDTO {
	protected long time;
	protected String type;
	private String eventKey;
	private List<String> keyIds;
	private String listId;
	private String memberId;
}
