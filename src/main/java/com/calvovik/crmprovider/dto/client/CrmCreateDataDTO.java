/*
 * Create payload with a record type id and field values keyed by field name; it has setters but no
 * getters.
 */
package com.calvovik.crmprovider.dto.client;

import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.Map;

@NoArgsConstructor
@Setter
public class CrmCreateDataDTO {
    private String recordTypeId;
    private Map<String, CrmFieldValueDTO> allFieldValuesByName;
}
