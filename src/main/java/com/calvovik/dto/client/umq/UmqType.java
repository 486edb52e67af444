/*
 * Maps each UMQ payload type to the DTO class its value is decoded into, and keeps a reverse map
 * from class to type. UmqDeserializer reads a payload's type name with valueOf and then decodes
 * the value with getValueClass, so each constant name is the JSON type string, e.g. "LIST_CHANGE"
 * decodes to ListChangeDTO. Every bound class must implement UmqValue, which the constructor's
 * bound enforces at compile time, and no class may back two constants.
 */
package com.calvovik.dto.client.umq;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.calvovik.dto.client.ContentSharingSettingsChangeDTO;
import com.calvovik.dto.client.DataSourceDTO;
import com.calvovik.dto.client.DataSourceStubDTO;
import com.calvovik.dto.client.DemoRecordDTO;
import com.calvovik.dto.client.ELMChangeDTO;
import com.calvovik.dto.client.ELMFieldChangeAnnouncementDTO;
import com.calvovik.dto.client.EntityListMemberAutoShareDTO;
import com.calvovik.dto.client.EventDeletionStubDTO;
import com.calvovik.dto.client.EventStubDTO;
import com.calvovik.dto.client.FieldChangeDTO;
import com.calvovik.dto.client.ItemTypeChangeDTO;
import com.calvovik.dto.client.ListChangeDTO;
import com.calvovik.dto.client.ListExportStatusChange;
import com.calvovik.dto.client.MessageInfoDTO;
import com.calvovik.dto.client.MigrationProgressDTO;
import com.calvovik.dto.client.OrganizationChangeDTO;
import com.calvovik.dto.client.OrganizationDTO;
import com.calvovik.dto.client.PersonDTO;
import com.calvovik.dto.client.PersonMetricsStubDTO;
import com.calvovik.dto.client.TaskDTO;
import com.calvovik.dto.client.UMQProgressDTO;
import com.calvovik.dto.client.UserNotificationCountStubDTO;
import com.calvovik.dto.client.UserNotificationDTO;
import com.calvovik.dto.client.UserNotificationStubDTO;
import com.calvovik.dto.client.feed.FeedChangeDTO;
import com.calvovik.dto.client.meeting.MeetingMessageDTO;
import com.calvovik.dto.client.meeting.NewMeetingDTO;
import com.calvovik.dto.client.utils.PasswordAgeUpdateDTO;
import com.calvovik.dto.client.utils.PasswordLockoutDTO;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Define the correct DTO type for each value type
 */
public enum UmqType {
    /**
     * Constant names are matched exactly against incoming JSON, so renaming one changes which
     * payloads decode; each new constant needs its own class.
     */
    CONTENT_SHARING_SETTINGS_CHANGE(ContentSharingSettingsChangeDTO.class),
    DATA_SOURCE(DataSourceDTO.class),
    DATA_SOURCE_STUB(DataSourceStubDTO.class),
    DEMO_CHANGE(DemoRecordDTO.class),
    ELM_AUTO_SHARE(EntityListMemberAutoShareDTO.class),
    ELM_CHANGE(ELMChangeDTO.class),
    ELM_FIELD_CHANGE_ANNOUNCEMENT(ELMFieldChangeAnnouncementDTO.class),
    EVENT_DELETION_STUB(EventDeletionStubDTO.class),
    EVENT_STUB(EventStubDTO.class),
    FEED_CHANGE(FeedChangeDTO.class),
    FIELD_CHANGE(FieldChangeDTO.class),
    ITEM_TYPE_CHANGE(ItemTypeChangeDTO.class),
    LIST_CHANGE(ListChangeDTO.class),
    MEETING_MESSAGE(MeetingMessageDTO.class),
    MESSAGE_INFO(MessageInfoDTO.class),
    NEW_MEETING(NewMeetingDTO.class),
    ORGANIZATION(OrganizationDTO.class),
    ORGANIZATION_CHANGE(OrganizationChangeDTO.class),
    PERSON(PersonDTO.class),
    PERSON_METRICS_STUB(PersonMetricsStubDTO.class),
    TASK(TaskDTO.class),
    UMQ_PROGRESS(UMQProgressDTO.class),
    USER_NOTIFICATION(UserNotificationDTO.class),
    USER_NOTIFICATION_COUNT_STUB(UserNotificationCountStubDTO.class),
    USER_NOTIFICATION_STUB(UserNotificationStubDTO.class),
    LIST_EXPORT_STATUS_CHANGE(ListExportStatusChange.class),
    CHANGE_PASSWORD(PasswordAgeUpdateDTO.class),
    PASSSWORD_LOCKOUT(PasswordLockoutDTO.class),
    MIGRATION_PROGRESS (MigrationProgressDTO.class),
    ;

    private final Class<? extends UmqValue> valueClass;

    UmqType(Class<? extends UmqValue> valueClass) {
        this.valueClass = valueClass;
    }

    /**
     * Reverse lookup from value class to constant, filled by the static block below once all
     * constants exist.
     */
    private static final Map<Class<? extends UmqValue>, UmqType> valueClassToEnumMap;

    static {
        // Enum constants are constructed before this block runs, so values() already holds every
        // one of them here.
        Map<Class<? extends UmqValue>, UmqType> result = new HashMap<Class<? extends UmqValue>, UmqType>();
        for (UmqType item : UmqType.values()) {
            Class<? extends UmqValue> valueClass = item.getValueClass();
            // put returns the constant already stored for that class, so a non-null result means
            // two constants share a class.
            UmqType prev = result.put(valueClass, item);
            if (prev != null) {
                // Thrown during class initialization, so the first use of UmqType fails with an
                // initialization error instead of silently keeping one mapping; e.g. giving two
                // constants PersonDTO.class fails here.
                throw new IllegalStateException(String.format("UmqType cannot contain duplicate entries.  Found existing for %s, %s, %s", valueClass, prev, item));
            }
        }
        // Wrapped as unmodifiable so the lookup cannot change after initialization.
        valueClassToEnumMap = Collections.unmodifiableMap(result);
    }

    @JsonIgnore
    public Class<? extends UmqValue> getValueClass() {
        return valueClass;
    }

}
