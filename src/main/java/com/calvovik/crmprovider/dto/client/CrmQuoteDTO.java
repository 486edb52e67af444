/*
 * Adds a linked account and opportunity to CrmDataDTO for a quote.
 */
package com.calvovik.crmprovider.dto.client;

public class CrmQuoteDTO extends CrmDataDTO {
    private CrmAccountDTO account;
    private CrmOpportunityDTO opportunity;
}
