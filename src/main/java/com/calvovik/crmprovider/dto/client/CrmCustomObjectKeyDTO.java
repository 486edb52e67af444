/*
 * Setter-only holder for an object type id, ids keyed by reference type and a query, together with
 * HTTP code and error fields.
 */
package com.calvovik.crmprovider.dto.client;

import lombok.Setter;

import java.util.Map;

@Setter
public class CrmCustomObjectKeyDTO {

    /**
     * These values match the CrmDataType constants, except EMAIL_TYPE, which is lowercase and
     * differs from CrmDataType.EMAIL.
     */
    public static final String CONTACT_TYPE = "Contact";
    public static final String LEAD_TYPE = "Lead";
    public static final String ACCOUNT_TYPE = "Account";
    public static final String EMAIL_TYPE = "email";

    private String objectTypeId;
    private Map<String, String> idsByReferenceType;
    private String query;

    private Integer httpResponseCode;
    private String errorMessage;
    private String errorCode;
}
