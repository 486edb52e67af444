/*
 * Read-only list view description: its columns, object type, query, id, status code, ordering
 * entries and error fields.
 */
package com.calvovik.crmprovider.dto.client;

import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.List;

@NoArgsConstructor
@Getter
public class CrmListviewDescribeDTO {
    private List<CrmListviewColumnDTO> columns;
    private String sobjectType;
    private String query;
    private String id;
    private int statusCode;
    private List<CrmListViewOrderByDTO> orderBy;
    private String errorMessage;
    private String errorCode;

    /**
     * One ordering entry with a field path, sort direction and nulls position; as a non-static
     * inner class, each instance is tied to an enclosing CrmListviewDescribeDTO.
     */
    @NoArgsConstructor
    @Getter
    public class CrmListViewOrderByDTO {
        private String fieldNameOrPath;
        private String sortDirection;
        private String nullsPosition;
    }
}
