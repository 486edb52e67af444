/*
 * Records one person's change: id, name, whether the person is new, and a property change string.
 */
package com.calvovik.dto.client;

public class SharingAttentionPersonChangeDTO {
    private static final long serialVersionUID = -2496363891828695539L;
    private String personId;
    private String name;
    private boolean isNewPerson;
    private String propertyChange;
}
