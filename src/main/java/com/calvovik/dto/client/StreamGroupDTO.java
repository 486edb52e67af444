/*
 * Groups the events for one stream entry, which is a list member or, when there is no member id,
 * the list itself, along with its name, company, image, tasks and person ids. The natural ordering
 * puts entries without a member id first and then sorts by last event date, newest first. Equality
 * keys on entityListMemberId when both sides have one and on entityListId when both lack it.
 * hashCode follows the same precedence and falls back to the name.
 */
package com.calvovik.dto.client;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class StreamGroupDTO implements Comparable<StreamGroupDTO> {
	
	private String						orgId;
	private String						entityListId; 
	private String						entityListMemberId;
	private String						companyContactId;
	private String						name;
	private List<EventStubDTO>			futureEvents;
	private List<EventStubDTO>			events;
	private CompanyDTO					company;
	private Long						lastEventDate;
	private Long						oldestEventTime;
	private String						srcImage;
	private TaskResultDTO				assignedTasks;
	private String						statusFieldValue;
	/**
	 * Starts as an empty set, and the getter recreates it if it is null, so callers can add to it
	 * without a null check.
	 */
	private Set<String>					personIds = new HashSet<String>();
	private boolean                         hasFieldValues;
	private boolean isSinglePerson;
	private boolean						hasCollaborators;
	private String						lastEventType;
	private EntityListRoleDTO.Role		listRole;
	private boolean starred;
	private EntityListMemberAutoShareDTO autoShare;
	private boolean moreEvents = false;
	
	public List<EventStubDTO> getEvents() {
		return this.events;
	}
	
	public String getName() {
		return this.name;
	}
	
	public Long getLastEventDate() {
		return this.lastEventDate;
	}
	
	public String getEntityListId() {
		return this.entityListId;
	}
	
	public String getEntityListMemberId() {
		return this.entityListMemberId;
	}
	
	public Set<String> getPersonIds() {
		if(this.personIds == null) {
			this.personIds = new HashSet<String>();
		}
		return this.personIds;
	}
	
	public boolean isSinglePerson() {
		return this.isSinglePerson;
	}
	
	@Override
	public int compareTo(StreamGroupDTO that) {
		// An entry without a member id is placed before the other one; the check on this entry
		// runs first.
		if (this.getEntityListMemberId() == null) {
			return -1;
		}
		if (that.getEntityListMemberId() == null) {
			return 1;
		}
		// A null date becomes Long.MIN_VALUE and the result is negated, so newer dates sort first
		// and undated members last: 300 against 100 gives -1, putting 300 ahead.
		Long ourValue = this.getLastEventDate() == null ?
				Long.MIN_VALUE : this.getLastEventDate();
		Long theirValue = that.getLastEventDate() == null ?
				Long.MIN_VALUE : that.getLastEventDate();
		return Long.valueOf(ourValue).compareTo(theirValue) * -1; 
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}

		if (obj == this) {
			return true;
		}

		if (!(obj instanceof  StreamGroupDTO)) {
			return false;
		}

		StreamGroupDTO other = (StreamGroupDTO) obj;

		// When at least one member id is null, the objects are unequal if exactly one is null; if
		// both are null the list ids decide, which needs other.entityListId to be non-null.
		if (other.entityListMemberId == null || this.getEntityListMemberId() == null) {
			boolean otherIsNull = other.entityListMemberId == null;
			boolean thisIsNull = this.entityListMemberId == null;
			boolean exactlyOneIsNull = otherIsNull ^ thisIsNull;
			if (exactlyOneIsNull) {
				return false;
			}
			return other.entityListId.equals(this.getEntityListId());
		}
		return this.getEntityListMemberId().equals(other.getEntityListMemberId());
	}
	
	@Override
	public int hashCode() {
		// Uses the same precedence as equals, hashing the member id, then the list id, then the
		// name, else 0; two list-level groups with equal list ids therefore hash alike.
		if (this.getEntityListMemberId() != null) {
			return this.getEntityListMemberId().hashCode();
		}
		if (this.getEntityListId() != null) {
			return this.getEntityListId().hashCode();
		}
		if (this.getName() != null) {
			return this.getName().hashCode();
		}
		return 0;
	}
	
	public String getSrcImage () {
		return this.srcImage;
	}
	
	public Long getOldestEventTime() {
		return this.oldestEventTime;
	}	

	public String getCompanyContactId() {
		return this.companyContactId;
	}	
}
