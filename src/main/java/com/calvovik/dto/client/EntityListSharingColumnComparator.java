/*
 * Orders members by the text of their auto-share labels, null members first; case-sensitive
 * comparison yields "Needs Attention", "Needs Attention Too", "Off", then "On".
 */
package com.calvovik.dto.client;

import java.util.Comparator;

public class EntityListSharingColumnComparator implements Comparator<EntityListMemberDTO> {
    @Override
    public int compare(EntityListMemberDTO m1, EntityListMemberDTO m2) {
        if (m1 == m2) return 0;
        if (m1 == null) return -1;
        if (m2 == null) return 1;

        String s1 = m1.getAutoShareString();
        String s2 = m2.getAutoShareString();
        return s1.compareTo(s2);
    }
}
