package com.calvovik.dto.client;

import com.calvovik.dto.client.umq.UserMessagePayload;

import java.util.List;

/**
 * Proposes a merge of the listed persons, with a merge count starting at 0, and can be sent as a
 * user message payload.
 */
public class SimpleMergeSuggestionDTO extends AbstractDTO implements UserMessagePayload {

    private static final long serialVersionUID = 4221200115329605714L;

    private List<PersonDTO> persons;

    private int merges = 0;

}
