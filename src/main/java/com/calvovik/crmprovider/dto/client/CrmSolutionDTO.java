/*
 * Adds a solution name, readable through getSolutionName, to CrmDataDTO.
 */
package com.calvovik.crmprovider.dto.client;

public class CrmSolutionDTO extends CrmDataDTO {
    private String solutionName;

    public String getSolutionName() {
        return solutionName;
    }
}
