package com.calvovik.crmprovider.dto.client;

/**
 * DTO holding the result of an upload.
 */
public class CrmUploadResponseDTO {
    private String id;
    /**
     * success starts false, so a response missing the flag reads as a failure.
     */
    private boolean success = false;
    private String error;


}
