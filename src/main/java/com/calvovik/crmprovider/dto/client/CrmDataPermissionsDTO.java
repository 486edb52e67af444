/*
 * Read-only permissions snapshot that maps CRM types, as enum and as string, to permissions, with
 * the API version, feature flags and error fields.
 */
package com.calvovik.crmprovider.dto.client;

import com.fasterxml.jackson.annotation.JsonIgnore;
import lombok.Getter;

import java.util.Map;

@Getter
public class CrmDataPermissionsDTO {

    private Map<CrmDataTypeEnum, CrmPermissionsDTO> permissions;
    private Map<String, CrmPermissionsDTO> permissionsString;
    /**
     * Jackson serialization leaves out fields marked JsonIgnore, such as queryMap and the two
     * task-type flags.
     */
    @JsonIgnore
    private Map<String, String> queryMap;
    private String sfdcApiVersion;
    private int version;
    private boolean readReceiptEnabled;
    @JsonIgnore
    private boolean taskTypeContainsCall;
    @JsonIgnore
    private boolean taskTypeContainsEmail;
    private boolean eventHasCustomRequiredFields;
    private boolean activityIQEnabled;
    private Integer httpResponseCode;
    private String errorMessage;
    private String errorCode;
}
