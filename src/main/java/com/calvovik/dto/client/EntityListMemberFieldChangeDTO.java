/*
 * One change to one field of one list member, recording the new and old values, the creation time
 * and extra event properties. Identity rests on listId, memberId, fieldId and value alone.
 * oldValue, timeCreated and eventProps take no part in equals or hashCode. Two changes that set
 * the same field of the same member to the same value are therefore equal, and a hash set keeps
 * only one of them.
 */
package com.calvovik.dto.client;

import java.util.HashMap;
import java.util.Map;

public class EntityListMemberFieldChangeDTO {
    public String listId;
    public String memberId;
    public String fieldId;
    public String value;
    public String oldValue;
    public Long timeCreated;
    /**
     * Starts as an empty map, so it is not null at construction.
     */
    public Map<String, String> eventProps = new HashMap<String, String>();

    /**
     * 31-multiplier hash over the same four fields that equals compares, with null counting as 0,
     * so equal objects get equal hashes.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((fieldId == null) ? 0 : fieldId.hashCode());
        result = prime * result + ((listId == null) ? 0 : listId.hashCode());
        result = prime * result + ((memberId == null) ? 0 : memberId.hashCode());
        result = prime * result + ((value == null) ? 0 : value.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        EntityListMemberFieldChangeDTO other = (EntityListMemberFieldChangeDTO) obj;
        if (fieldId == null) {
            if (other.fieldId != null)
                return false;
        } else if (!fieldId.equals(other.fieldId))
            return false;
        if (listId == null) {
            if (other.listId != null)
                return false;
        } else if (!listId.equals(other.listId))
            return false;
        if (memberId == null) {
            if (other.memberId != null)
                return false;
        } else if (!memberId.equals(other.memberId))
            return false;
        if (value == null) {
            if (other.value != null)
                return false;
        } else if (!value.equals(other.value))
            return false;
        return true;
    }

    /**
     * timeCreated is left out of this text.
     */
    @Override
    public String toString() {
        return "EntityListMemberFieldChangeDTO{" +
                "listId='" + listId + '\'' +
                ", memberId='" + memberId + '\'' +
                ", fieldId='" + fieldId + '\'' +
                ", value='" + value + '\'' +
                ", oldValue='" + oldValue + '\'' +
                ", eventProps=" + eventProps +
                '}';
    }
}
