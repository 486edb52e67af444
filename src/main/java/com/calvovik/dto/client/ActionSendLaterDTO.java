/*
 * Bundles a delayed email send: the message, its source, user and item ids, the scheduled and
 * target times, and whether to track and log the email. Logging details sit in a nested type.
 * Accessors cover only the event identifier, target time, data source id and message.
 */
package com.calvovik.dto.client;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class holds the context needed to send a delayed email.
 */
public class ActionSendLaterDTO {

	private String uniqueEventIdentifier;
	private String dsId;
	private String userId;
	private String dsUri;
	private String itemId;
	private Long sendLaterScheduledTime;
	private Long targetTime;
	private MessageInfoDTO emailMessage;
	private boolean logEmail;
	private boolean trackEmail;
	private LogEmailOnScheduledSendDTO logEmailDetails;
	
	/**
	 * Tracking and logging both start off until a caller turns them on.
	 */
	public ActionSendLaterDTO() {
		trackEmail = false;
		logEmail = false;
	}

	public String getUniqueEventIdentifier() {
		return uniqueEventIdentifier;
	}

	public Long getTargetTime() {
		return targetTime;
	}

	public void setTargetTime(Long scheduledFlushTimeMillis) {
		this.targetTime = scheduledFlushTimeMillis;
	}

	public void setDsId(String dsId) {
		this.dsId = dsId;
	}

	public MessageInfoDTO getEmailMessage() {
		return emailMessage;
	}

	public void setEmailMessage(MessageInfoDTO emailMessage) {
		this.emailMessage = emailMessage;
	}

	@Override
	public String toString() {
		return "ActionSendLaterDTO{" + "dsId='" + dsId + '\'' + ", userId='" + userId + '\'' +
				", uniqueEventIdentifier='" + uniqueEventIdentifier + '\'' +
				", targetTime=" + targetTime +
				'}';
	}

	/**
	 * This is a non-static inner class, so every instance needs an enclosing ActionSendLaterDTO to
	 * be created.
	 */
	public class LogEmailOnScheduledSendDTO {
	    private boolean shouldLogAttachments;
	    private String salesforceDatasourceId;
	    private Map<String, String> peopleIdsByEmail;
	    private Map<String, List<String>> objectIdsByTypeId;
	    private Map<String, Map<String, String>> otherAddressObjectIdsByTypeId;
		/*Set of strings that contain names of files to be attached*/
		private Set<String> attachmentFilenames;

	}

}
