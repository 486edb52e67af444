/*
 * Describes one opportunity line item: product name, prices, discount and quantity; discount alone
 * is a float, the rest doubles.
 */
package com.calvovik.crmprovider.dto.client;

import com.calvovik.dto.client.AbstractDTO;

public class CrmOpportunityLineItemDTO extends AbstractDTO {
    private String opportunityId;
    private String productName;
    private double listPrice;
    private double totalPrice;
    private double unitPrice;
    private float discount;
    private double quantity;

}
