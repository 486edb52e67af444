/*
 * Extracts a value of type V from one entity list member.
 */
package com.calvovik.dto.client;

public interface ValueGetter<V> {
    V getValue(EntityListMemberDTO entityListMemberDTO);
}
