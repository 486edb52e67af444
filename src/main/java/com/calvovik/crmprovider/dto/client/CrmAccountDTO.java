/*
 * Account record carried as CRM data and also usable wherever a UserMessagePayload is accepted,
 * with Lombok getters and no setters.
 */
package com.calvovik.crmprovider.dto.client;

import com.calvovik.dto.client.umq.UserMessagePayload;
import lombok.Getter;

import java.util.List;

@Getter
public class CrmAccountDTO extends CrmDataDTO implements UserMessagePayload {
    private String externalTenantId;
    private String industry;
    private List<SfdcTeamMemberDTO> sfdcTeamMembers;
    private String website;
}
