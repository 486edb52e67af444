/*
 * Describes one picklist option: name, value, sort order, a default flag, and sets of values it is
 * valid for or defaults to true for.
 */
package com.calvovik.crmprovider.dto.client;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.calvovik.crmprovider.salesforce.ValidForBitSet;

import java.util.Set;

public class CrmPickListValueDTO {
    private String name;
    private String value;
    private int sortOrder;
    private boolean defaultValue;
    private Set<String> validFor;
    /**
     * Jackson skips this field when reading and writing, so JSON never carries the bit form.
     */
    @JsonIgnore
    private ValidForBitSet validForBits;
    private Set<String> defaultValueTrueFor;

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    public boolean isDefaultValue() {
        return defaultValue;
    }

    public Set<String> getValidFor() {
        return validFor;
    }

    public Set<String> getDefaultValueTrueFor() {
        return defaultValueTrueFor;
    }
}
