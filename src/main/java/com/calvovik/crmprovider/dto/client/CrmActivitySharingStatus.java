/*
 * String constants for the three activity sharing scopes; each value is spelled the same as its
 * constant name.
 */
package com.calvovik.crmprovider.dto.client;

public class CrmActivitySharingStatus {
    public static final String EVERYONE = "EVERYONE";
    public static final String ONLY_ME = "ONLY_ME";
    public static final String MY_GROUPS = "MY_GROUPS";
}
