/*
 * Returns the people related to a person change, a flag for whether they changed, and list
 * information.
 */
package com.calvovik.dto.client;

import java.util.List;
import java.util.Set;

public class PersonChangeResultDTO extends AbstractDTO {

    private Set<PersonDTO> relatedPersons;
    private boolean relatedPersonsChanged;
    private List<EntityListInfoDTO> listInfos;

    public Set<PersonDTO> getRelatedPersons() {
        return relatedPersons;
    }

}
