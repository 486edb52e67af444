/*
 * Summarises one list member for a snapshot view: its name, company, image, digest, newest event,
 * sort value and person ids. Ordering and equality follow the stream group rules. Entries without
 * a member id sort first, the rest sort by newest event first, and identity keys on the member id,
 * or on the list id when both sides lack one.
 */
package com.calvovik.dto.client;

import java.util.HashSet;
import java.util.Set;

public class StreamMemberSnapshotDTO implements Comparable<StreamMemberSnapshotDTO> {

    private String entityListId;
    private String entityListMemberId;
    private String name;

    private CompanyDTO company;
    private String srcImage;
    private MemberDigestDTO digest;
    private EventStubDTO newestEvent;
    private Long lastTimeStreamVisited;
    private boolean singlePerson;
    /**
     * Starts as an empty set, so it is non-null after construction.
     */
    private Set<String> personIds = new HashSet<String>();
    private boolean hasSortValue;

    private String sortValue;
    private String synopsis;
    
    
    private boolean starred;

    public EventStubDTO getNewestEvent() {
        return this.newestEvent;
    }

    public String getName() {
        return this.name;
    }

    public String getEntityListId() {
        return this.entityListId;
    }

    public String getEntityListMemberId() {
        return this.entityListMemberId;
    }

    @Override
    public int compareTo(StreamMemberSnapshotDTO that) {
        if (this.getEntityListMemberId() == null) {
            return -1;
        }
        if (that.getEntityListMemberId() == null) {
            return 1;
        }
        // assumes newestEvent is set on both
        Long ourValue = this.getNewestEvent().getTime();
        Long theirValue = that.getNewestEvent().getTime();
        // Negating the ascending comparison sorts by newest event time, descending: times 500 and
        // 200 give -1, so 500 sorts ahead.
        return Long.valueOf(ourValue).compareTo(theirValue) * -1;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        if (obj == this) {
            return true;
        }

        if (!(obj instanceof StreamMemberSnapshotDTO)) {
            return false;
        }

        StreamMemberSnapshotDTO other = (StreamMemberSnapshotDTO) obj;

        // If either member id is null, the objects are unequal when exactly one is null; when both
        // are null the list ids decide, and other.entityListId must be non-null.
        if (other.entityListMemberId == null || this.getEntityListMemberId() == null) {
            boolean otherIsNull = other.entityListMemberId == null;
            boolean thisIsNull = this.entityListMemberId == null;
            boolean exactlyOneIsNull = otherIsNull ^ thisIsNull;
            if (exactlyOneIsNull) {
                return false;
            }
            return other.entityListId.equals(this.getEntityListId());
        }
        return this.getEntityListMemberId().equals(other.getEntityListMemberId());
    }

    @Override
    public int hashCode() {
        // Hashes the member id, else the list id, else the name, else 0, which mirrors the keys
        // equals uses, so equal snapshots hash alike.
        if (this.getEntityListMemberId() != null) {
            return this.getEntityListMemberId().hashCode();
        }
        if (this.getEntityListId() != null) {
            return this.getEntityListId().hashCode();
        }
        if (this.getName() != null) {
            return this.getName().hashCode();
        }
        return 0;
    }

    
}
