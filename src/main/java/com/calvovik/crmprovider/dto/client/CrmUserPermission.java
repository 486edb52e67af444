/*
 * Lists user permissions as constants; a private constant holds the text "Permissions".
 */
package com.calvovik.crmprovider.dto.client;

public enum CrmUserPermission {
    ModifyAllData,
    ViewAllData,
    CustomizeApplication,
    OpportunityIQUser,
    SalesforceIQInbox;

    private static final String FIELD_PREFIX = "Permissions";
}
