/*
 * Read-only delete result with an HTTP code, an error message and per-record errors keyed by
 * string, starting as an empty map.
 */
package com.calvovik.crmprovider.dto.client;

import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.HashMap;
import java.util.Map;

@Getter
@NoArgsConstructor
public class CrmDeleteResponseDTO {
    private int httpResponseCode;
    private String errorMessage;
    private Map<String, String> recordErrors = new HashMap<>();
}
