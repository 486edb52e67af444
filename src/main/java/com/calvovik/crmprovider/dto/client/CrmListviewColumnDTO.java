/*
 * Read-only list view column description: field path, label, type, sort settings and visibility;
 * sortable and hidden are Boolean, so they may be null rather than false.
 */
package com.calvovik.crmprovider.dto.client;

import lombok.Getter;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@Getter
public class CrmListviewColumnDTO {
    private String fieldNameOrPath;
    private String sortDirection;
    private String sortIndex;
    private String label;
    private String selectListItem;
    private Boolean sortable;
    private String type;
    private String ascendingLabel;
    private String descendingLabel;
    private Boolean hidden;
}
