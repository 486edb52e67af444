/*
 * Common base of the CRM record DTOs; the event, email, opportunity, person and task records
 * extend it and add their own fields. Every subclass shares these fields, so changing one changes
 * all of them.
 */
package com.calvovik.crmprovider.dto.client;

import com.calvovik.dto.client.AbstractDTO;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A CRM record: its id, name and type (dataType, the CRM object type such as "Contact"), with
 * the common record fields. Dates are epoch milliseconds and may be null. Equal by id (see
 * AbstractDTO).
 */
@Getter
@Setter
@NoArgsConstructor
public class CrmDataDTO extends AbstractDTO {
    private String name;
    private String dataType;
    private String recordId;
    private String recordTypeId;
    private String recordUrl;
    private String pageLayoutId;
    private String imageUrl;
    private String currencyIsoCode;
    /**
     * Boxed Long rather than long, so that a missing date reads as null instead of 0.
     */
    private Long createdDate;
    private Long lastModifiedDate;
}
