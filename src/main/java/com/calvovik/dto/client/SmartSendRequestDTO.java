/*
 * Bundles the optional per-feature info for a send with a data source id, an external event id and
 * its type, and a force flag.
 */
package com.calvovik.dto.client;

public class SmartSendRequestDTO {

    private ReadReceiptInfoDTO readReceiptInfo;

    private UnansweredFollowupInfoDTO unansweredFollowupInfo;

    private LogEmailInfoDTO logEmailInfo;

    private EACEmailInfoDTO eacEmailInfo;

    private String dataSourceId;

    private String externalEventUniqueId;

    private String externalEventIdType;

    private boolean forceProcessing;

}
