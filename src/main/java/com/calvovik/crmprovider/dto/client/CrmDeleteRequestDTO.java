/*
 * Delete request naming a type and record ids; type starts as null and the ids as an empty list.
 */
package com.calvovik.crmprovider.dto.client;

import lombok.NoArgsConstructor;

import java.util.Collection;
import java.util.Collections;

@NoArgsConstructor
public class CrmDeleteRequestDTO {
    private String type = null;
    private Collection<String> recordIds = Collections.emptyList();
}
