/*
 * Describes a user's rights on an object type: create, update, read, search and delete flags,
 * field-name sets, and per-operation sets of CrmNoAccessReason.
 */
package com.calvovik.crmprovider.dto.client;

import lombok.Getter;

import java.util.Set;

public class CrmPermissionsDTO {
    private boolean createable;
    private boolean updateable;
    /**
     * Lombok names this boolean getter isAllowActivities.
     */
    @Getter
    private boolean allowActivities;
    private boolean searchable;
    private boolean deletable;
    private boolean readable;
    /**
     * Lombok generates getCreatableFields, which returns the stored set itself, possibly null.
     */
    @Getter
    private Set<String> creatableFields;
    private Set<String> filterableFields;
    private Set<String> readableFields;
    @Getter
    private Set<CrmNoAccessReason> createDisallowedReasons;
    private Set<CrmNoAccessReason> updateDisallowedReasons;
    private Set<CrmNoAccessReason> readDisallowedReasons;

    public boolean isCreateable() {
        return createable;
    }

    public boolean isReadable() {
        return readable;
    }

    public boolean isUpdateable() {
        return updateable;
    }
}
