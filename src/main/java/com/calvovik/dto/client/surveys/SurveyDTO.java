/*
 * A survey for one target user: its config id, data elements, questions, completion count and
 * completion time as a long.
 */
package com.calvovik.dto.client.surveys;

import com.calvovik.dto.client.AbstractDTO;

import java.util.ArrayList;

public class SurveyDTO extends AbstractDTO {
    private String configId;
    private ArrayList<DataElementDTO> dataElements;
    private int numComplete;
    private ArrayList<QuestionDTO> questions;
    private String targetUser;
    private long timeCompleted;
}
