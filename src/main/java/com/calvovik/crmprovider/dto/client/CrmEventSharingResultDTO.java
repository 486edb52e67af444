/*
 * Reply to an event sharing call. The other owners are split into two person lists by whether the
 * event is shared with them, and each group carries its own shared flag.
 */
package com.calvovik.crmprovider.dto.client;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * How an event is shared: its status, the other owners who share or keep it private, the groups,
 * and the HTTP code and error of the call.
 */
@Getter
@Setter
public class CrmEventSharingResultDTO {
    private String eventId;
    private String currentStatus;
    private List<CrmPersonDTO> otherOwnersShared;
    private List<CrmPersonDTO> otherOwnersPrivate;
    private List<CrmCollaborationGroupEventDTO> activityGroups;
    /**
     * This is a primitive int, so it reads 0 when no code was set.
     */
    private int httpResponseCode;
    private String errorMessage;
}
