/*
 * Describes a user's and org's currency setup: default ISO codes, multi-currency flag, symbol,
 * ids, and HTTP code with error details.
 */
package com.calvovik.crmprovider.dto.client;

public class CrmUserCurrencyInfoDTO {
    private String orgId;
    private String orgName;
    private String orgDefaultCurrencyIsoCode;
    private String userDefaultCurrencyIsoCode;
    /**
     * Primitive, so it reads false when never set.
     */
    private boolean organizationMultiCurrency;
    private String currencySymbol;
    private String userId;
    private String errorCode;
    private String errorMessage;
    private int httpResponseCode;

    public String getCurrencySymbol() {
        return currencySymbol;
    }

    public boolean isOrganizationMultiCurrency() {
        return organizationMultiCurrency;
    }
}
