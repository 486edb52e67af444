/*
 * Adds an order number, a status and a start date held as text to CrmDataDTO.
 */
package com.calvovik.crmprovider.dto.client;

public class CrmOrderDTO extends CrmDataDTO {
    private String orderNumber;
    private String startDate;
    private String status;

    public String getOrderNumber() {
        return orderNumber;
    }
}
