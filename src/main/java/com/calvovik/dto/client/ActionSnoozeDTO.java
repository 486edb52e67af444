/*
 * Describes a snoozed message: the item and its id type, the folders it moves from and to, the
 * snooze and target times, and the message itself, tagged with a unique event identifier.
 */
package com.calvovik.dto.client;

/**
 * Equality and hashing come from AbstractDTO and use getId(), not uniqueEventIdentifier.
 */
public class ActionSnoozeDTO  extends AbstractDTO {

	private String uniqueEventIdentifier;
	private String userId;
	private String dsId;
	private String dsUri;

	private String itemId;
	private DelayedActionItemIdType itemIdType;
	private Long snoozeScheduledTime;
	private Long targetTime;
	/**
	 * The source and destination folders have setters in this class but no getters.
	 */
	private String fromFolder;
	private String toFolder;
	private ExchangeMessageDTO exchangeMessage;
	
	public String getUniqueEventIdentifier() {
		return uniqueEventIdentifier;
	}
	public String getItemId() {
		return itemId;
	}
	public void setItemId(String itemId) {
		this.itemId = itemId;
	}
	public void setFromFolder(String fromFolder) {
		this.fromFolder = fromFolder;
	}
	public void setToFolder(String toFolder) {
		this.toFolder = toFolder;
	}
	public void setSnoozeScheduledTime(Long snoozeScheduledTime) {
		this.snoozeScheduledTime = snoozeScheduledTime;
	}
	public Long getTargetTime() {
		return targetTime;
	}
	public void setTargetTime(Long targetTime) {
		this.targetTime = targetTime;
	}
	public ExchangeMessageDTO getExchangeMessage() {
		return exchangeMessage;
	}
	public void setExchangeMessage(ExchangeMessageDTO exchangeMessage) {
		this.exchangeMessage = exchangeMessage;
	}
	public void setItemIdType(DelayedActionItemIdType itemIdType) {
		this.itemIdType = itemIdType;
	}

	
}
