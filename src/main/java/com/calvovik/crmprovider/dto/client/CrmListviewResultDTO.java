/*
 * Holds one list view's result: identity, a done flag, column definitions, records made of
 * field/value pairs, and HTTP status with error details.
 */
package com.calvovik.crmprovider.dto.client;

import java.util.List;

public class CrmListviewResultDTO {
    private String id;
    private String developerName;
    private String label;
    private Boolean done;
    private List<CrmListviewRecordDTO> records;
    private List<CrmListviewColumnDTO> columns;
    private int statusCode;
    private String errorCode;
    private String errorMessage;

    /**
     * Both nested classes are non-static, so each instance needs an enclosing result instance.
     */
    public class CrmListviewRecordDTO {
        private List<CrmListviewColumnValueDTO> columns;
    }

    public class CrmListviewColumnValueDTO {
        private String fieldNameOrPath;
        private String value;
    }

}
