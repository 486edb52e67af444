/*
 * Maps each CrmUserPermission to a Boolean flag; null until assigned.
 */
package com.calvovik.crmprovider.dto.client;

import java.util.Map;

public class CrmUserPermissionsDTO {
    private Map<CrmUserPermission, Boolean> permissions;
}
