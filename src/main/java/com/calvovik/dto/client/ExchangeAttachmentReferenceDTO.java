package com.calvovik.dto.client;

public class ExchangeAttachmentReferenceDTO {
    /**
     * The contentId value is used to match inline content in the body.
     */
    private String attachmentId; // only filled in for EWS attachment
    private String contentId;
    private String contentType;
    private String filename;
    private long contentSize;
    private boolean inline;
}
