/*
 * Carries one batch of a user's message queue: DTOs added, DTOs removed, an optional update period
 * and version, and a ValueType tag naming what the batch holds.
 */
package com.calvovik.dto.client;

import com.calvovik.dto.client.interfaces.IDataTransferObject;

import java.util.ArrayList;
import java.util.List;

public class UserMessageQueueDTO extends AbstractDTO
{
    private static final long serialVersionUID = 748741900366177808L;

    /**
     * Both lists start empty rather than null, so callers can add to them without a null check
     * unless a list is reassigned.
     */
    private List<IDataTransferObject> dtos = new ArrayList<>();

    private List<IDataTransferObject> dtoRemoved = new ArrayList<>();
    /**
     * Stays null until set; toString then prints the word null for it.
     */
    private Integer updatePeriod = null;
    private Long version = null;
    private ValueType type;

    /**
     * Lists every field except serialVersionUID, and shows each list through its own toString.
     */
    @Override
    public String toString()
    {
        return "UserMessageQueueDTO{" +
                "dtos=" + dtos +
                ", dtoRemoved=" + dtoRemoved +
                ", updatePeriod=" + updatePeriod +
                ", version=" + version +
                ", type=" + type +
                '}';
    }

    public enum ValueType
    {
        DATASOURCE_ID,
        USERNOTIFICATION_ID,
        EVENTSTUB,
        PERSON_METRICS,
        EVENTDELETIONSTUB,
        PROGRESS_BAR,
        TASK,
        FIELD_VALUE_CHANGED,
        ELMCHANGE,
        ORGANIZATION,
        USERNOTIFICATION_COUNT,
        CONTACTS,
        UPDATE_UNDELIVERED_EMAIL,
        ELMAS_CHANGED,
        FIELD_CHANGED,
        CONTENT_SHARING_CHANGED,
        ORGANIZATION_CHANGE,
        LIST_CHANGE,
        NEW_FEED_ITEM,
        DEMO_CHANGE,
        NEW_MEETING
    }

}
