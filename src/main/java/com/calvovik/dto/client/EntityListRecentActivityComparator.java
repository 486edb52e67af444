/*
 * Orders list members oldest activity first. Null members come first, and a member without a last
 * event date counts as Long.MIN_VALUE, so it precedes every dated member.
 */
package com.calvovik.dto.client;

import com.calvovik.dto.client.utils.LangUtil;

import java.util.Comparator;

public class EntityListRecentActivityComparator implements Comparator<EntityListMemberDTO> {
    @Override
    public int compare(EntityListMemberDTO m1, EntityListMemberDTO m2) {
        if (m1 == m2) return 0;
        if (m1 == null) return -1;
        if (m2 == null) return 1;

        Long d1 = LangUtil.coalesce(m1.getLastEventDate(), Long.MIN_VALUE);
        Long d2 = LangUtil.coalesce(m2.getLastEventDate(), Long.MIN_VALUE);
        return d1.compareTo(d2);
    }
}
