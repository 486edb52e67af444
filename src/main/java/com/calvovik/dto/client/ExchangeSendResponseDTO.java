/*
 * Outcome of an Exchange send: a success flag plus a failure reason.
 */
package com.calvovik.dto.client;

public class ExchangeSendResponseDTO {
    private boolean succeeded;
    private String failureReason;
}
