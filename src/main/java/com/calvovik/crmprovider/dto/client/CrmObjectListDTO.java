/*
 * Maps object ids to display strings, with an error code, a message and a nullable Integer HTTP
 * response code.
 */
package com.calvovik.crmprovider.dto.client;

import java.util.Map;

public class CrmObjectListDTO {
    private Map<String,String> displayStringsByObjectIds;
    private String errorCode;
    private String errorMessage;
    private Integer httpResponseCode;

    public Map<String, String> getDisplayStringsByObjectIds() {
        return displayStringsByObjectIds;
    }
}
