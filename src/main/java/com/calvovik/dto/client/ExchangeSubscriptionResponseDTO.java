/*
 * Subscription result: success flag, failure reason, watermark and subscription id.
 */
package com.calvovik.dto.client;

public class ExchangeSubscriptionResponseDTO {

    private boolean succeeded;
    private String failureReason;

    private String watermark;
    private String subscriptionID;
}
