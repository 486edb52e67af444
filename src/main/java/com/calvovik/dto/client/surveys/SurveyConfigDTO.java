/*
 * Survey configuration: data elements, questions, targets, an element type and filter name, a
 * nullable element count and a random flag.
 */
package com.calvovik.dto.client.surveys;

import com.calvovik.dto.client.AbstractDTO;

import java.util.List;

public class SurveyConfigDTO extends AbstractDTO {
    private List<DataElementDTO> dataElements;
    private String elementType;
    private String filterName;
    private Integer numElements;
    private List<QuestionDTO> questions;
    private boolean random;
    private List<String> targets;
}
