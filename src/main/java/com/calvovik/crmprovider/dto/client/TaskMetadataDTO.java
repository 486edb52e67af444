/*
 * Holds task settings: a version, a flag, default open, closed and priority values, and a list of
 * event-type picklist values, of which only three fields have getters.
 */
package com.calvovik.crmprovider.dto.client;

import java.util.List;

public class TaskMetadataDTO {
	private int version;
	private boolean manyWhoEnabled;
	private String defaultClosedStatus;
	private List<CrmPickListValueDTO> eventTypes;
	private String defaultOpenStatus;
	private String defaultPriority;

	public boolean isManyWhoEnabled() {
		return manyWhoEnabled;
	}

	public String getDefaultClosedStatus() {
		return defaultClosedStatus;
	}

	/**
	 * Returns null when the list was never assigned, since the field has no initializer.
	 */
	public List<CrmPickListValueDTO> getEventTypes() {
		return eventTypes;
	}
}
