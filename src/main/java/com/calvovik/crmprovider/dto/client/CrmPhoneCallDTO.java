package com.calvovik.crmprovider.dto.client;

/**
 * A phone call to log to the CRM.
 */
public class CrmPhoneCallDTO extends CrmDataDTO {
}
