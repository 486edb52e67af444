/*
 * Read-only holder for one social profile. Nothing in the class sets its four fields, so they hold
 * only what a reflection-based reader such as Gson writes, and null otherwise.
 */
package com.calvovik.android.data.network.dto;

/**
 * A social network profile of a contact: the network (id and display name), the user name on
 * it and the profile's address.
 */
public class SocialProfileDTO {
    private String typeId;
    private String typeName;
    private String username;
    private String url;

    public String getTypeId() {
        return typeId;
    }

    public String getTypeName() {
        return typeName;
    }

    public String getUsername() {
        return username;
    }

    public String getUrl() {
        return url;
    }
}
