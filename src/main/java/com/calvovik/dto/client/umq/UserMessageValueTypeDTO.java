/*
 * Deprecated counterpart of UmqType: binds each legacy message type name to the payload class its
 * value holds, and builds a reverse map from class to type. Several classes appear both here and
 * in UmqType under different names, e.g. PersonDTO is CONTACTS here and PERSON there. Because both
 * enums bind them, those classes must implement UserMessagePayload as well as UmqValue.
 */
package com.calvovik.dto.client.umq;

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

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Define the correct DTO type for each value type
 */
@Deprecated
public enum UserMessageValueTypeDTO {
	/**
	 * Each class bound here must implement UserMessagePayload, as the constructor's bound
	 * requires; the names are separate from UmqType's.
	 */
	DATASOURCE_ID(DataSourceStubDTO.class),
	USERNOTIFICATION_ID(UserNotificationStubDTO.class),
	EVENTSTUB(EventStubDTO.class),
	PERSON_METRICS(PersonMetricsStubDTO.class),
	EVENTDELETIONSTUB(EventDeletionStubDTO.class),
	PROGRESS_BAR(UMQProgressDTO.class),
	TASK(TaskDTO.class),
	FIELD_VALUE_CHANGED(ELMFieldChangeAnnouncementDTO.class),
	ORGANIZATION(OrganizationDTO.class),
	ELMCHANGE(ELMChangeDTO.class),
	USERNOTIFICATION_COUNT(UserNotificationCountStubDTO.class),
	/**
	 * Binds PersonDTO, which UmqType calls PERSON, so names cannot be carried from one enum to the
	 * other.
	 */
	CONTACTS(PersonDTO.class),
	UPDATE_UNDELIVERED_EMAIL(MessageInfoDTO.class),
	ELMAS_CHANGED(EntityListMemberAutoShareDTO.class),
	FIELD_CHANGED(FieldChangeDTO.class),
	CONTENT_SHARING_CHANGED(ContentSharingSettingsChangeDTO.class),
	ORGANIZATION_CHANGE(OrganizationChangeDTO.class),
	LIST_CHANGE(ListChangeDTO.class),
	NEW_FEED_ITEM(FeedChangeDTO.class),
	DEMO_CHANGE(DemoRecordDTO.class),
	USER_NOTIFICATION(UserNotificationDTO.class),
	DATA_SOURCE(DataSourceDTO.class),
	NEW_MEETING(NewMeetingDTO.class),
	MEETING_MESSAGE(MeetingMessageDTO.class),
	ITEM_TYPE_CHANGE(ItemTypeChangeDTO.class),
	LIST_EXPORT_STATUS_CHANGE(ListExportStatusChange.class);

	/**
	 * Assigned only by the constructor.
	 */
	private Class<? extends UserMessagePayload> valueClass;

	UserMessageValueTypeDTO(Class<? extends UserMessagePayload> valueClass) {
		this.valueClass = valueClass;
	}

	/**
	 * Package-private, so only code in this package can read the bound class.
	 */
	Class<? extends UserMessagePayload> getValueClass() {
		return valueClass;
	}

	private static final Map<Class<? extends UserMessagePayload>, UserMessageValueTypeDTO> valueClassToEnumMap;

	static {
		Map<Class<? extends UserMessagePayload>, UserMessageValueTypeDTO> result = new HashMap<Class<? extends
				UserMessagePayload>, UserMessageValueTypeDTO>();
		for (UserMessageValueTypeDTO item : UserMessageValueTypeDTO.values()) {
			// Unlike UmqType, duplicates are not checked here: if two constants shared a class,
			// put would keep only the one declared later.
			result.put(item.getValueClass(), item);
		}
		// Unmodifiable after the static block, so the reverse lookup is fixed once the enum loads.
		valueClassToEnumMap = Collections.unmodifiableMap(result);
	}
}
