/*
 * Per-user grid view layout for an item type and list: a relationship name column width and a map
 * of custom field widths. A default width of 150 and sharing shown by default are exposed as
 * constants.
 */
package com.calvovik.dto.client;

import java.util.Map;

public class GridViewMetadataDTO extends AbstractDTO {

    private static final long serialVersionUID = -1984231540598880327L;
    private String itemTypeKey;
    private String userKey;
    private Integer relationshipNameWidth;
    private Map<String, Integer> customFieldWidth;
    private String listKey;

    public static final int DEFAULT_FIELD_WIDTH = 150;
    public static final boolean DEFAULT_SHOW_SHARING = true;

}
