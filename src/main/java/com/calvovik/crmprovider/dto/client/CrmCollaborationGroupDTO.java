/*
 * Collaboration group record adding an activity-group flag and a member count, which start as
 * false and 0.
 */
package com.calvovik.crmprovider.dto.client;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class CrmCollaborationGroupDTO extends CrmDataDTO {
    private boolean activityGroup;
    private int memberCount;
}
