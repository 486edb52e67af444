/*
 * Opportunity record that adds an amount, a stage and a close date; BigDecimal keeps the money
 * amount in exact decimals.
 */
package com.calvovik.crmprovider.dto.client;

import java.math.BigDecimal;

import lombok.Getter;
import lombok.Setter;

/**
 * An opportunity record; closeDate is epoch milliseconds, 0 when none.
 */
@Getter
@Setter
public class CrmOpportunityDTO extends CrmDataDTO {
    private BigDecimal amount;
    private long closeDate;
    private String stageName;
}
