/*
 * Holds one survey question: its text, a type and its option strings.
 */
package com.calvovik.dto.client.surveys;

import com.calvovik.dto.client.AbstractDTO;

import java.util.List;

public class QuestionDTO extends AbstractDTO {
    private List<String> options;
    private String text;
    private String type;
}
