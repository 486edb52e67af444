/*
 * Deprecated holder for one Exchange subscription event: event type, subscription id, watermark,
 * timestamp, and affected item and parent folder ids, all null until set.
 */
package com.calvovik.dto.client;

import java.util.GregorianCalendar;

@Deprecated
public class ExchangeSubscriptionEventDTO {

    private ExchangeNotificationDTO.EventType eventType = null;
    private String subscriptionID = null;
    private String watermark = null;
    private GregorianCalendar timeStamp = null;
    private ExchangeNotificationDTO.IDHolder affectedItem = null;
    private ExchangeNotificationDTO.IDHolder parentFolder = null;
}
