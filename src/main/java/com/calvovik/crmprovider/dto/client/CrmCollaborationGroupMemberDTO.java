/*
 * Links a member id to a collaboration group, with a flag for whether activity is shared with it;
 * Lombok generates all accessors.
 */
package com.calvovik.crmprovider.dto.client;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class CrmCollaborationGroupMemberDTO extends CrmDataDTO {
    private String memberId;
    private CrmCollaborationGroupDTO collaborationGroup;
    private boolean activityShared;
}
