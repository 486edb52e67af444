/*
 * Describes an attachment by file name, content type and size, without an id.
 */
package com.calvovik.dto.client;

public class AttachmentKeyDTO {
    private String filename;
    private String contentType;
    private long contentSize;
}
