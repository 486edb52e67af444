/*
 * Result of an attachment fetch; the defaults are success, no error message and an empty byte
 * array.
 */
package com.calvovik.dto.client;

public class ExchangeAttachmentResponseDTO {

    private boolean succeeded = true;
    private String errorMessage = null;
    private byte[] content = new byte[0];
}
