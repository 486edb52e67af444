/*
 * Lists related record type names with HTTP code and error details; the list starts empty.
 */
package com.calvovik.crmprovider.dto.client;

import java.util.LinkedList;
import java.util.List;

public class CrmRelatedRecordTypesDTO {
    private List<String> relatedRecordTypes = new LinkedList<>();
    private int httpResponseCode;
    private String errorCode;
    private String errorMessage;
}
