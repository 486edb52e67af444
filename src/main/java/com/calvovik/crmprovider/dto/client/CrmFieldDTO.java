/*
 * Read-only field description giving its type, label, id and whether it can be filtered.
 */
package com.calvovik.crmprovider.dto.client;

import lombok.Getter;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@Getter
public class CrmFieldDTO {
    private String type;
    private boolean isFilterable;
    private String label;
    private String id;
}
