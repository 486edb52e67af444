/*
 * Adds first name, last name and email for a CRM user.
 */
package com.calvovik.crmprovider.dto.client;

import com.calvovik.dto.client.AbstractDTO;

public class CrmUserDTO extends AbstractDTO {
    private String firstName;
    private String lastName;
    private String email;

}
