/*
 * Typed reference: a type string paired with an id string.
 */
package com.calvovik.dto.client.tracking.common;

public class URN {

    public URN() {

    }

    public String type;
    public String id;

}
