/*
 * A page of member snapshots for one list, with the full member id index, the position of the last
 * shown member, a flag for more snapshots (true by default) and the last stream visit time.
 */
package com.calvovik.dto.client;

import java.util.List;

public class StreamMemberSnapshotsViewDTO extends AbstractDTO {

    private List<String> memberIdsIndex;
    private int indexToLastShownMember;
    private List<StreamMemberSnapshotDTO> snapshots;
    private boolean moreSnapshots = true;
    private Long lastTimeStreamVisited;
    private String entityListId ;
    private List<String> entityListMemberIds;
    
    
}
