/*
 * Request options for a snapshot view: a start time, a list filter and member filter, and a member
 * cap that defaults to 30.
 */
package com.calvovik.dto.client;

import java.util.List;

public class StreamMemberSnapshotsViewOptionsDTO {

    private Long startTime;
    private Integer maxMembers = DEFAULT_MAX_MEMBERS;
    private String entityListId = null;
    private List<String> entityListMemberIds = null;
    
    public static final int DEFAULT_MAX_MEMBERS = 30;
}
