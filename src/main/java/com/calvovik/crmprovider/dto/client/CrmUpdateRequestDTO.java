/*
 * Names an update type and the tasks to apply.
 */
package com.calvovik.crmprovider.dto.client;

import java.util.Collection;
import java.util.Collections;

/**
 * DTO indicating which updates are necessary.
 */
public class CrmUpdateRequestDTO {

    private String type = null;



    /**
     * Defaults to an immutable empty list, so adding to it fails until setTasks supplies another.
     */
    private Collection<CrmTaskDTO> tasks = Collections.emptyList();

    public void setType(String type) {
        this.type = type;
    }

    public void setTasks(Collection<CrmTaskDTO> tasks) {
        this.tasks = tasks;
    }
}
