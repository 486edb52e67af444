/*
 * Describes a batch change that applies the same property additions and deletions to a set of
 * people. Each set starts empty and is replaced wholesale by its setter.
 */
package com.calvovik.dto.client;

import java.util.HashSet;
import java.util.Set;

public class PersonChangeDTO extends AbstractDTO {

    private Set<String> personIds = new HashSet<>();
    private Set<PropertyDTO> propertiesToAdd = new HashSet<>();
    private Set<PropertyDTO> propertiesToDelete = new HashSet<>();

    public void setPersonIds(Set<String> personIds) {
        this.personIds = personIds;
    }

    public void setPropertiesToAdd(Set<PropertyDTO> propertiesToAdd) {
        this.propertiesToAdd = propertiesToAdd;
    }

    public void setPropertiesToDelete(Set<PropertyDTO> propertiesToDelete) {
        this.propertiesToDelete = propertiesToDelete;
    }

    @Override
    public String toString() {
        // Appends the superclass's toString after the closing brace, so inherited fields show in
        // the same line.
        return "PersonChangeDTO{" +
                "personIds=" + personIds +
                ", propertiesToAdd=" + propertiesToAdd +
                ", propertiesToDelete=" + propertiesToDelete +
                "} " + super.toString();
    }

}
