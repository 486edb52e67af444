/*
 * Read-only list view reference holding its id and label.
 */
package com.calvovik.crmprovider.dto.client;

import lombok.Getter;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@Getter
public class CrmListviewDTO {
    private String id;
    private String label;
}
