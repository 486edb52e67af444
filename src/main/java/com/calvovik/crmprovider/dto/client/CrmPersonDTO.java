/*
 * Person record that adds name parts, contact details and the linked account, held both by id and
 * by name so it can be shown without another lookup.
 */
package com.calvovik.crmprovider.dto.client;

import lombok.Getter;
import lombok.Setter;

/**
 * A person record (lead, contact or user).
 */
@Getter
@Setter
public class CrmPersonDTO extends CrmDataDTO {
    private String firstName;
    private String lastName;
    private String email;
    private String phone;
    private String title;
    private String company;
    private String accountId;
    private String accountName;
}
