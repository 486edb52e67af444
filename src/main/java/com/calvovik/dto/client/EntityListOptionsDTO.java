/*
 * Switches that select which parts of entity lists a load should include, plus optional list and
 * organization id filters and a modified-since time.
 */
package com.calvovik.dto.client;

import java.util.List;
import java.util.Set;

public class EntityListOptionsDTO {
    /**
     * Every include flag starts false, the id filters start null and modifiedSince starts at 0;
     * includeMembersCached and includeLinkedItemValues start true. The false, null and 0
     * assignments repeat Java's field defaults, so only the two true ones change the starting
     * state.
     */
    public EntityListOptionsDTO() {
    	this.includeLastEventDate = false;
    	this.includeMetricFields = false;
    	this.listIds = null;
    	this.orgIds = null;
    	this.includeJustNames = false;
    	this.includeJustFields = false;
    	this.modifiedSince = 0;
    	this.includeAssetViews = false;
    	this.includeOrgAdminInfo = false;
    	this.includeOrgName = false;
    	this.includeSharingInfo = false;
    	this.includeCompanies = false;
    	this.includeCollaborators = false;
    	this.includePersons = false;
    	this.excludeMembers = false;
    	this.includeMembersCached = true;
    	this.includeLinkedItemValues = true;
	}
	private boolean includeCompanies;
	private boolean includeLastEventDate;
	private boolean includeMetricFields;
	private List<String> listIds;
    private Set<String> orgIds;
	private boolean includeJustNames;
	private boolean includeJustFields;
	private long modifiedSince;
	private boolean includeAssetViews;
	private boolean includeOrgAdminInfo;
	private boolean includeOrgName;
	private boolean includeSharingInfo;
	private boolean includeCollaborators;
	private boolean includePersons;
	private boolean excludeMembers;
	private boolean includeMembersCached;
	private boolean includeLinkedItemValues;
	/**
	 * Lists only some options; orgIds, includeJustFields, includeCompanies, includeCollaborators,
	 * includePersons, excludeMembers and the two true-by-default flags are left out.
	 */
	@Override
	public String toString() {
		return "EntityListOptionsDTO [includeLastEventDate=" + includeLastEventDate
				+ ", includeMetricFields=" + includeMetricFields
				+ ", listIds=" + listIds
				+ ", includeJustNames=" + includeJustNames
				+ ", modifiedSince=" + modifiedSince
				+ ", includeAssetViews=" + includeAssetViews
				+ ", includeOrgAdminInfo=" + includeOrgAdminInfo
				+ ", includeOrgName=" + includeOrgName
				+ ", includeSharingInfo=" + includeSharingInfo + "]";
	}

}
