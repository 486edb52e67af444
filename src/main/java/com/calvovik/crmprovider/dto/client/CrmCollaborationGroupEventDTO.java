/*
 * Holds one group's entry in an event's sharing result: the group id and a flag telling whether
 * the event is shared with that group.
 */
package com.calvovik.crmprovider.dto.client;

import lombok.Getter;
import lombok.Setter;

/**
 * Whether an event is shared to one collaboration group.
 */
@Getter
@Setter
public class CrmCollaborationGroupEventDTO {
    private String groupId;
    private boolean eventSharedToGroup;
}
