/*
 * An invitation with public fields for sender, subject, message, link and date.
 */
package com.calvovik.dto.client;

import java.util.Date;

public class UnusedInvitationDTO {
	public String from;
	public String about;
	public String message;
	public String link;
	public Date date;
}
