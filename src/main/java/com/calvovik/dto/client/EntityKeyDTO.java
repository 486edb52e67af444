package com.calvovik.dto.client;

/**
 * A composite key consisting of an entity type and an ID value.
 */
public class EntityKeyDTO extends AbstractDTO {
    /**
     * Both parts of the composite key; either may be null.
     */
    String type;
    String value;

}
