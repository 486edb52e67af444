/*
 * A merge-field key mapped to an object and field, with a fallback value.
 */
package com.calvovik.dto.client;

public class MergeFieldDTO {
    private String key;
    private String object;
    private String field;
    private String defaultFieldValue;
}
