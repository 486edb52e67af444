package com.calvovik.dto.client;

/**
 * Ordered by title, case-sensitive. Null titles sort before all others and tie with each other.
 */
public class EntityListTemplateStubDTO extends AbstractDTO implements Comparable<EntityListTemplateStubDTO> {
    @Override
    public int compareTo(EntityListTemplateStubDTO o) {
        if (title != null) {
            if (o.title == null) {
                return 1;
            }
            int x = title.compareTo(o.title);
            return x;
        }
        return o.title == null ? 0 : -1;
    }
    String title;
    String suggestedTitle;
}
