package com.calvovik.dto.client;

/**
 * Ordered by title, case-sensitive. A null title here ties with everything; a null title on o
 * throws.
 */
public class EntityListTemplateStubDTO extends AbstractDTO implements Comparable<EntityListTemplateStubDTO> {
    @Override
    public int compareTo(EntityListTemplateStubDTO o) {
        if (title != null) {
            int x = title.compareTo(o.title);
            return x;
        }
        return 0;
    }
    String title;
    String suggestedTitle;
}
