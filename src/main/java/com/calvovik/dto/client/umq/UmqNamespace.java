/*
 * Channel namespaces, each with a short prefix string, e.g. USER uses "usr".
 */
package com.calvovik.dto.client.umq;

public enum UmqNamespace {
    USER("usr"),
    ORGANIZATION("org"),
    LIST("lst"),
    ITEM("item");

    private final String prefix;

    UmqNamespace(String prefix) {
        this.prefix = prefix;
    }

}
