/*
 * Request that pairs a type string with one create payload; it has no accessors, so both fields
 * are set through the two-argument constructor.
 */
package com.calvovik.crmprovider.dto.client;

import lombok.NoArgsConstructor;

@NoArgsConstructor
public class CrmCreateNewRequestDTO {
    private String typeString;
    private CrmCreateDataDTO createOption;

    public CrmCreateNewRequestDTO(String typeString, CrmCreateDataDTO createOption) {
        this.typeString = typeString;
        this.createOption = createOption;
    }
}
