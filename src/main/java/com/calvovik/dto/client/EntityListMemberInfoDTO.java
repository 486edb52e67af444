/*
 * Brief member summary: id, name, image URL, last event time and status.
 */
package com.calvovik.dto.client;

public class EntityListMemberInfoDTO {
	private String memberId;
	private String memberName;
	private String imgUrl;
	private long lastEventDate;
	private String status;
}
