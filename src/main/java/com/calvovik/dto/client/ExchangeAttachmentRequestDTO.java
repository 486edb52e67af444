/*
 * Asks for one attachment of one message, plus inherited credentials and URL.
 */
package com.calvovik.dto.client;

public class ExchangeAttachmentRequestDTO extends ExchangeRequestBaseDTO {

    private String messageId;
    private String attachmentId;
}
