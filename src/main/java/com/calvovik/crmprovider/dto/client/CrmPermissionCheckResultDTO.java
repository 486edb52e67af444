/*
 * Holds a boolean permission check outcome with HTTP code and error details.
 */
package com.calvovik.crmprovider.dto.client;

public class CrmPermissionCheckResultDTO {
    private boolean result;
    private int httpResponseCode;
    private String errorCode;
    private String errorMessage;
}
