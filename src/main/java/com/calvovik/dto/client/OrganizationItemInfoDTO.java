/*
 * Describes one item in an organization: its id, title, type, address book and list flags.
 */
package com.calvovik.dto.client;

public class OrganizationItemInfoDTO {
    private static final long serialVersionUID = -7197962544574712396L;
    private String itemId;
    private String itemTitle;
    private String itemType;
    private String addressBookId;
    private boolean list;
    private boolean userListRoleResponded;

}
