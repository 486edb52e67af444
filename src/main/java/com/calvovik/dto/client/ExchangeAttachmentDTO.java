/*
 * Holds one attachment's names and its full content as raw bytes.
 */
package com.calvovik.dto.client;

public class ExchangeAttachmentDTO {

    private String name;
    private String displayName;
    private byte[] contentByteArray;
}
