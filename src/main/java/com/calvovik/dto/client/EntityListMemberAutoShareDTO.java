/*
 * Auto-sharing state of one list member, sent as a user message payload and value.
 * EntityListMemberDTO.getAutoShareString reads autoShared, nonAutoSharedKids and
 * unsharedEventStatus to derive its label.
 */
package com.calvovik.dto.client;

import com.calvovik.dto.client.umq.UmqValue;
import com.calvovik.dto.client.umq.UserMessagePayload;

import java.util.HashSet;
import java.util.Set;

public class EntityListMemberAutoShareDTO  extends AbstractDTO implements UserMessagePayload, UmqValue {
	
	public static enum UnsharedEventStatus {
		None,
		Notify,
		Ignore
	}
	
	private String listId;
	private String memberId;
	/**
	 * Both kid sets start empty rather than null, so membership checks and isEmpty calls need no
	 * null guard.
	 */
	private Set<String> autoSharedKids = new HashSet<String>();
	private Set<String> nonAutoSharedKids = new HashSet<String>();
	private boolean autoShared;
	private long lastModified;
	
	private Integer unsharedEventCount;
	private UnsharedEventStatus unsharedEventStatus;
	
	public boolean isAutoShared() {
		return autoShared;
	}

	public Set<String> getNonAutoSharedKids() {
		return nonAutoSharedKids;
	}

	public UnsharedEventStatus getUnsharedEventStatus() {
		return unsharedEventStatus;
	}
}
