/*
 * Holds a survey data element: company, list, member, person and resource ids, response strings
 * and a type label.
 */
package com.calvovik.dto.client.surveys;

import com.calvovik.dto.client.AbstractDTO;

import java.util.List;

public class DataElementDTO extends AbstractDTO {
    private String companyId;
    private String listId;
    private String memberId;
    private String personId;
    private String resourceId;
    private List<String> responses;
    private String type;
}
