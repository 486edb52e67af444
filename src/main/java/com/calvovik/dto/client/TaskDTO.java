/*
 * A task exchanged with the server, which can also travel as a user message payload and a UMQ
 * value. It refers to people by id in personIds and to a profile by assignedProfileId, with
 * free-form string properties in a map.
 */
package com.calvovik.dto.client;

import com.calvovik.dto.client.umq.UmqValue;
import com.calvovik.dto.client.umq.UserMessagePayload;

import java.util.Date;
import java.util.Map;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

/**
 * A task or follow-up: its type ("fup", "todo"), message, due date, the people it is about, the
 * profile it is assigned to, the list entry it belongs to, and extra string properties by key.
 */
@Getter
@Setter
public class TaskDTO extends AbstractDTO implements UserMessagePayload, UmqValue {

    public enum TaskStatus {
        OPEN,
    }

    private String taskType;
    private String message;
    private Date dateDue;
    private Set<String> personIds;
    private String assignedProfileId;
    private String listId;
    private String elmId;
    private Map<String, String> properties;

    /**
     * Returns null when there are no properties or none under the key.
     */
    public String getPropertyValue(String key) {
        // A key that maps to null also returns null, so that case cannot be told apart from a
        // missing key.
        return properties == null ? null : properties.get(key);
    }
}
