/*
 * Read-only outcome of a create call: a count, HTTP code, error messages, per-record errors and
 * created objects, kept both as a map and as one createdData entry.
 */
package com.calvovik.crmprovider.dto.client;

import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

@Getter
@NoArgsConstructor
public class CrmCreateResponseDTO {
    private CrmDataTypeEnum type;
    private String typeString;
    private int recordsCreated;
    /**
     * The error and created-object containers start empty, not null.
     */
    private List<String> errorMessages = new LinkedList<>();
    private Map<String, String> recordErrors = new HashMap<>();
    private Map<String, CrmDataDTO> createdObjects = new HashMap<>();
    private int httpResponseCode;
    private CrmDataDTO createdData;
}
