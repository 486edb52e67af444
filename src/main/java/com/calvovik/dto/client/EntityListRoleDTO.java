/*
 * A user's role on one list, spectator or contributor, with its last modification time.
 */
package com.calvovik.dto.client;

import java.util.Date;

public class EntityListRoleDTO {

    public static enum Role {
        SPECTATOR,
        CONTRIBUTOR;
    }

    private static final long serialVersionUID = -7197962544574712396L;

    private String userId;
    private String listId;
    private Role role;
    private Date modified;
}
