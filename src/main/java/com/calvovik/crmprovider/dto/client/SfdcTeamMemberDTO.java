/*
 * Links a CRM user to an account id, with a role name and a start date held as a long.
 */
package com.calvovik.crmprovider.dto.client;

import com.calvovik.dto.client.AbstractDTO;

public class SfdcTeamMemberDTO extends AbstractDTO {
	private CrmUserDTO user;
	private String accountId;
	private String roleName;
	private long startDate;
}
