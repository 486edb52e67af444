/*
 * Holds profile permission flags in an immutable map, empty from the start.
 */
package com.calvovik.crmprovider.dto.client;

import com.google.common.collect.ImmutableMap;

import java.util.Collections;
import java.util.Map;

public class CrmProfilePermissionsDTO {
    private Map<ProfilePermission, Boolean> permissions;

    public CrmProfilePermissionsDTO() {
        setPermissions(Collections.<ProfilePermission, Boolean> emptyMap());
    }

    /**
     * Copies the map, so later changes by the caller don't show; a null map, key or value throws
     * NullPointerException.
     */
    public void setPermissions(Map<ProfilePermission, Boolean> permissionMap) {
        permissions = ImmutableMap.copyOf(permissionMap);
    }
}
