/*
 * Describes one keyed property change for a person, which may be a removal.
 */
package com.calvovik.dto.client;

public class PropertyChangeDTO {
    private String personId;
    private String key;
    private String value;
    private boolean isRemoval;

}
