/*
 * A named team that can be shared within an organization and sent as a user message payload. Teams
 * sort by name, case-sensitively, with unnamed teams after named ones and two unnamed teams tied.
 */
package com.calvovik.dto.client;

import com.calvovik.dto.client.umq.UserMessagePayload;

public class TeamDTO extends AbstractOrganizationSharableDTO implements Comparable<TeamDTO>, UserMessagePayload {
	
	private String name;

	public String getName() {
		return this.name;
	}

	@Override
	public int compareTo(TeamDTO that) {
		if (this.getName() == null) {
			return that.getName() == null ? 0 : 1;
		}
		if (that.getName() == null) {
			return -1;
		}
		return this.getName().compareTo(that.getName());
	}
}
