/*
 * Holds a type, its string form and a list of create options, which are filled through Lombok
 * setters.
 */
package com.calvovik.crmprovider.dto.client;

import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.Collections;
import java.util.List;

/**
 * Request counterpart of CrmCreateDataSelectionDTO, with setters.
 **/
@NoArgsConstructor
@Setter
public class CrmCreateRequestDTO {
    private CrmDataTypeEnum type;
    private String typeString;
    /**
     * Starts as an empty list rather than null.
     */
    private List<CrmCreateDataOptionDTO> createOptions = Collections.emptyList();
}
