/*
 * Request to send one Exchange message, on top of the base request fields.
 */
package com.calvovik.dto.client;

public class ExchangeSendRequestDTO extends ExchangeRequestBaseDTO {
    private ExchangeMessageDTO message;
}
