package com.calvovik.dto.client;

/**
 * Contains the error message and error code.
 */
public class ApiErrorDTO {
    /**
     * The field and getter spell "Messsage" with three s's, so keep the spelling consistent with
     * them.
     */
    private String errorMesssage;
    private String errorCode;

    public ApiErrorDTO() {
    }

    public String getErrorMesssage() {
        return errorMesssage;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
