/*
 * Serializable pair of a type and an id. The no-argument constructor leaves both fields null.
 */
package com.calvovik.android.data.network.dto;

import java.io.Serializable;

public class URN2 implements Serializable {

    public String type;
    public String id;

    public URN2() {

    }

    public URN2(String type, String id) {
        this.type = type;
        this.id = id;
    }
}
