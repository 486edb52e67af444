/*
 * A task list shipped with its lookups: persons and users map ids to their views, so names can be
 * shown without further calls.
 */
package com.calvovik.dto.client;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * Tasks, with the people they are about and the users they are assigned to, both by id.
 */
@Getter
@Setter
public class TaskResultDTO {
    private List<TaskDTO> tasks;
    private Map<String, PersonDTO> persons;
    private Map<String, UserPickerViewDTO> users;
}
