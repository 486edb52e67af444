/*
 * Query options for building a stream view: a time window, a default cap of 20 events per member,
 * an optional member id, a text query, and filters on events, collaborators, persons and sharing.
 * Events are included by default, while future events, person names and collaborator names are
 * off. The filter lists and the sharing options start null.
 */
package com.calvovik.dto.client;

import java.util.List;

public class StreamViewOptions {

	private Integer	maxEventPerMember = 20;

	private Long	startTime;
	private Long	endTime;

	private String entityListMemberId 	= null;
	private boolean includeFutureEvents = false;
	private boolean includeEvents 		= true;

	private boolean includePersonNames	= false;
	private boolean includeCollaboratorNames	= false;
	
	private String textQuery		= null;

	private List<String>						filteredEvents = null;
	private List<String>                        filteredCollaborators = null;
	private List<String>						filteredPersons = null;
	private List<String>						filteredSharing = null;
	private StreamViewSharingOptions			sharingOptions = null;
	/**
	 * The boxed Boolean gives a third state, null, besides true and false, and it starts null.
	 */
	private Boolean								shouldHaveAttachments = null;

	private String parentEventKey;

	public void setStartTime(Long start) {
		this.startTime = start;
	}

	/**
	 * Takes a boxed Integer, so callers may replace the default of 20 with null as well as with a
	 * number.
	 */
	public void setMaxEventPerMember(Integer perMember) {
		this.maxEventPerMember = perMember;
	}

	public void setFilteredEvents(List<String> filteredEvents) {
		this.filteredEvents = filteredEvents;
	}
	
	public void setFilteredCollaborators(List<String> filteredCollaborators) {
		this.filteredCollaborators = filteredCollaborators;
	}
	
	public void setFilteredPersons(List<String> filteredPersons) {
		this.filteredPersons = filteredPersons;
	}
	
	public void setIncludePersonNames(boolean includePersonNames) {
		this.includePersonNames = includePersonNames;
	}
}
