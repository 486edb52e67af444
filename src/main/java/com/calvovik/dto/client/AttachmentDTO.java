/*
 * Describes an attachment by id, file name, content type and size.
 */
package com.calvovik.dto.client;

public class AttachmentDTO {

	private String attachmentId;
	private String filename;
	private String contentType;
	private long contentSize;

}
